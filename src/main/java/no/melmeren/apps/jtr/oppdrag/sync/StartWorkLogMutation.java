/*
 * Puts a work log into in_progress status on both its full and lightweight forms, changes no
 * revision counter and always returns true.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class StartWorkLogMutation extends Mutation implements Mutation.WorkLogApplicable, Mutation.LightweightWorkLogApplicable {

    public String workLogUuid;

    public StartWorkLogMutation(String workLogUuid) {
        this.workLogUuid = workLogUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        // The full WorkLog also uses the LightweightWorkLog.Status enum for its status.
        workLog.status = LightweightWorkLog.Status.in_progress;
        return true;
    }

    @Override
    public boolean applyToLightweightWorkLog(LightweightWorkLog workLog) {
        workLog.status = LightweightWorkLog.Status.in_progress;
        return true;
    }

    public String getWorkLogUuid() {
        return workLogUuid;
    }

}
