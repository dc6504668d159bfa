/*
 * Removes one order line from a work log's order_lines map. Only when the map exists and holds the
 * uuid do the work log revision and the order lines revision rise and true come back; an absent
 * line leaves everything unchanged.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogOrderLineMutation extends Mutation implements Mutation.WorkLogApplicable
{
	public String workLogUuid;
	public String orderLineUuid;

	public DeleteWorkLogOrderLineMutation(final String workLogUuid, final String orderLineUuid)
	{
		this.workLogUuid = workLogUuid;
		this.orderLineUuid = orderLineUuid;
	}

	@Override
	public boolean applyToWorkLog(final WorkLog workLog)
	{
		if (workLog.order_lines != null && workLog.order_lines.containsKey(orderLineUuid))
		{
			++workLog.revision;
			++workLog.orderLinesRevision;
			workLog.order_lines.remove(orderLineUuid);
			return true;
		}
		return false;
	}

	@Override
	public String getWorkLogUuid() { return workLogUuid; }
}
