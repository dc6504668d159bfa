package no.melmeren.apps.jtr.oppdrag.model;

import java.util.Arrays;
import java.util.Map;

/**
 * One field of a Checklist. type is "text", "number", "select", "autocomplete" or "multiselect";
 * values are the choices of the last three.
 */
public class ChecklistField {

    /**
     * Gives the current value of a named variable of a part, or null when it has none.
     */
    public interface VariableResolver {
        String resolve(String name);
    }

    public String key;
    public String label;
    public String type;
    public boolean required;
    public String[] values;
    /**
     * Visibility condition: variable name to the values that show the field. For example
     * {"fat_out": ["Ja"]} shows the field only while fat_out is "Ja". Every entry must match; null
     * or empty means always visible.
     */
    public Map<String, String[]> visible_if;

    /**
     * A variable without a value counts as "". A multiselect value ("A, B") matches when any of
     * its items is listed.
     */
    public boolean isVisible(VariableResolver resolver) {
        if (visible_if == null)
            return true;
        for (Map.Entry<String, String[]> condition : visible_if.entrySet()) {
            String value = resolver != null ? resolver.resolve(condition.getKey()) : null;
            if (value == null)
                value = "";
            if (condition.getValue() == null)
                continue;
            boolean matches = false;
            for (String item : value.split(",\\s*", -1)) {
                if (Arrays.asList(condition.getValue()).contains(item)) {
                    matches = true;
                    break;
                }
            }
            if (!matches)
                return false;
        }
        return true;
    }
}
