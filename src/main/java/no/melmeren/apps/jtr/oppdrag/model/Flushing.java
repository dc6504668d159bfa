package no.melmeren.apps.jtr.oppdrag.model;

/**
 * A flushing part. Its page has no fields of its own.
 */
public class Flushing extends AssignmentPart {

    public Flushing() {
        this.type = Type.flushing;
    }
}
