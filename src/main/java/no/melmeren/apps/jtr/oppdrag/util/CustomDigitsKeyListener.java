/*
 * Key listener for numeric text fields that accepts digits and, when enabled, a minus sign and
 * both comma and dot as decimal separators. It reports the matching number input type to the
 * keyboard. filter first applies the base class's character filter, then drops every separator
 * beyond the first in the resulting text and every minus sign not at the very start. Instances are
 * shared for each flag combination through getInstance.
 */
package no.melmeren.apps.jtr.oppdrag.util;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

/**
 * Like DigitsKeyListener, but a decimal number may use either ',' or '.' as its separator, since
 * Norwegian keyboards give a comma. At most one separator is kept, and a sign only first.
 */
public class CustomDigitsKeyListener extends NumberKeyListener {

    /**
     * Indexed with sign as bit 0 and decimal as bit 1, so sign=false with decimal=true uses slot
     * 2.
     */
    private static final CustomDigitsKeyListener[] instances = new CustomDigitsKeyListener[4];

    private final boolean sign;
    private final boolean decimal;
    private final char[] acceptedChars;

    private CustomDigitsKeyListener(boolean sign, boolean decimal) {
        this.sign = sign;
        this.decimal = decimal;
        String chars = "0123456789" + (sign ? "-" : "") + (decimal ? ",." : "");
        this.acceptedChars = chars.toCharArray();
    }

    public static CustomDigitsKeyListener getInstance(boolean sign, boolean decimal) {
        int kind = (sign ? 1 : 0) | (decimal ? 2 : 0);
        if (instances[kind] == null) {
            instances[kind] = new CustomDigitsKeyListener(sign, decimal);
        }
        return instances[kind];
    }

    @Override
    protected char[] getAcceptedChars() {
        return acceptedChars;
    }

    @Override
    public int getInputType() {
        int inputType = InputType.TYPE_CLASS_NUMBER;
        if (sign) {
            inputType |= InputType.TYPE_NUMBER_FLAG_SIGNED;
        }
        if (decimal) {
            inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return inputType;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence filtered = super.filter(source, start, end, dest, dstart, dend);
        if (filtered != null) {
            source = filtered;
            start = 0;
            end = filtered.length();
        }

        // What stays of the old text around the inserted part
        boolean hasSeparator = false;
        boolean hasSign = false;
        for (int i = 0; i < dest.length(); i++) {
            if (i >= dstart && i < dend) {
                continue;
            }
            char c = dest.charAt(i);
            hasSeparator |= c == ',' || c == '.';
            hasSign |= c == '-';
        }

        StringBuilder result = new StringBuilder();
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (c == ',' || c == '.') {
                if (hasSeparator) {
                    continue;
                }
                hasSeparator = true;
            } else if (c == '-') {
                // The sign is kept only at position 0 of the final text, where dstart plus the
                // characters kept so far is its insert position; '-' typed before "12" is kept,
                // but typed after "1" it is dropped.
                if (hasSign || dstart + result.length() > 0) {
                    continue;
                }
                hasSign = true;
            }
            result.append(c);
        }

        // null keeps the source as it is
        if (result.length() == end - start) {
            return filtered;
        }
        return result;
    }
}
