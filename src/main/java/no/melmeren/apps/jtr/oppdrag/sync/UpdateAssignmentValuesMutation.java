/*
 * Merges a map of changed values, keyed by model property names, into an assignment held in
 * memory, in either the lightweight list form or the full form with its nested parts. Each
 * recognised key goes one of two ways: a plain value is written to the public field of the same
 * name through setField, and a nested map is merged entry by entry into a child map, creating the
 * map or the child object when it is absent. Merging only adds or overwrites keys that appear in
 * the mutation, so existing entries with other keys are kept and nothing is removed. Revision
 * counters on the assignment, its parts and their child collections are bumped as each section is
 * touched, which marks what changed. Keys that are not recognised are ignored without error.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import no.melmeren.apps.jtr.oppdrag.model.Assignment;
import no.melmeren.apps.jtr.oppdrag.model.AssignmentPart;
import no.melmeren.apps.jtr.oppdrag.model.Attachment;
import no.melmeren.apps.jtr.oppdrag.model.Flushing;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.Inspection;
import no.melmeren.apps.jtr.oppdrag.model.LightweightAssignment;
import no.melmeren.apps.jtr.oppdrag.model.Observation;
import no.melmeren.apps.jtr.oppdrag.model.Pumping;
import no.melmeren.apps.jtr.oppdrag.model.TankReportPart;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposal;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalPart;
import no.melmeren.apps.jtr.oppdrag.model.WasteDisposalsContainingAssignmentPart;

/**
 * One mutation targets one assignment by uuid and can be applied to either assignment form through
 * the two Mutation interfaces; the form decides which keys are used.
 */
public class UpdateAssignmentValuesMutation extends Mutation implements Mutation.LightweightAssignmentApplicable, Mutation.AssignmentApplicable {
    /**
     * Identifies the assignment this mutation belongs to and is returned unchanged by
     * getAssignmentUuid; the apply methods never compare it against the assignment they receive.
     */
    public String assignmentUuid;
    /**
     * Keys are property names matching public model field names, such as "address1" or
     * "waste_disposals"; values are either plain field values or nested maps keyed by child key.
     * Both apply methods read this map and never modify it.
     */
    public Map<String, Object> values;

    /**
     * Stores the caller's map itself, not a copy, so later changes the caller makes to that map
     * show up when the mutation is applied.
     */
    public UpdateAssignmentValuesMutation(String assignmentUuid, Map<String, Object> values) {
        this.assignmentUuid = assignmentUuid;
        this.values = values;
    }

    /**
     * Convenience form for a single change, for example ("a1", "status", 2) gives values
     * {status=2}; the fresh HashMap belongs to this mutation alone.
     */
    public UpdateAssignmentValuesMutation(String assignmentUuid, String property, Object value) {
        this.assignmentUuid = assignmentUuid;
        values = new HashMap<>();
        values.put(property, value);
    }

    @Override
    public boolean applyToLightweightAssignment(LightweightAssignment assignment) {
        boolean ret = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            switch (entry.getKey()) {
                case "address1":
                case "address2":
                case "status":
                case "date":
                    // The non-short-circuit OR keeps a true from an earlier entry and still
                    // applies every later entry, whatever setField returns for them.
                    ret |= setField(assignment, entry.getKey(), entry.getValue());
            }
        }
        return ret;
    }

    @Override
    public boolean applyToAssignment(Assignment assignment) {
        // Incremented before the key loop, so an empty values map still counts as a new revision.
        assignment.revision++;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            switch (entry.getKey()) {
                // Adds or replaces images by key; images already on the assignment with other keys
                // stay. The value is cast to a map of ImageAnnotated without checking its entries,
                // so callers must already hold model objects here, not raw maps.
                case "images":
                    assignment.imagesRevision++;
                    if (assignment == null)
                        break;
                    // Created lazily as a LinkedHashMap so later iteration follows insertion order
                    // of the image keys.
                    if (assignment.images == null)
                        assignment.images = new LinkedHashMap<>();
                    for (Map.Entry<String, ImageAnnotated> imageEntry : ((Map<String, ImageAnnotated>) entry.getValue()).entrySet())
                        assignment.images.put(imageEntry.getKey(), imageEntry.getValue());
                    break;
                // Unlike images, attachment values arrive raw and each one is converted by
                // Attachment.fromObject before it replaces whatever attachment was stored under
                // the same key.
                case "attachments":
                    assignment.attachmentsRevision++;
                    if (assignment == null)
                        break;
                    if (assignment.attachments == null)
                        assignment.attachments = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> attachEntry : ((Map<String, Object>) entry.getValue()).entrySet()) {
                        assignment.attachments.put(attachEntry.getKey(), Attachment.fromObject(attachEntry.getValue()));
                    }
                    break;
                // Each inner entry is keyed by disposal key and holds a map of that disposal's
                // fields. An existing WasteDisposal is updated in place, so only the listed fields
                // present in the payload change. For example, {"wd1": {"amount": 3, "foo": 1}} on
                // an empty assignment stores a new WasteDisposal under "wd1" with amount 3 and
                // drops "foo".
                case "waste_disposals":
                    if (assignment == null)
                        break;
                    assignment.wasteDisposalsRevision++;
                    if (assignment.waste_disposals == null)
                        assignment.waste_disposals = new LinkedHashMap<>();
                    for (Map.Entry<String, Object> wasteDisposalEntry : ((Map<String, Object>) entry.getValue()).entrySet()) {
                        WasteDisposal element = assignment.waste_disposals.get(wasteDisposalEntry.getKey());
                        if (element == null) { // new element
                            // The new element is stored before its fields are set, so it exists in
                            // the map even if the payload for it is empty.
                            element = new WasteDisposal();
                            assignment.waste_disposals.put(wasteDisposalEntry.getKey(), element);
                        }
                        for (Map.Entry<String, Object> wasteDisposalFieldEntry :
                                ((Map<String, Object>) wasteDisposalEntry.getValue()).entrySet()) {
                            // Only these field names are copied; any other key in a disposal
                            // payload is silently dropped, which stops arbitrary fields from being
                            // written through reflection.
                            switch (wasteDisposalFieldEntry.getKey()) {
                                case "uuid":
                                case "amount":
                                case "waste_type_id":
                                case "disposal_location_id":
                                case "comment":
                                case "waste_type_name":
                                case "disposal_location_name":
                                    // The boolean result is not used, so a field name missing on
                                    // WasteDisposal goes unnoticed; a value of the wrong type
                                    // makes Field.set throw IllegalArgumentException, which
                                    // setField does not catch and which leaves the method.
                                    setField(element, wasteDisposalFieldEntry.getKey(), wasteDisposalFieldEntry.getValue());
                                    break;
                            }
                        }
                    }
                    break;
                // Scalar fields of the assignment itself are overwritten with the payload value as
                // given; the value must already have the field's Java type, since setField does no
                // conversion.
                case "description":
                case "address1":
                case "address2":
                case "zip":
                case "date":
                case "status":
                case "contact":
                case "email":
                case "phone":
                case "customer":
                case "reference":
                case "po_number":
                case "personnel":
                case "extra_recipients":
                    setField(assignment, entry.getKey(), entry.getValue());
                    break;
                // Each entry is keyed by part key and holds a map of part fields. The part's type
                // decides which concrete class is used and which field names are accepted, so the
                // same key, such as "remark", can be valid for one part type and ignored for
                // another.
                case "parts":
                    assignment.partsRevision++;
                    if (assignment == null)
                        break;
                    if (assignment.parts == null)
                        assignment.parts = new LinkedHashMap<>();
                    // The iterator is only used to walk the entries; nothing is removed through
                    // it.
                    for (Iterator<Map.Entry<String, Object>> iter = ((Map<String, Object>) entry.getValue()).entrySet().iterator(); iter.hasNext(); ) {
                        Map.Entry<String, Object> assignmentPart = iter.next();
                        AssignmentPart part = assignment.parts.get(assignmentPart.getKey());
                        AssignmentPart.Type type;
                        // For a new part the type comes from the payload's "type" entry, which
                        // must already be an AssignmentPart.Type value, not a string; the switch
                        // below needs it non-null.
                        if (part == null)
                            type = (AssignmentPart.Type) ((Map<String, Object>) assignmentPart.getValue()).get("type");
                        else {
                            // For an existing part the stored type wins over any "type" in the
                            // payload, and the part's own revision is bumped once per part,
                            // whatever fields follow.
                            part.revision++;
                            type = part.type;
                        }
                        // Each case casts the stored part to its concrete class, so an existing
                        // part must really be an instance of the class its type names. Casting a
                        // null part yields null, which is how the "new part" branch in each case
                        // is reached.
                        switch (type) {
                            case inspection:
                                Inspection insp = (Inspection) part;
                                if (insp == null) { // new inspection
                                    insp = new Inspection();
                                    assignment.parts.put(assignmentPart.getKey(), insp);
                                }
                                for (Map.Entry<String, Object> partFieldEntry :
                                        ((Map<String, Object>) assignmentPart.getValue()).entrySet()) {
                                    switch (partFieldEntry.getKey()) {
                                        case "images":
                                            // Each child collection of an inspection has its own
                                            // revision counter, bumped once per merge regardless
                                            // of how many entries it contains.
                                            insp.imagesRevision++;
                                            if (insp.images == null)
                                                insp.images = new LinkedHashMap<>();
                                            for (Map.Entry<String, ImageAnnotated> imageEntry : ((Map<String, ImageAnnotated>) partFieldEntry.getValue()).entrySet())
                                                insp.images.put(imageEntry.getKey(), imageEntry.getValue());
                                            break;
                                        case "attachments":
                                            insp.attachmentsRevision++;
                                            if (insp.attachments == null)
                                                insp.attachments = new LinkedHashMap<>();
                                            for (Map.Entry<String, Object> attachEntry : ((Map<String, Object>) partFieldEntry.getValue()).entrySet()) {
                                                insp.attachments.put(attachEntry.getKey(), Attachment.fromObject(attachEntry.getValue()));
                                            }
                                            break;
                                        // A single video object, created when absent and then
                                        // updated in place, so fields not in the payload keep
                                        // their old values; only uuid, name, sha1 and extension
                                        // are copied.
                                        case "video":
                                            if (insp.video == null)
                                                insp.video = new Video();
                                            for (Map.Entry<String, Object> videoEntry : ((Map<String, Object>) partFieldEntry.getValue()).entrySet()) {
                                                switch (videoEntry.getKey()) {
                                                    case "uuid":
                                                    case "name":
                                                    case "sha1":
                                                    case "extension":
                                                        setField(insp.video, videoEntry.getKey(), videoEntry.getValue());
                                                        break;
                                                }
                                            }
                                            break;
                                        // A keyed map of videos merged like the single video,
                                        // entry by entry, with the same four fields; no collection
                                        // counter is bumped for it.
                                        case "videos":
                                            if (insp.videos == null)
                                                insp.videos = new LinkedHashMap<>();
                                            for (Map.Entry<String, Object> videoEntry : ((Map<String, Object>) partFieldEntry.getValue()).entrySet()) {
                                                Video v = insp.videos.get(videoEntry.getKey());
                                                if (v == null) {
                                                    v = new Video();
                                                    insp.videos.put(videoEntry.getKey(), v);
                                                }
                                                for (Map.Entry<String, Object> videoEntryField : ((Map<String, Object>) videoEntry.getValue()).entrySet()) {
                                                    switch (videoEntryField.getKey()) {
                                                        case "uuid":
                                                        case "name":
                                                        case "sha1":
                                                        case "extension":
                                                            setField(v, videoEntryField.getKey(), videoEntryField.getValue());
                                                            break;
                                                    }
                                                }
                                            }
                                            break;
                                        // Observations are merged by key; an existing observation
                                        // keeps every field the payload does not name. Its nested
                                        // images are merged the same way as part images but
                                        // without a revision counter.
                                        case "observations":
                                            insp.observationsRevision++;
                                            if (insp.observations == null)
                                                insp.observations = new LinkedHashMap<>();
                                            for (Map.Entry<String, Object> observationEntry : ((Map<String, Object>) partFieldEntry.getValue()).entrySet()) {
                                                Observation o = insp.observations.get(observationEntry.getKey());
                                                if (o == null) { // new full observation
                                                    o = new Observation();
                                                    insp.observations.put(observationEntry.getKey(), o);
                                                }
                                                for (Map.Entry<String, Object> observationEntryField : ((Map<String, Object>) observationEntry.getValue()).entrySet()) {
                                                    switch (observationEntryField.getKey()) {
                                                        // Image values here are also cast straight to
                                                        // ImageAnnotated maps, so they must already be model
                                                        // objects.
                                                        case "images":
                                                            if (o.images == null)
                                                                o.images = new LinkedHashMap<>();
                                                            for (Map.Entry<String, ImageAnnotated> imageEntry : ((Map<String, ImageAnnotated>) observationEntryField.getValue()).entrySet())
                                                                o.images.put(imageEntry.getKey(), imageEntry.getValue());
                                                            break;
                                                        case "type":
                                                        case "secondary":
                                                        case "tertiary":
                                                        case "grade":
                                                        case "position":
                                                        case "clock":
                                                        case "remark":
                                                        case "uuid":
                                                            setField(o, observationEntryField.getKey(), observationEntryField.getValue());
                                                            break;
                                                    }
                                                }
                                            }
                                            break;
                                        // Plain inspection fields; "remark" here targets the
                                        // inspection, not an observation, because the enclosing
                                        // switch works on part-level keys.
                                        case "uuid":
                                        case "title":
                                        case "from":
                                        case "to":
                                        case "direction":
                                        case "material":
                                        case "dimension":
                                        case "camera":
                                        case "preparation":
                                        case "remark":
                                        case "conclusion":
                                        case "weather":
                                        case "bnr":
                                        case "gnr":
                                        case "pipe_type":
                                            setField(insp, partFieldEntry.getKey(), partFieldEntry.getValue());
                                            break;
                                    }
                                }
                                break;
                            case pumping:
                                Pumping pumping = (Pumping) part;
                                if (pumping == null) { // new pumping
                                    pumping = new Pumping();
                                    assignment.parts.put(assignmentPart.getKey(), pumping);
                                }
                                for (Map.Entry<String, Object> partFieldEntry :
                                        ((Map<String, Object>) assignmentPart.getValue()).entrySet()) {

                                    switch (partFieldEntry.getKey()) {
                                        // Plain pumping fields, written by exact name; "SID" is
                                        // matched case-sensitively, so a payload key in another
                                        // case would be ignored.
                                        case "uuid":
                                        case "title":
                                        case "manhole_type":
                                        case "remark":
                                        case "volume":
                                        case "volume_unit":
                                        case "norkart_lat":
                                        case "norkart_lon":
                                        case "deviation":
                                        case "tank_lat":
                                        case "tank_lon":
                                        case "gnr":
                                        case "bnr":
                                        case "SID":
                                        case "checklist_description":
                                        case "checklist_id":
                                        case "norkart_facility_name":
                                        case "norkart_facility_id":
                                        case "norkart_type":
                                        case "norkart_owner":
                                        case "norkart_local_id":
                                        case "norkart_usage":
                                        case "norkart_fdv_area":
                                        case "norkart_fdv_subarea":
                                            setField(pumping, partFieldEntry.getKey(), partFieldEntry.getValue());
                                            break;

                                        // Images on a pumping part are merged by key with their
                                        // own counter, the same way as on the assignment.
                                        case "images":
                                            pumping.imagesRevision++;
                                            if (pumping.images == null)
                                                pumping.images = new LinkedHashMap<>();
                                            for (Map.Entry<String, ImageAnnotated> imageEntry : ((Map<String, ImageAnnotated>) partFieldEntry.getValue()).entrySet())
                                                pumping.images.put(imageEntry.getKey(), imageEntry.getValue());
                                            break;
                                        // Waste disposals nested in a pumping part follow the same
                                        // merge and field list as the assignment-level ones, but
                                        // update the part's own map and counter.
                                        case "waste_disposals":
                                            pumping.wasteDisposalsRevision++;
                                            if (pumping.waste_disposals == null)
                                                pumping.waste_disposals = new LinkedHashMap<>();
                                            for (Map.Entry<String, Object> wasteDisposalEntry : ((Map<String, Object>) partFieldEntry.getValue()).entrySet()) {
                                                WasteDisposal element = pumping.waste_disposals.get(wasteDisposalEntry.getKey());
                                                if (element == null) { // new element
                                                    element = new WasteDisposal();
                                                    pumping.waste_disposals.put(wasteDisposalEntry.getKey(), element);
                                                }
                                                for (Map.Entry<String, Object> wasteDisposalFieldEntry :
                                                        ((Map<String, Object>) wasteDisposalEntry.getValue()).entrySet()) {
                                                    switch (wasteDisposalFieldEntry.getKey()) {
                                                        case "uuid":
                                                        case "amount":
                                                        case "waste_type_id":
                                                        case "disposal_location_id":
                                                        case "comment":
                                                        case "waste_type_name":
                                                        case "disposal_location_name":
                                                            setField(element, wasteDisposalFieldEntry.getKey(), wasteDisposalFieldEntry.getValue());
                                                            break;
                                                    }
                                                }
                                            }
                                            break;
                                        // Values must already be NorkartMissingTankReport objects;
                                        // each replaces the report stored under its key without
                                        // any field-level merge.
                                        case "norkart_missing_tank_reports":
                                            pumping.norkartMissingTankReportsRevision++;
                                            if (pumping.norkart_missing_tank_reports == null)
                                                pumping.norkart_missing_tank_reports = new LinkedHashMap<>();
                                            for (Map.Entry<String, WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport> norkart_missing_tank_report_entry : ((Map<String, WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport>) partFieldEntry.getValue()).entrySet())
                                                pumping.norkart_missing_tank_reports.put(norkart_missing_tank_report_entry.getKey(), norkart_missing_tank_report_entry.getValue());
                                            break;
                                        // Checklist entries come in two shapes. A Field object
                                        // inserts or replaces the entry under its index; a plain
                                        // map only updates the value of an entry that already
                                        // exists. For example {"3": {"value": "yes"}} sets entry
                                        // 3's value to "yes" if index 3 exists, and does nothing
                                        // otherwise; any other value type is ignored.
                                        case "checklist_fields":
                                            pumping.checklistFieldsRevision++;
                                            if (pumping.checklist_fields == null)
                                                pumping.checklist_fields = new LinkedHashMap<>();
                                            for (Map.Entry<String, Object> field_entry : ((Map<String, Object>) partFieldEntry.getValue()).entrySet()) {
                                                String index = field_entry.getKey();
                                                Object value = field_entry.getValue();
                                                if (value instanceof WasteDisposalsContainingAssignmentPart.Field)
                                                    pumping.checklist_fields.put(index, (WasteDisposalsContainingAssignmentPart.Field) field_entry.getValue());
                                                else if (pumping.checklist_fields.containsKey(index) && value instanceof Map<?, ?>) {
                                                    // The "value" entry is cast to String, so a
                                                    // non-string throws ClassCastException, and a map
                                                    // without "value" sets the field to null.
                                                    pumping.checklist_fields.get(index).value = (String) ((Map<?, ?>) value).get("value");
                                                }
                                            }
                                            break;
                                    }
                                }
                                break;
                            case flushing:
                                Flushing flushing = (Flushing) part;
                                // A new flushing part is created and registered under its key.
                                if (flushing == null) { // new flushing
                                    flushing = new Flushing();
                                    assignment.parts.put(assignmentPart.getKey(), flushing);
                                }

                                for (Map.Entry<String, Object> partFieldEntry :
                                        ((Map<String, Object>) assignmentPart.getValue()).entrySet()) {
                                    Objects.requireNonNull(partFieldEntry.getKey());
                                }
                                break;
                            case waste_disposal:
                                // A waste disposal part accepts only uuid and title as plain
                                // fields, plus merged images and waste disposals.
                                WasteDisposalPart disposal_part = (WasteDisposalPart) part;
                                if (disposal_part == null) { // new waste disposal part
                                    disposal_part = new WasteDisposalPart();
                                    assignment.parts.put(assignmentPart.getKey(), disposal_part);
                                }
                                for (Map.Entry<String, Object> partFieldEntry :
                                        ((Map<String, Object>) assignmentPart.getValue()).entrySet()) {

                                    switch (partFieldEntry.getKey()) {
                                        case "uuid":
                                        case "title":
                                            setField(disposal_part, partFieldEntry.getKey(), partFieldEntry.getValue());
                                            break;
                                        // Same key-by-key image merge as the other part types,
                                        // with this part's own counter.
                                        case "images":
                                            disposal_part.imagesRevision++;
                                            if (disposal_part.images == null)
                                                disposal_part.images = new LinkedHashMap<>();
                                            for (Map.Entry<String, ImageAnnotated> imageEntry : ((Map<String, ImageAnnotated>) partFieldEntry.getValue()).entrySet())
                                                disposal_part.images.put(imageEntry.getKey(), imageEntry.getValue());
                                            break;
                                        // Same per-element merge and field list as for the
                                        // assignment and for pumping, applied to this part's own
                                        // map.
                                        case "waste_disposals":
                                            disposal_part.wasteDisposalsRevision++;
                                            if (disposal_part.waste_disposals == null)
                                                disposal_part.waste_disposals = new LinkedHashMap<>();
                                            for (Map.Entry<String, Object> wasteDisposalEntry : ((Map<String, Object>) partFieldEntry.getValue()).entrySet()) {
                                                WasteDisposal element = disposal_part.waste_disposals.get(wasteDisposalEntry.getKey());
                                                if (element == null) { // new element
                                                    element = new WasteDisposal();
                                                    disposal_part.waste_disposals.put(wasteDisposalEntry.getKey(), element);
                                                }
                                                for (Map.Entry<String, Object> wasteDisposalFieldEntry :
                                                        ((Map<String, Object>) wasteDisposalEntry.getValue()).entrySet()) {
                                                    switch (wasteDisposalFieldEntry.getKey()) {
                                                        case "uuid":
                                                        case "amount":
                                                        case "waste_type_id":
                                                        case "disposal_location_id":
                                                        case "comment":
                                                        case "waste_type_name":
                                                        case "disposal_location_name":
                                                            setField(element, wasteDisposalFieldEntry.getKey(), wasteDisposalFieldEntry.getValue());
                                                            break;
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                }
                                break;
                            case tank_report:
                                // A tank report part takes the largest set of plain fields, then
                                // the same images, waste disposal, checklist and missing-report
                                // merges as a pumping part.
                                TankReportPart report_part = (TankReportPart) part;
                                if (report_part == null) { // new tank report
                                    report_part = new TankReportPart();
                                    assignment.parts.put(assignmentPart.getKey(), report_part);
                                }
                                for (Map.Entry<String, Object> partFieldEntry :
                                        ((Map<String, Object>) assignmentPart.getValue()).entrySet()) {

                                    // Listed names must match public fields of TankReportPart, and
                                    // each payload value must already have that field's Java type,
                                    // for example a boxed number for a numeric field.
                                    switch (partFieldEntry.getKey()) {
                                        case "uuid":
                                        case "title":
                                        case "norkart_lat":
                                        case "norkart_lon":
                                        case "tank_lat":
                                        case "tank_lon":
                                        case "deviation":
                                        case "remark":
                                        case "volume":
                                        case "volume_unit":
                                        case "cleaned":
                                        case "exit_ok":
                                        case "entry_ok":
                                        case "measure_time":
                                        case "fat_layer":
                                        case "fat_out":
                                        case "alarm_ok":
                                        case "filter_cleaned":
                                        case "sensor_cleaned":
                                        case "separators_ok":
                                        case "sample_acquired":
                                        case "norkart_facility_name":
                                        case "norkart_facility_id":
                                        case "norkart_type":
                                        case "norkart_owner":
                                        case "norkart_local_id":
                                        case "norkart_usage":
                                        case "norkart_fdv_area":
                                        case "tank_id":
                                        case "tank_phone":
                                        case "tank_volume":
                                        case "agreement_id":
                                        case "agreement_description":
                                        case "agreement_phone":
                                        case "agreement_name":
                                        case "agreement_active_from":
                                        case "agreement_active_to":
                                        case "tank_type":
                                        case "tank_code":
                                        case "testing_access":
                                        case "checklist_id":
                                        case "checklist_description":
                                        case "norkart_fdv_subarea":
                                        case "fat_level_at_arrival":
                                        case "water_level_at_arrival":
                                        case "address1":
                                        case "address2":
                                        case "agreement_customer_id":
                                        case "temperature":
                                            setField(report_part, partFieldEntry.getKey(), partFieldEntry.getValue());
                                            break;
                                        // Images on a tank report are merged by key with the
                                        // report's own counter.
                                        case "images":
                                            report_part.imagesRevision++;
                                            if (report_part.images == null)
                                                report_part.images = new LinkedHashMap<>();
                                            for (Map.Entry<String, ImageAnnotated> imageEntry : ((Map<String, ImageAnnotated>) partFieldEntry.getValue()).entrySet())
                                                report_part.images.put(imageEntry.getKey(), imageEntry.getValue());
                                            break;
                                        // Disposals on a tank report use the same per-element
                                        // merge as elsewhere, so unlisted disposal fields are
                                        // dropped.
                                        case "waste_disposals":
                                            report_part.wasteDisposalsRevision++;
                                            if (report_part.waste_disposals == null)
                                                report_part.waste_disposals = new LinkedHashMap<>();
                                            for (Map.Entry<String, Object> wasteDisposalEntry : ((Map<String, Object>) partFieldEntry.getValue()).entrySet()) {
                                                WasteDisposal element = report_part.waste_disposals.get(wasteDisposalEntry.getKey());
                                                if (element == null) { // new element
                                                    element = new WasteDisposal();
                                                    report_part.waste_disposals.put(wasteDisposalEntry.getKey(), element);
                                                }
                                                for (Map.Entry<String, Object> wasteDisposalFieldEntry :
                                                        ((Map<String, Object>) wasteDisposalEntry.getValue()).entrySet()) {
                                                    switch (wasteDisposalFieldEntry.getKey()) {
                                                        case "uuid":
                                                        case "amount":
                                                        case "waste_type_id":
                                                        case "disposal_location_id":
                                                        case "comment":
                                                        case "waste_type_name":
                                                        case "disposal_location_name":
                                                            setField(element, wasteDisposalFieldEntry.getKey(), wasteDisposalFieldEntry.getValue());
                                                            break;
                                                    }
                                                }
                                            }
                                            break;
                                        // Same two-shape handling as pumping checklists: a Field
                                        // object replaces the entry, and a plain map updates only
                                        // the value of an index that already exists.
                                        case "checklist_fields":
                                            report_part.checklistFieldsRevision++;
                                            if (report_part.checklist_fields == null)
                                                report_part.checklist_fields = new LinkedHashMap<>();
                                            for (Map.Entry<String, Object> field_entry : ((Map<String, Object>) partFieldEntry.getValue()).entrySet()) {
                                                String index = field_entry.getKey();
                                                Object value = field_entry.getValue();
                                                if (value instanceof WasteDisposalsContainingAssignmentPart.Field)
                                                    report_part.checklist_fields.put(index, (WasteDisposalsContainingAssignmentPart.Field) field_entry.getValue());
                                                else if (report_part.checklist_fields.containsKey(index) && value instanceof Map<?, ?>) {
                                                    report_part.checklist_fields.get(index).value = (String) ((Map<?, ?>) value).get("value");
                                                }
                                            }
                                            break;
                                        // Reports replace any stored report under the same key;
                                        // the counter is bumped even when the incoming map is
                                        // empty.
                                        case "norkart_missing_tank_reports":
                                            report_part.norkartMissingTankReportsRevision++;
                                            if (report_part.norkart_missing_tank_reports == null)
                                                report_part.norkart_missing_tank_reports = new LinkedHashMap<>();
                                            for (Map.Entry<String, WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport> norkart_missing_tank_report_entry : ((Map<String, WasteDisposalsContainingAssignmentPart.NorkartMissingTankReport>) partFieldEntry.getValue()).entrySet())
                                                report_part.norkart_missing_tank_reports.put(norkart_missing_tank_report_entry.getKey(), norkart_missing_tank_report_entry.getValue());
                                            break;
                                    }
                                }
                                break;
                        }
                    }
                    break;
            }
        }
        // Returned for every call that does not throw, including payloads that changed nothing but
        // the revision counters.
        return true;
    }

    // Sets the public field with the given name through reflection
    public boolean setField(Object target, String fieldName, Object value) {
        // A null target is reported as not written instead of failing, so callers can pass
        // optional objects.
        if (target == null)
            return false;
        // getFields returns only public fields, so private or protected fields of the same name
        // are never found and the call falls through to false.
        for (Field f : target.getClass().getFields()) {
            if (f.getName().equals(fieldName)) {
                try {
                    f.set(target, value);
                    return true;
                } catch (IllegalAccessException e) {
                    // Field.set raises this for a final public field, for example; the failure is
                    // logged and reported as false so the remaining entries are still applied.
                    Log.e("Mutation", "Failed to set field", e);
                    return false;
                }
            }
        }
        // Reached when no public field matched, so misspelled or unknown names fail without an
        // exception.
        return false;
    }

    @Override
    public String getAssignmentUuid() {
        return assignmentUuid;
    }
}
