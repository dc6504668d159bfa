/*
 * Marks an assignment's report as sent by moving it to the completed status, on both the full and
 * the lightweight form. Only the full form also takes the recipient list. Neither form has its
 * revision changed, and both apply methods always return true.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.ArrayList;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Recipient;

public class SendAssignmentReportMutation extends Mutation implements Mutation.AssignmentApplicable, Mutation.LightweightAssignmentApplicable {

    public String assignmentUuid;
    public List<Recipient> recipients;
    public String sendingUuid;

    public SendAssignmentReportMutation(String assignmentUuid, List<Recipient> recipients, String sendingUuid) {
        this.assignmentUuid = assignmentUuid;
        this.recipients = recipients;
        this.sendingUuid = sendingUuid;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        // A null recipient list is stored as a new empty list, so this path never leaves
        // assignment.recipients null.
        assignment.recipients = recipients != null ? recipients : new ArrayList<>();
        assignment.status = LightweightAssignment.Status.completed;
        return true;
    }

    @Override
    public boolean applyToLightweightAssignment(LightweightAssignment assignment) {
        assignment.status = LightweightAssignment.Status.completed;
        return true;
    }

    public String getAssignmentUuid() {
        return assignmentUuid;
    }

}
