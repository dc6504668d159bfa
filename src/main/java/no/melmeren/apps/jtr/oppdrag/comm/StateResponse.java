/*
 * Holds the backend's reply to a StateUpdate as plain public fields named as in the JSON. Its
 * fourteen revision fields match StateUpdate's one for one. The list or map that each revision
 * covers sits below them. The version fields, user_capabilities and reverse_mutations have no
 * counterpart in StateUpdate.
 */
package no.melmeren.apps.jtr.oppdrag.comm;

import java.util.List;
import java.util.Map;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentDocument;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentRecipient;
import no.melmeren.apps.jtr.oppdrag.model.ChatChannel;
import no.melmeren.apps.jtr.oppdrag.model.Checklist;
import no.melmeren.apps.jtr.oppdrag.model.Customer;
import no.melmeren.apps.jtr.oppdrag.model.Department;
import no.melmeren.apps.jtr.oppdrag.model.DisposalLocation;
import no.melmeren.apps.jtr.oppdrag.model.GuaranteeCertificate;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.Product;
import no.melmeren.apps.jtr.oppdrag.model.TankAgreement;
import no.melmeren.apps.jtr.oppdrag.model.WasteType;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;
import no.melmeren.apps.jtr.oppdrag.sync.Mutation;

/**
 * The backend's answer to a StateUpdate: new revisions, and data only for what changed. A null
 * list or map means unchanged; assignment_revs and assignments are always present.
 */
public class StateResponse {

    /**
     * Newest app build the backend offers, with where to get it; not tied to any revision.
     */
    public int latest_app_version_code;
    public String app_download_url;

    /**
     * Each value here goes back unchanged in the same-named StateUpdate field on the next sync.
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
     * A time rather than a revision counter, but handed back the same way.
     */
    public int chat_channel_map_time;
    public int department_list_rev;
    public int product_list_rev;
    public int unit_list_rev;

    public List<LightweightAssignment> assignment_list;
    /**
     * One revision per item, beside the full objects in assignments under the same string keys.
     */
    public Map<String, Integer> assignment_revs;
    public Map<String, Assignment> assignments;
    /**
     * Same per-item scheme as assignment_revs, for work logs.
     */
    public Map<String, Integer> work_log_revs;
    public Map<String, WorkLog> work_logs;
    public List<AssignmentRecipient> assignment_recipient_list;
    public Map<String, List<AssignmentDocument>> assignment_documents_map;
    public List<Customer> customer_list;
    public Map<String, List<String>> autocomplete_values_map;
    /**
     * Both waste lists travel together under the single waste_disposal_lists_rev.
     */
    public WasteDisposalLists waste_disposal_lists;
    public List<TankAgreement> tank_agreement_list;
    public List<Checklist> checklist_list;
    public List<GuaranteeCertificate> guarantee_certificate_list;
    /**
     * No revision field of its own, so it has no unchanged marker to pair with.
     */
    public UserCapabilitiesResponse user_capabilities;
    public List<LightweightWorkLog> work_log_list;
    public Map<String, ChatChannel> chat_channel_map;
    public List<Department> department_list;
    public List<Product> product_list;
    public List<String> unit_list;
    /**
     * Mutations coming from the backend, the reverse direction of StateUpdate's mutations.
     */
    public List<Mutation> reverse_mutations;

    /**
     * Groups two lists so that one revision covers both.
     */
    public static class WasteDisposalLists {
        public List<DisposalLocation> disposal_locations;
        public List<WasteType> waste_types;
    }
}
