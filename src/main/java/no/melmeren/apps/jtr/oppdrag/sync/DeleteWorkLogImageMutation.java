/*
 * Removes an image by uuid from the images map of the work log named by workLogUuid.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteWorkLogImageMutation extends Mutation implements Mutation.WorkLogApplicable
{
	public String imageUuid;
	public String workLogUuid;

	public DeleteWorkLogImageMutation(final String imageUuid, final String workLogUuid)
	{
		this.imageUuid = imageUuid;
		this.workLogUuid = workLogUuid;
	}

	@Override
	public boolean applyToWorkLog(final WorkLog workLog)
	{
		// Rises before the null check, so a null images map still changes the revision while false
		// is returned.
		++workLog.revision;
		if (workLog.images != null)
		{
			++workLog.imagesRevision;
			return workLog.images.remove(imageUuid) != null;
		}
		return false;
	}

	@Override
	public String getWorkLogUuid() { return workLogUuid; }
}
