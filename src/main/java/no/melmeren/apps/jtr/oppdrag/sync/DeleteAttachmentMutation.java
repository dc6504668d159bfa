/*
 * Removes an attachment either from one part of an assignment or from the assignment itself,
 * chosen by whether assignmentPartUuid is set. The two-argument constructor leaves the part uuid
 * null, which selects the assignment-level map.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;

public class DeleteAttachmentMutation extends Mutation implements Mutation.AssignmentApplicable
{
	public String attachmentUuid;
	public String assignmentUuid;
	public String assignmentPartUuid;

	public DeleteAttachmentMutation(final String attachmentUuid, final String assignmentUuid)
	{
		this.attachmentUuid = attachmentUuid;
		this.assignmentUuid = assignmentUuid;
	}

	public DeleteAttachmentMutation(final String attachmentUuid, final String assignmentUuid, final String assignmentPartUuid)
	{
		this.attachmentUuid = attachmentUuid;
		this.assignmentUuid = assignmentUuid;
		this.assignmentPartUuid = assignmentPartUuid;
	}

	@Override
	public boolean applyToAssignment(final Assignment assignment)
	{
		// Bumped before any check, so the assignment revision rises even when false is returned.
		++assignment.revision;
		if (assignmentPartUuid != null)
		{
			if (assignment.parts == null || !assignment.parts.containsKey(assignmentPartUuid))
			{
				return false;
			}

			final AssignmentPart part = assignment.parts.get(assignmentPartUuid);
			if (part == null || part.attachments == null)
			{
				return false;
			}

			// These three counters rise before the removal, so they change even if the attachment
			// uuid is not in the map.
			++assignment.partsRevision;
			++part.revision;
			++part.attachmentsRevision;
			return part.attachments.remove(attachmentUuid) != null;
		}

		// This counter also rises when the attachments map is null or lacks the uuid.
		++assignment.attachmentsRevision;
		return assignment.attachments != null && assignment.attachments.remove(attachmentUuid) != null;
	}

	@Override
	public String getAssignmentUuid() { return assignmentUuid; }
}
