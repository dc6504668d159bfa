package no.melmeren.apps.jtr.oppdrag.model;

/**
 * A guarantee certificate template the backend can generate for a part. assignment_type is the
 * name of the LightweightAssignment.Type it is offered for.
 */
public class GuaranteeCertificate {
    public int id;
    public String name;
    public String assignment_type;
}
