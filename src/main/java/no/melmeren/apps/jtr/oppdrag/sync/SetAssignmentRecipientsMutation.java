/*
 * Replaces an assignment's recipient list with the one carried by the mutation; only the full
 * assignment form is affected, and the call always reports success.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import java.util.ArrayList;
import java.util.List;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.Recipient;

public class SetAssignmentRecipientsMutation extends Mutation implements Mutation.AssignmentApplicable {

    public String assignmentUuid;
    public List<Recipient> recipients;

    public SetAssignmentRecipientsMutation(String assignmentUuid, List<Recipient> recipients) {
        this.assignmentUuid = assignmentUuid;
        this.recipients = recipients;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        // The mutation's own list object is assigned, not copied, so it is shared with the
        // assignment; null becomes a fresh empty list.
        assignment.recipients = recipients != null ? recipients : new ArrayList<>();
        return true;
    }

    public String getAssignmentUuid() {
        return assignmentUuid;
    }

}
