/*
 * Extends LightweightAssignment with the full assignment record: customer and contact text, update
 * and delete timestamps, and keyed collections of parts, images, attachments, waste disposals and
 * a recipient list. Revision counters that start at 1 sit beside the collections.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Assignment extends LightweightAssignment {

    public String customer = "";
    public String contact = "";
    public String email = "";
    public String phone = "";
    public String extra_recipients = "";
    public String po_number = "";
    public String updated_by = "";
    public String description = "";
    public String personnel = "";
    public String reference = "";
    public long updated_at = 0;
    public long deleted_at = 0;
    /**
     * LinkedHashMap keeps entries in insertion order, so iterating the keyed collections returns
     * them in the order they were added.
     */
    public Map<String, AssignmentPart> parts = new LinkedHashMap<>();
    public Map<String, ImageAnnotated> images = new LinkedHashMap<>();
    public Map<String, Attachment> attachments = new LinkedHashMap<>();
    public List<Recipient> recipients = new ArrayList<>();
    public Map<String, WasteDisposal> waste_disposals = new LinkedHashMap<>();

    /**
     * Being transient, these counters are skipped by Java serialization and always start at 1 in a
     * new instance.
     */
    public transient int revision = 1;
    public transient int partsRevision = 1;
    public transient int imagesRevision = 1;
    public transient int attachmentsRevision = 1;
    public transient int recipientsRevision = 1;
    public transient int wasteDisposalsRevision = 1;
}
