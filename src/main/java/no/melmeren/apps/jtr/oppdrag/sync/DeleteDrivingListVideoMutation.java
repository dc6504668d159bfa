package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteDrivingListVideoMutation extends Mutation implements Mutation.WorkLogApplicable
{
	String drivingListUuid;
	String videoUuid;

	public DeleteDrivingListVideoMutation(final String drivingListUuid, final String videoUuid)
	{
		this.drivingListUuid = drivingListUuid;
		this.videoUuid = videoUuid;
	}

	@Override
	public boolean applyToWorkLog(final WorkLog workLog)
	{
		// The revision is bumped first. False covers both a null map and an absent uuid.
		++workLog.revision;
		return (workLog.videos != null && workLog.videos.containsKey(videoUuid) && workLog.videos.remove(videoUuid) != null);
	}

	@Override
	public String getWorkLogUuid() { return drivingListUuid; }
}
