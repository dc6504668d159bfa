package no.melmeren.apps.jtr.oppdrag.model;

/**
 * The list form of a work log (driving list). WorkLog extends it with the full details.
 */
public class LightweightWorkLog {

    public enum Status {
        available,
        in_progress,
        completed
    }

    public String uuid;
    public Status status;
    /**
     * Lower runs first; null means no order, and -1 exempts the work log from the ordering.
     */
    public Integer execution_order;
    /**
     * Seconds since the epoch.
     */
    public long created_at;
    public boolean has_seen_info;
    /**
     * "yyyy-MM-dd".
     */
    public String date;
    public String address1;
    public String address2;
}
