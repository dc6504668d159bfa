/*
 * Removes one observation from an Inspection part of an assignment. The part must exist and be an
 * Inspection, and its observations map must hold the uuid; otherwise false is returned and nothing
 * changes.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;

public class DeleteObservationMutation extends Mutation implements Mutation.AssignmentApplicable
{
	String assignmentUuid;
	String assignmentPartUuid;
	String observationUuid;

	public DeleteObservationMutation(final String assignmentUuid, final String assignmentPartUuid, final String observationUuid)
	{
		this.assignmentUuid = assignmentUuid;
		this.assignmentPartUuid = assignmentPartUuid;
		this.observationUuid = observationUuid;
	}

	@Override
	public boolean applyToAssignment(final Assignment assignment)
	{
		// instanceof is false for null, so this one test also covers a missing part uuid.
		if (assignment.parts != null && assignment.parts.get(assignmentPartUuid) instanceof Inspection)
		{
			final Inspection inspection = (Inspection)assignment.parts.get(assignmentPartUuid);
			if (inspection.observations != null && inspection.observations.containsKey(observationUuid))
			{
				// Four counters rise together: the assignment, its parts, the inspection, and its
				// observations.
				++assignment.revision;
				++assignment.partsRevision;
				++inspection.revision;
				++inspection.observationsRevision;
				inspection.observations.remove(observationUuid);
				return true;
			}
		}
		return false;
	}

	@Override
	public String getAssignmentUuid() { return assignmentUuid; }
}
