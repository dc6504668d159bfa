/*
 * Removes a video from an Inspection part of an assignment, looking both in the part's videos map
 * and in its single video field. The two checks run independently, and true is returned if either
 * one removed something.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;

public class DeleteVideoMutation extends Mutation implements Mutation.AssignmentApplicable
{
	String assignmentUuid;
	String assignmentPartUuid;
	String videoUuid;

	public DeleteVideoMutation(final String assignmentUuid, final String assignmentPartUuid, final String videoUuid)
	{
		this.assignmentUuid = assignmentUuid;
		this.assignmentPartUuid = assignmentPartUuid;
		this.videoUuid = videoUuid;
	}

	@Override
	public boolean applyToAssignment(final Assignment assignment)
	{
		boolean changed = false;
		if (assignment.parts != null && (assignment.parts.get(assignmentPartUuid) instanceof Inspection))
		{
			final Inspection inspection = (Inspection) assignment.parts.get(assignmentPartUuid);
			if (inspection.videos != null && inspection.videos.containsKey(videoUuid))
			{
				++assignment.revision;
				++assignment.partsRevision;
				++inspection.revision;
				inspection.videos.remove(videoUuid);
				changed = true;
			}
			// If the uuid sits in both places, this second match bumps the assignment, parts and
			// inspection revisions again, so each rises by two in total.
			if (inspection.video != null && videoUuid.equals(inspection.video.uuid))
			{
				++assignment.revision;
				++assignment.partsRevision;
				++inspection.revision;
				inspection.video = null;
				changed = true;
			}
		}
		return changed;
	}

	@Override
	public String getAssignmentUuid() { return assignmentUuid; }
}
