/*
 * Removes one waste type from the work log named by workLogUuid, with the same effect as the
 * driving list variant: on a hit the work log, waste types and work rows revisions each rise by
 * one, and on a miss false is returned and nothing changes.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogWasteTypeMutation extends Mutation implements Mutation.WorkLogApplicable
{
	public String workLogUuid;
	public String wasteTypeUuid;

	public DeleteWorkLogWasteTypeMutation(final String workLogUuid, final String wasteTypeUuid)
	{
		this.workLogUuid = workLogUuid;
		this.wasteTypeUuid = wasteTypeUuid;
	}

	@Override
	public boolean applyToWorkLog(final WorkLog workLog)
	{
		if (workLog.waste_types != null && workLog.waste_types.containsKey(wasteTypeUuid))
		{
			++workLog.revision;
			++workLog.wasteTypesRevision;
			++workLog.workRowsRevision;
			workLog.waste_types.remove(wasteTypeUuid);
			return true;
		}
		return false;
	}

	@Override
	public String getWorkLogUuid() { return workLogUuid; }
}
