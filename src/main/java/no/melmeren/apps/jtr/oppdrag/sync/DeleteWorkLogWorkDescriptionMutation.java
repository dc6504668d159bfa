/*
 * Removes one work description, found by its key, from a work log's work_descriptions map, and
 * bumps the log's overall and work-description revision counters only when something was actually
 * removed.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogWorkDescriptionMutation extends Mutation implements Mutation.WorkLogApplicable {

    public String workLogUuid;
    public String workDescriptionUuid;

    public DeleteWorkLogWorkDescriptionMutation(String workLogUuid, String workDescriptionUuid) {
        this.workLogUuid = workLogUuid;
        this.workDescriptionUuid = workDescriptionUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        // A null map or an absent key is a no-op that returns false and leaves both counters
        // unchanged.
        if (workLog.work_descriptions != null && workLog.work_descriptions.containsKey(workDescriptionUuid)) {
            workLog.revision++;
            workLog.workDescriptionsRevision++;
            workLog.work_descriptions.remove(workDescriptionUuid);
            return true;
        }
        return false;
    }

    public String getWorkLogUuid() {
        return workLogUuid;
    }

}
