package no.melmeren.apps.jtr.oppdrag.comm;

/**
 * Plain answer to calls where only success or failure matters.
 */
public class BasicResponse {
    public boolean success;
    public String message;
}
