package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

/**
 * Creates a draft assignment. The full assignment is already held by its controller on the device,
 * so locally only the list entry is added.
 */
public class CreateAssignmentMutation extends Mutation implements Mutation.AssignmentListApplicable {

    public LightweightAssignment assignment;

    public CreateAssignmentMutation(LightweightAssignment assignment) {
        this.assignment = assignment;
    }

    @Override
    public boolean applyToAssignmentList(List<LightweightAssignment> assignments) {
        // An entry with the same uuid means it is already there.
        for (LightweightAssignment existing : assignments) {
            if (existing.uuid.equals(assignment.uuid)) {
                return false;
            }
        }
        assignments.add(assignment);
        return true;
    }
}
