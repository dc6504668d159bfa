package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;

/**
 * Turns down an available work log. It leaves the user's list at once; the backend assigns it
 * elsewhere.
 */
public class RefuseWorkLogMutation extends Mutation implements Mutation.WorkLogListApplicable {

    public String workLogUuid;

    public RefuseWorkLogMutation(String workLogUuid) {
        this.workLogUuid = workLogUuid;
    }

    @Override
    public boolean applyToWorkLogList(List<LightweightWorkLog> workLogs) {
        for (int i = 0; i < workLogs.size(); ++i) {
            if (workLogs.get(i).uuid.equals(workLogUuid)) {
                workLogs.remove(i);
                return true;
            }
        }
        return false;
    }
}
