package no.melmeren.apps.jtr.oppdrag.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Looks up Norwegian texts for codes the backend sends, from res/raw/no: a flat JSON map from
 * dotted keys such as "sub_order.type.1" to texts.
 */
public class TextTranslator {

    private final Map<?, ?> translations;

    // A null map (translations failed to load) translates nothing
    public TextTranslator(Map<?, ?> translations) {
        this.translations = translations;
    }

    /**
     * The text for key, or the key itself when there is none.
     */
    public String translate(String key) {
        Object text = translations != null ? translations.get(key) : null;
        return text != null ? text.toString() : key;
    }

    /**
     * The text for value under key ("sub_order.repeat", "14" looks up "sub_order.repeat.14"), or
     * the value itself when there is none. Null stays null.
     */
    public String translate(String key, String value) {
        if (value == null) {
            return null;
        }
        Object text = translations != null ? translations.get(key + "." + value) : null;
        return text != null ? text.toString() : value;
    }

    /**
     * Translates each part of a pipe separated value ("1|3" gives two texts). Null or "" gives an
     * empty list.
     */
    public List<String> translatePipeSeparated(String key, String values) {
        List<String> texts = new ArrayList<>();
        if (values != null && values.length() > 0) {
            for (String value : values.split("\\|")) {
                texts.add(translate(key, value));
            }
        }
        return texts;
    }
}
