/*
 * Removes one waste type from the work log named by drivingListUuid, returning false and changing
 * nothing when the waste_types map is null or lacks the uuid.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteDrivingListWasteTypeMutation extends Mutation implements Mutation.WorkLogApplicable
{
	public String drivingListUuid;
	public String wasteTypeUuid;

	public DeleteDrivingListWasteTypeMutation(final String drivingListUuid, final String wasteTypeUuid)
	{
		this.drivingListUuid = drivingListUuid;
		this.wasteTypeUuid = wasteTypeUuid;
	}

	@Override
	public boolean applyToWorkLog(final WorkLog workLog)
	{
		if (workLog.waste_types == null || !workLog.waste_types.containsKey(wasteTypeUuid))
		{
			return false;
		}

		++workLog.revision;

		++workLog.wasteTypesRevision;
		// The work rows revision rises as well, though the work_rows map itself is left as it is.
		++workLog.workRowsRevision;
		workLog.waste_types.remove(wasteTypeUuid);

		return true;
	}

	@Override
	public String getWorkLogUuid() { return drivingListUuid; }
}
