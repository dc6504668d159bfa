package no.melmeren.apps.jtr.oppdrag.util;

public class StringUtil {

    private StringUtil() {
    }

    /**
     * Joins the items' string values with the separator. A null iterable gives "".
     */
    public static String join(String separator, Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (Object item : items) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }
}
