/*
 * Removes one waste disposal from a part of an assignment, going from the assignment through its
 * parts map to the part's waste_disposals map. False is returned when the part or the disposal is
 * absent, and then no counter changes. On success four revision counters rise, two on the
 * assignment and two on the part.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;

public class DeleteAssignmentPartWasteDisposalMutation extends Mutation implements Mutation.AssignmentApplicable
{
	public String assignmentUuid;
	public String assignmentPartUuid;
	public String wasteDisposalUuid;

	public DeleteAssignmentPartWasteDisposalMutation(final String assignmentUuid, final String assignmentPartUuid, final String wasteDisposalUuid)
	{
		this.assignmentUuid = assignmentUuid;
		this.assignmentPartUuid = assignmentPartUuid;
		this.wasteDisposalUuid = wasteDisposalUuid;
	}

	@Override
	public boolean applyToAssignment(final Assignment assignment)
	{
		if (assignment.parts == null || !assignment.parts.containsKey(assignmentPartUuid))
		{
			return false;
		}

		// The part stored under this uuid must be a WasteDisposalsContainingAssignmentPart; any
		// other part type makes the cast throw ClassCastException.
		final WasteDisposalsContainingAssignmentPart part = (WasteDisposalsContainingAssignmentPart) assignment.parts.get(assignmentPartUuid);

		if (part.waste_disposals != null && part.waste_disposals.containsKey(wasteDisposalUuid))
		{
			++assignment.revision;
			++assignment.partsRevision;
			++part.revision;
			++part.wasteDisposalsRevision;

			part.waste_disposals.remove(wasteDisposalUuid);
			return true;
		}
		return false;
	}

	@Override
	public String getAssignmentUuid() { return assignmentUuid; }
}
