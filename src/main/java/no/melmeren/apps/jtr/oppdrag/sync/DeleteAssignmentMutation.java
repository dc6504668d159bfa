/*
 * Deletes one assignment in two ways: the full Assignment is kept but stamped with a deletion time
 * and a new revision, while the lightweight list loses its matching entry.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;

public class DeleteAssignmentMutation extends Mutation implements Mutation.AssignmentApplicable, Mutation.AssignmentListApplicable
{
	public String assignmentUuid;

	public DeleteAssignmentMutation(final String assignmentUuid)
	{
		this.assignmentUuid = assignmentUuid;
	}

	@Override
	public boolean applyToAssignment(final Assignment assignment)
	{
		assignment.revision++;
		// Whole seconds since the epoch; integer division truncates, so 12,999 ms becomes 12.
		assignment.deleted_at = System.currentTimeMillis() / 1000;
		return true;
	}

	@Override
	public boolean applyToAssignmentList(final List<LightweightAssignment> assignments)
	{
		for (int i = 0; i < assignments.size(); ++i)
		{
			if (assignments.get(i).uuid.equals(assignmentUuid))
			{
				// Returning right after the removal means no shifted index is read, and only the
				// first entry with a matching uuid is removed.
				assignments.remove(i);
				return true;
			}
		}
		return false;
	}

	@Override
	public String getAssignmentUuid() { return assignmentUuid; }
}
