/*
 * Removes one waste disposal directly from the assignment's waste_disposals map, not from a part.
 * Only when the map exists and holds the uuid do the assignment revision and the waste disposals
 * revision rise and true come back; otherwise nothing changes.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;

public class DeleteWasteDisposalMutation extends Mutation implements Mutation.AssignmentApplicable
{
	public String assignmentUuid;
	public String wasteDisposalUuid;

	public DeleteWasteDisposalMutation(final String assignmentUuid, final String wasteDisposalUuid)
	{
		this.assignmentUuid = assignmentUuid;
		this.wasteDisposalUuid = wasteDisposalUuid;
	}

	@Override
	public boolean applyToAssignment(final Assignment assignment)
	{
		if (assignment.waste_disposals != null && assignment.waste_disposals.containsKey(wasteDisposalUuid))
		{
			++assignment.revision;
			++assignment.wasteDisposalsRevision;
			assignment.waste_disposals.remove(wasteDisposalUuid);
			return true;
		}
		return false;
	}

	@Override
	public String getAssignmentUuid() { return assignmentUuid; }
}
