package no.melmeren.apps.jtr.oppdrag.model;

/**
 * A support document for an assignment type, opened from the backend's "support/" path.
 */
public class AssignmentDocument {
    public String uuid;
    public String name;
    /**
     * Without the dot, e.g. "pdf".
     */
    public String extension;
}
