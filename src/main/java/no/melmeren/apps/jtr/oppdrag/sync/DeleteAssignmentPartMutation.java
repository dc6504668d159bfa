/*
 * Removes one part, keyed by its uuid, from the assignment's parts map. When the map is null or
 * lacks the key, nothing changes and false is returned.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;

public class DeleteAssignmentPartMutation extends Mutation implements Mutation.AssignmentApplicable
{
	public String assignmentUuid;
	public String assignmentPartUuid;

	public DeleteAssignmentPartMutation(final String assignmentUuid, final String assignmentPartUuid)
	{
		this.assignmentUuid = assignmentUuid;
		this.assignmentPartUuid = assignmentPartUuid;
	}

	@Override
	public boolean applyToAssignment(final Assignment assignment)
	{
		if (assignment.parts != null && assignment.parts.containsKey(assignmentPartUuid))
		{
			// The assignment revision and its parts revision rise only when a removal actually
			// happens.
			++assignment.revision;
			++assignment.partsRevision;
			assignment.parts.remove(assignmentPartUuid);
			return true;
		}
		return false;
	}

	@Override
	public String getAssignmentUuid() { return assignmentUuid; }
}
