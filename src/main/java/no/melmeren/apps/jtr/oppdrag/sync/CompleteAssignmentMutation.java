/*
 * Marks one assignment as completed, either on its full Assignment form or on its
 * LightweightAssignment summary, and names the target through getAssignmentUuid. Both apply
 * methods set the same completed status and always return true.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

public class CompleteAssignmentMutation extends Mutation implements Mutation.AssignmentApplicable, Mutation.LightweightAssignmentApplicable
{
	public String assignmentUuid;

	public CompleteAssignmentMutation(final String assignmentUuid)
	{
		this.assignmentUuid = assignmentUuid;
	}

	@Override
	public boolean applyToLightweightAssignment(LightweightAssignment lightweightAssignment)
	{
		lightweightAssignment.status = LightweightAssignment.Status.completed;
		return true;
	}

	@Override
	public boolean applyToAssignment(final Assignment assignment)
	{
		// Only the full form bumps its revision here; the lightweight apply touches the status
		// alone.
		assignment.status = LightweightAssignment.Status.completed;
		++assignment.revision;
		return true;
	}

	@Override
	public String getAssignmentUuid() { return assignmentUuid; }
}
