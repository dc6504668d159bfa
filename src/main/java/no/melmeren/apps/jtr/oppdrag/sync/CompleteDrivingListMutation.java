/*
 * Marks the work log named by drivingListUuid as completed on both its full WorkLog form and its
 * LightweightWorkLog summary, and getWorkLogUuid returns that uuid as the target. Both apply
 * methods set only the status and always return true.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class CompleteDrivingListMutation extends Mutation implements Mutation.WorkLogApplicable, Mutation.LightweightWorkLogApplicable
{
	public String drivingListUuid;
	public boolean subOrderCompleted;

	public CompleteDrivingListMutation(final String drivingListUuid, final boolean subOrderCompleted)
	{
		this.drivingListUuid = drivingListUuid;
		this.subOrderCompleted = subOrderCompleted;
	}

	@Override
	public boolean applyToWorkLog(final WorkLog workLog)
	{
		// No revision counter changes here, unlike most of the delete mutations on WorkLog.
		workLog.status = LightweightWorkLog.Status.completed;
		return true;
	}

	@Override
	public boolean applyToLightweightWorkLog(final LightweightWorkLog lightweightWorkLog)
	{
		lightweightWorkLog.status = LightweightWorkLog.Status.completed;
		return true;
	}

	@Override
	public String getWorkLogUuid() { return drivingListUuid; }
}
