/*
 * Removes an image by uuid from the images map of the work log named by drivingListUuid.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class DeleteDrivingListImageMutation extends Mutation implements Mutation.WorkLogApplicable
{
	public String imageUuid;
	public String drivingListUuid;

	public DeleteDrivingListImageMutation(final String imageUuid, final String drivingListUuid)
	{
		this.imageUuid = imageUuid;
		this.drivingListUuid = drivingListUuid;
	}

	@Override
	public boolean applyToWorkLog(final WorkLog workLog)
	{
		// The work log revision rises even when the images map is null; the images revision rises
		// whenever the map exists, whether or not the image is found.
		++workLog.revision;
		if (workLog.images != null)
		{
			++workLog.imagesRevision;
			return workLog.images.remove(imageUuid) != null;
		}
		return false;
	}

	@Override
	public String getWorkLogUuid() { return drivingListUuid; }
}
