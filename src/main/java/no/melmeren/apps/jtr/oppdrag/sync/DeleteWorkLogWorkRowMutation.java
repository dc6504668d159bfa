/*
 * Removes one work row, found by its key, from a work log's work_rows map and reports whether it
 * did.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogWorkRowMutation extends Mutation implements Mutation.WorkLogApplicable  {

    public String workLogUuid;
    public String workRowUuid;

    public DeleteWorkLogWorkRowMutation(String workLogUuid, String workRowUuid) {
        this.workLogUuid = workLogUuid;
        this.workRowUuid = workRowUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        if (workLog.work_rows != null && workLog.work_rows.containsKey(workRowUuid)) {
            // The overall revision and workRowsRevision both go up only on a real removal; a null
            // map or an absent key returns false with no counter change.
            workLog.revision++;
            workLog.workRowsRevision++;
            workLog.work_rows.remove(workRowUuid);
            return true;
        }
        return false;
    }

    public String getWorkLogUuid() {
        return workLogUuid;
    }

}
