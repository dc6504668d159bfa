/*
 * Removes one work description from the work log named by drivingListUuid. When the
 * work_descriptions map is null or lacks the uuid, false is returned before any counter changes;
 * otherwise the work log revision and the work descriptions revision each rise by one.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteDrivingListWorkDescriptionMutation extends Mutation implements Mutation.WorkLogApplicable
{
	public String drivingListUuid;
	public String workDescriptionUuid;

	public DeleteDrivingListWorkDescriptionMutation(final String drivingListUuid, final String workDescriptionUuid)
	{
		this.drivingListUuid = drivingListUuid;
		this.workDescriptionUuid = workDescriptionUuid;
	}

	@Override
	public boolean applyToWorkLog(final WorkLog workLog)
	{
		if (workLog.work_descriptions == null || !workLog.work_descriptions.containsKey(workDescriptionUuid))
		{
			return false;
		}

		++workLog.revision;

		++workLog.workDescriptionsRevision;
		workLog.work_descriptions.remove(workDescriptionUuid);

		return true;
	}

	@Override
	public String getWorkLogUuid() { return drivingListUuid; }
}
