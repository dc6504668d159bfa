/*
 * Describes one suggested email recipient for a given assignment type, with its initial check
 * state.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class AssignmentRecipient {
    public String email;
    public String label;
    public LightweightAssignment.Type assignment_type;
    public boolean initially_checked;
}
