/*
 * Marks the work log named by workLogUuid as completed on both its full WorkLog form and its
 * LightweightWorkLog summary. getWorkLogUuid supplies the target uuid, and each apply method only
 * sets the status and returns true.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class CompleteWorkLogMutation extends Mutation implements Mutation.WorkLogApplicable, Mutation.LightweightWorkLogApplicable
{
	public String workLogUuid;
	public boolean subOrderCompleted;

	public CompleteWorkLogMutation(final String workLogUuid, final boolean subOrderCompleted)
	{
		this.workLogUuid = workLogUuid;
		this.subOrderCompleted = subOrderCompleted;
	}

	@Override
	public boolean applyToWorkLog(final WorkLog workLog)
	{
		// The status value comes from LightweightWorkLog.Status for both forms, and no revision is
		// bumped.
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
	public String getWorkLogUuid() { return workLogUuid ; }
}
