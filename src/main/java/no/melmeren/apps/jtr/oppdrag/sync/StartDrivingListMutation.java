/*
 * Puts a driving list into in_progress status on both the full WorkLog and the LightweightWorkLog
 * form, without touching any revision counter; both apply methods always return true.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class StartDrivingListMutation extends Mutation implements Mutation.WorkLogApplicable, Mutation.LightweightWorkLogApplicable {

    public String drivingListUuid;

    public StartDrivingListMutation(String drivingListUuid) {
        this.drivingListUuid = drivingListUuid;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        workLog.status = LightweightWorkLog.Status.in_progress;
        return true;
    }

    @Override
    public boolean applyToLightweightWorkLog(LightweightWorkLog workLog) {
        workLog.status = LightweightWorkLog.Status.in_progress;
        return true;
    }

    /**
     * The driving-list id is the value reported as the work log id, so the driving list is
     * addressed as a work log record.
     */
    public String getWorkLogUuid() {
        return drivingListUuid;
    }
}
