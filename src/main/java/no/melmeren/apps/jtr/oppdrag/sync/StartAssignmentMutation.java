/*
 * Moves an assignment to in_progress on both its full and its lightweight form, and both apply
 * methods always return true.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

public class StartAssignmentMutation extends Mutation implements Mutation.AssignmentApplicable, Mutation.LightweightAssignmentApplicable {

    public String assignmentUuid;

    public StartAssignmentMutation(String assignmentUuid) {
        this.assignmentUuid = assignmentUuid;
    }

    @Override
    public boolean applyToLightweightAssignment(LightweightAssignment assignment) {
        assignment.status = LightweightAssignment.Status.in_progress;
        return true;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        // The full Assignment also takes its status from the LightweightAssignment.Status enum.
        assignment.status = LightweightAssignment.Status.in_progress;
        // Only the full form bumps its revision counter; the lightweight form just changes status.
        assignment.revision++;
        return true;
    }

    public String getAssignmentUuid() {
        return assignmentUuid;
    }

}
