package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The list form of an assignment. Assignment extends it with the full details.
 */
public class LightweightAssignment {

    /**
     * Intents carry the ordinal, so the order of the constants must not change.
     */
    public enum Type {
        inspection,
        post_renewal,
        flushing,
        pumping,
        waste_disposal,
        tank_report
    }

    public enum Status {
        draft,
        in_progress,
        completed,
        report_sent;

        /**
         * Only drafts and assignments in progress may be edited by a non-admin.
         */
        public boolean editable() {
            return this == draft || this == in_progress;
        }
    }

    public String uuid;
    public Type type;
    public Status status;
    /**
     * Seconds since the epoch.
     */
    public long date;
    public String operator = "";
    public String display_id = "";
    public int user_id;
    public String address1 = "";
    public String address2 = "";

    /**
     * Keeps the assignments whose display id, address lines and operator together contain every
     * word of the filter text, ignoring case. A non-null userId also keeps
     * only that user's assignments. For example "storg 5" matches address1 "Storgata 5". The order
     * of the list is kept.
     */
    public static List<LightweightAssignment> filter(List<LightweightAssignment> assignments, String filterString, Integer userId) {
        String[] words = filterString != null ? filterString.trim().toLowerCase(Locale.ROOT).split("\\s+") : new String[0];
        List<LightweightAssignment> result = new ArrayList<>();
        for (LightweightAssignment assignment : assignments) {
            if (userId != null && assignment.user_id != userId)
                continue;
            String haystack = join(assignment.display_id, assignment.address1, assignment.address2, assignment.operator)
                    .toLowerCase(Locale.ROOT);
            boolean matches = true;
            for (String word : words) {
                if (word.length() > 0 && !haystack.contains(word)) {
                    matches = false;
                    break;
                }
            }
            if (matches)
                result.add(assignment);
        }
        return result;
    }

    private static String join(String... values) {
        StringBuilder sb = new StringBuilder();
        for (String value : values) {
            if (value != null)
                sb.append(value).append(' ');
        }
        return sb.toString();
    }
}
