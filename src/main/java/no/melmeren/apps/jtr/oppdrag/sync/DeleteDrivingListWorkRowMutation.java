/*
 * Removes one work row from the work log named by drivingListUuid. The guard returns false first,
 * so the revision and the work rows revision rise only when the row is present and removed.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteDrivingListWorkRowMutation extends Mutation implements Mutation.WorkLogApplicable
{
	public String drivingListUuid;
	public String workRowUuid;

	public DeleteDrivingListWorkRowMutation(final String drivingListUuid, final String workRowUuid)
	{
		this.drivingListUuid = drivingListUuid;
		this.workRowUuid = workRowUuid;
	}

	@Override
	public boolean applyToWorkLog(final WorkLog workLog)
	{
		if (workLog.work_rows== null || !workLog.work_rows.containsKey(workRowUuid))
		{
			return false;
		}

		++workLog.revision;

		++workLog.workRowsRevision;
		workLog.work_rows.remove(workRowUuid);

		return true;
	}

	@Override
	public String getWorkLogUuid() { return drivingListUuid; }
}
