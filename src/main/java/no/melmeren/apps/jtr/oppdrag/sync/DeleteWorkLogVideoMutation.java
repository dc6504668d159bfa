package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogVideoMutation extends Mutation implements Mutation.WorkLogApplicable
{
	String workLogUuid;
	String videoUuid;

	public DeleteWorkLogVideoMutation(final String workLogUuid, final String videoUuid)
	{
		this.workLogUuid = workLogUuid;
		this.videoUuid = videoUuid;
	}

	@Override
	public boolean applyToWorkLog(final WorkLog workLog)
	{
		// The revision is bumped first, so it rises even when the video is not found.
		++workLog.revision;
		return (workLog.videos != null && workLog.videos.containsKey(videoUuid) && workLog.videos.remove(videoUuid) != null);
	}

	@Override
	public String getWorkLogUuid() { return workLogUuid; }
}
