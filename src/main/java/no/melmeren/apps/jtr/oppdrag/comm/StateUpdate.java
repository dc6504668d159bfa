/*
 * Builds the request body for a state sync from plain values. The constructor stores each argument
 * in the field of the same position and keeps the two maps and the mutation list as the given
 * references. The fourteen int fields take the same names as in StateResponse, so each revision
 * from a reply can be passed straight back here.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.sync.Mutation;

/**
 * What the client knows (the revision of each cached list and of each cached assignment and work
 * log) and the queued mutations. The backend answers with a StateResponse holding what changed.
 */
public class StateUpdate {

    /**
     * A stale or zero revision only asks the backend to send more; the field names must stay in
     * step with StateResponse.
     */
    public int assignment_list_rev;
    public int customer_list_rev;
    public int assignment_recipient_list_rev;
    public int assignment_documents_map_rev;
    public int autocomplete_values_map_rev;
    public int waste_disposal_lists_rev;
    public int tank_agreement_list_rev;
    public int checklist_list_rev;
    public int guarantee_certificate_list_rev;
    public int work_log_list_rev;
    /**
     * Carries the chat time from the last reply, not a counter.
     */
    public int chat_channel_map_time;
    public int department_list_rev;
    public int product_list_rev;
    public int unit_list_rev;
    /**
     * Revision of each cached assignment and work log, keyed as in StateResponse's maps.
     */
    public Map<String, Integer> assignment_revs;
    public Map<String, Integer> work_log_revs;
    /**
     * Queued local changes sent with this sync.
     */
    public List<Mutation> mutations;

    /**
     * Seventeen positional arguments, most of them int, so a swapped pair still compiles; keep the
     * order in step with the field list.
     */
    public StateUpdate(int assignmentListRev, int customerListRev,
                       int assignmentRecipientListRev, int assignmentDocumentsMapRev,
                       int autocompleteValuesMapRev, int wasteDisposalListsRev,
                       int tankAgreementListRev, int checklistListRev,
                       int guaranteeCertificateListRev, int workLogListRev,
                       int chatChannelMapTime,
                       int departmentListRev, int productListRev, int unitListRev,
                       Map<String, Integer> assignmentRevs, Map<String, Integer> workLogRevs,
                       List<Mutation> mutations) {
        this.assignment_list_rev = assignmentListRev;
        this.customer_list_rev = customerListRev;
        this.assignment_recipient_list_rev = assignmentRecipientListRev;
        this.assignment_documents_map_rev = assignmentDocumentsMapRev;
        this.autocomplete_values_map_rev = autocompleteValuesMapRev;
        this.waste_disposal_lists_rev = wasteDisposalListsRev;
        this.tank_agreement_list_rev = tankAgreementListRev;
        this.checklist_list_rev = checklistListRev;
        this.guarantee_certificate_list_rev = guaranteeCertificateListRev;
        this.work_log_list_rev = workLogListRev;
        this.chat_channel_map_time = chatChannelMapTime;
        this.department_list_rev = departmentListRev;
        this.product_list_rev = productListRev;
        this.unit_list_rev = unitListRev;
        this.assignment_revs = assignmentRevs;
        this.work_log_revs = workLogRevs;
        this.mutations = mutations;
    }
}
