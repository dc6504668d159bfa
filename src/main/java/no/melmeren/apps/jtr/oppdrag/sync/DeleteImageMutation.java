/*
 * Removes an image from one of three places in an assignment: an observation inside an Inspection
 * part, a part, or the assignment itself. The place depends on which of assignmentPartUuid and
 * observationUuid are set: no part uuid means the assignment, a part uuid alone means the part,
 * and both mean the observation.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.Observation;

public class DeleteImageMutation extends Mutation implements Mutation.AssignmentApplicable
{
	public String imageUuid;
	public String assignmentUuid;
	public String assignmentPartUuid;
	public String observationUuid;

	public DeleteImageMutation(final String imageUuid, final String assignmentUuid, final String assignmentPartUuid, final String observationUuid)
	{
		this.imageUuid = imageUuid;
		this.assignmentUuid = assignmentUuid;
		this.assignmentPartUuid = assignmentPartUuid;
		this.observationUuid = observationUuid;
	}

	@Override
	public boolean applyToAssignment(final Assignment assignment)
	{
		// Bumped before any lookup, so it rises even when false is returned.
		++assignment.revision;
		if (assignmentPartUuid != null)
		{
			// With a part uuid set, the parts map must be non-null here.
			final AssignmentPart part = assignment.parts.get(assignmentPartUuid);
			if (part != null)
			{
				++assignment.partsRevision;
				++part.revision;

				// On the observation path, a part that is not an Inspection or a missing
				// observation still leaves the part counters bumped and returns false.
				if (observationUuid != null)
				{
					if (part instanceof Inspection)
					{
						final Inspection inspection = (Inspection)part;
						++inspection.observationsRevision;
						final Observation observation = inspection.observations != null ? inspection.observations.get(observationUuid) : null;
						if (observation != null && observation.images != null)
						{
							return observation.images.remove(imageUuid) != null;
						}
					}
				}
				else
				{
					if (part.images != null)
					{
						++part.imagesRevision;
						return part.images.remove(imageUuid) != null;
					}
				}
			}
		}
		else
		{
			if (assignment.images != null)
			{
				++assignment.imagesRevision;
				return assignment.images.remove(imageUuid) != null;
			}
		}
		return false;
	}

	@Override
	public String getAssignmentUuid() { return assignmentUuid; }
}
