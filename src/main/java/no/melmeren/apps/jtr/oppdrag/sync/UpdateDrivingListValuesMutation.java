/*
 * Applies a batch of field updates, given as a nested map, to a driving list held as a work log.
 * The lightweight form takes only a few top-level fields. The full form also merges nested
 * sections entry by entry: it creates missing entries and leaves entries the update does not name
 * in place. Plain fields are written through setField, which matches public fields by name using
 * reflection. Unknown keys at any level are ignored, each section update bumps that section's
 * revision counter, and each full apply bumps the overall revision.
 */
package no.melmeren.apps.jtr.oppdrag.sync;

import android.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import no.melmeren.apps.jtr.oppdrag.model.Department;
import no.melmeren.apps.jtr.oppdrag.model.ImageAnnotated;
import no.melmeren.apps.jtr.oppdrag.model.LightweightWorkLog;
import no.melmeren.apps.jtr.oppdrag.model.Video;
import no.melmeren.apps.jtr.oppdrag.model.WorkLog;

public class UpdateDrivingListValuesMutation extends Mutation implements Mutation.LightweightWorkLogApplicable, Mutation.WorkLogApplicable {

    public String drivingListUuid;
    /**
     * Top-level keys are field or section names; a section's value is a map from entry key to a
     * map of field name to new value.
     */
    public Map<String, Object> values;

    public UpdateDrivingListValuesMutation(String drivingListUuid, Map<String, Object> values) {
        this.drivingListUuid = drivingListUuid;
        this.values = values;
    }

    /**
     * Builds the nested values map from a dotted path, so a single field deep inside a section can
     * be updated alone. For key "work_rows.r1.hours_1" and value v, the first step gives
     * {hours_1=v}. The loop then wraps it into {r1={hours_1=v}} and finally
     * {work_rows={r1={hours_1=v}}}, the shape applyToWorkLog reads. A key without dots sets index
     * to -1, so the loop never runs and values is just {key=value}.
     */
    public UpdateDrivingListValuesMutation(String drivingListUuid, String key, Object value) {
        this.drivingListUuid = drivingListUuid;
        // split takes a regular expression, so the dot is escaped in order to split on literal
        // dots only.
        String[] keys = key.split("\\.");
        Map<String, Object> map = new HashMap<>();
        map.put(keys[keys.length - 1], value);
        int index = keys.length - 2;
        while(index >= 0) {
            Map<String, Object> outer = new HashMap<String, Object>();
            outer.put(keys[index--], map);
            map = outer;
        }
        this.values = map;
    }

    /**
     * Copies only date, status, address1, address2 and has_seen_info onto the lightweight form;
     * every other key, including whole sections, is skipped. It returns true when setField set at
     * least one of them, so an update with none of these keys, or with fields the class does not
     * declare, returns false.
     */
    @Override
    public boolean applyToLightweightWorkLog(LightweightWorkLog workLog) {
        boolean retval = false;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            switch (entry.getKey()) {
                case "date":
                case "status":
                case "address1":
                case "address2":
                case "has_seen_info":
                    retval |= setField(workLog, entry.getKey(), entry.getValue());
                    break;
            }
        }
        return retval;
    }

    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        // The overall revision goes up once per call, before the keys are looked at, even when the
        // update changes nothing.
        workLog.revision++;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            switch (entry.getKey()) {
                case "department":
                    // The value must already be a Department object, or the cast throws
                    // ClassCastException.
                    workLog.department = (Department) entry.getValue();
                    break;
                case "status":
                case "address1":
                case "address2":
                case "note":
                case "has_seen_info":
                case "fixed_price":
                case "customer_no_report":
                case "po_number":
                case "date":
                    // The result of setField is ignored here, so a name the WorkLog does not
                    // declare publicly is simply left out.
                    setField(workLog, entry.getKey(), entry.getValue());
                    break;
                case "waste_types":
                    // A waste-type update bumps workRowsRevision as well as wasteTypesRevision.
                    workLog.wasteTypesRevision++;
                    workLog.workRowsRevision++;
                    if (workLog.waste_types == null) {
                        workLog.waste_types = new LinkedHashMap<>();
                    }
                    // The cast is unchecked: only the outer Map type is verified here, and an
                    // inner value of another type fails later, when it is read as a map.
                    Map<String, Map<String, Object>> sectionValues = ((Map<String, Map<String, Object>>) entry.getValue());
                    for (Map.Entry<String, Map<String, Object>> wasteTypeEntry : sectionValues.entrySet()) {
                        // An existing waste type is updated in place, while a key not yet present
                        // first gets a new WasteTypeDesc inserted, so one update can both create
                        // and modify entries.
                        WorkLog.WasteTypeDesc wasteTypeDesc = workLog.waste_types.get(wasteTypeEntry.getKey());
                        if (wasteTypeDesc == null) {
                            wasteTypeDesc = new WorkLog.WasteTypeDesc();
                            workLog.waste_types.put(wasteTypeEntry.getKey(), wasteTypeDesc);
                        }

                        for (Map.Entry<String, Object> toApply : wasteTypeEntry.getValue().entrySet()) {
                            // Only id and name are copied; any other inner key is ignored.
                            switch (toApply.getKey()) {
                                case "id":
                                case "name":
                                    setField(wasteTypeDesc, toApply.getKey(), toApply.getValue());
                                    break;
                            }
                        }
                    }
                    break;
                case "work_rows":
                    workLog.workRowsRevision++;
                    if (workLog.work_rows == null) {
                        workLog.work_rows = new LinkedHashMap<>();
                    }
                    sectionValues = ((Map<String, Map<String, Object>>) entry.getValue());
                    for (Map.Entry<String, Map<String, Object>> workRowEntry : sectionValues.entrySet()) {
                        WorkLog.WorkRow workRow = workLog.work_rows.get(workRowEntry.getKey());
                        if (workRow == null) {
                            workRow = new WorkLog.WorkRow();
                            workLog.work_rows.put(workRowEntry.getKey(), workRow);
                        }
                        for (Map.Entry<String, Object> toApply : workRowEntry.getValue().entrySet()) {
                            switch (toApply.getKey()) {
                                case "waste_amounts":
                                    // Amounts are merged key by key into the row's existing map,
                                    // not replaced as a whole, so amounts the update does not name
                                    // keep their values.
                                    Map<String, String> amounts = ((Map<String, String>) toApply.getValue());
                                    if (workRow.waste_amounts == null) {
                                        workRow.waste_amounts = new LinkedHashMap<>();
                                    }
                                    for (Map.Entry<String, String> amountEntry : amounts.entrySet()) {
                                        workRow.waste_amounts.put(amountEntry.getKey(), amountEntry.getValue());
                                    }
                                    break;
                                case "hours_1_100pct":
                                case "hours_4_50pct":
                                case "hours_5_50pct":
                                case "hours_4_100pct":
                                case "hours_1_50pct":
                                case "date":
                                case "note":
                                case "hours_2_100pct":
                                case "hours_2_50pct":
                                case "hours_5_100pct":
                                case "hours_1":
                                case "hours_2":
                                case "hours_3":
                                case "hours_4":
                                case "hours_5":
                                case "hours_3_50pct":
                                case "hours_3_100pct":
                                    // Each listed key goes by reflection to the WorkRow field of
                                    // the same name, so the value's type must fit that field.
                                    setField(workRow, toApply.getKey(), toApply.getValue());
                                    break;
                            }
                        }
                    }
                    break;
                case "work_descriptions":
                    workLog.workDescriptionsRevision++;
                    if (workLog.work_descriptions == null) {
                        workLog.work_descriptions = new LinkedHashMap<>();
                    }
                    sectionValues = ((Map<String, Map<String, Object>>) entry.getValue());
                    for (Map.Entry<String, Map<String, Object>> workDescriptionEntry : sectionValues.entrySet()) {
                        WorkLog.WorkDescription workDescription = workLog.work_descriptions.get(workDescriptionEntry.getKey());
                        if (workDescription == null) {
                            workDescription = new WorkLog.WorkDescription();
                            workLog.work_descriptions.put(workDescriptionEntry.getKey(), workDescription);
                        }
                        for (Map.Entry<String, Object> toApply : workDescriptionEntry.getValue().entrySet()) {
                            switch (toApply.getKey()) {
                                case "from":
                                case "to":
                                case "note":
                                case "length":
                                case "type":
                                case "dimension":
                                case "material":
                                case "extra":
                                case "deviation":
                                    // A description key outside this list is dropped, even if
                                    // WorkDescription declares a public field with that name.
                                    setField(workDescription, toApply.getKey(), toApply.getValue());
                                    break;
                            }
                        }
                    }
                    break;
                case "images":
                    workLog.imagesRevision++;
                    if (workLog != null) {
                        if (workLog.images == null) {
                            workLog.images = new LinkedHashMap<>();
                        }
                        // Each incoming ImageAnnotated is stored as given and replaces any image
                        // under the same key, while other images stay.
                        Map<String, ImageAnnotated> images = ((Map<String, ImageAnnotated>) entry.getValue());
                        for (Map.Entry<String, ImageAnnotated> imageEntry : images.entrySet()) {
                            workLog.images.put(imageEntry.getKey(), imageEntry.getValue());
                        }
                    }
                    break;
                case "signatures":
                    workLog.signaturesRevision++;
                    if (workLog.signatures == null) {
                        workLog.signatures = new LinkedHashMap<>();
                    }
                    Map<String, Map<String, Object>> signatures = ((Map<String, Map<String, Object>>) entry.getValue());
                    for (Map.Entry<String, Map<String, Object>> signatureEntry : signatures.entrySet()) {
                        // Signatures follow the same create-or-update pattern as work rows, and
                        // only the six listed fields are copied.
                        WorkLog.Signature signature = workLog.signatures.get(signatureEntry.getKey());
                        if (signature == null) {
                            signature = new WorkLog.Signature();
                            workLog.signatures.put(signatureEntry.getKey(), signature);
                        }
                        for (Map.Entry<String, Object> toApply : signatureEntry.getValue().entrySet()) {
                            switch (toApply.getKey()) {
                                case "uuid":
                                case "signature_file_sha1":
                                case "signed_before_completed":
                                case "signed_by_operator":
                                case "signed_revision":
                                case "user_id":
                                    setField(signature, toApply.getKey(), toApply.getValue());
                                    break;
                            }
                        }
                    }
                    break;
                case "videos":
                    // Videos are merged the same way, keyed by their map key, and only uuid, sha1,
                    // extension and name are copied.
                    if (workLog.videos == null) {
                        workLog.videos = new LinkedHashMap<>();
                    }
                    Map<String, Map<String, Object>> videos = ((Map<String, Map<String, Object>>) entry.getValue());
                    for (Map.Entry<String, Map<String, Object>> videoEntry : videos.entrySet()) {
                        Video video = workLog.videos.get(videoEntry.getKey());
                        if (video == null) {
                            video = new Video();
                            workLog.videos.put(videoEntry.getKey(), video);
                        }
                        for (Map.Entry<String, Object> toApply : videoEntry.getValue().entrySet()) {
                            switch (toApply.getKey()) {
                                case "uuid":
                                case "sha1":
                                case "extension":
                                case "name":
                                    setField(video, toApply.getKey(), toApply.getValue());
                                    break;
                            }
                        }
                    }
                    break;
                case "work_types":
                    workLog.workTypesRevision++;
                    // Work type flags are copied as given, overwriting flags that share a key and
                    // keeping the rest.
                    Map<String, Boolean> workTypes = (Map<String, Boolean>) entry.getValue();
                    if (workLog.work_types == null) {
                        workLog.work_types = new LinkedHashMap<>();
                    }
                    for (Map.Entry<String, Boolean> workTypeEntry : workTypes.entrySet()) {
                        workLog.work_types.put(workTypeEntry.getKey(), workTypeEntry.getValue());
                    }
                    break;
                case "additional_operator_count":
                    // The operator count is grouped with work rows for change tracking, so it
                    // bumps workRowsRevision rather than a counter of its own.
                    workLog.workRowsRevision++;
                    setField(workLog, entry.getKey(), entry.getValue());
                    break;
            }
        }
        // Unlike the lightweight variant, this always reports success, whatever keys were present
        // or applied.
        return true;
    }

    /**
     * Sets the public field called name on object to value through reflection and reports whether
     * it did. getFields lists only public fields, inherited ones included, so a private or absent
     * field returns false, as does a null object. Field.set unboxes values for primitive fields. A
     * value whose type does not fit throws IllegalArgumentException, which propagates uncaught;
     * only IllegalAccessException is logged and turned into false.
     */
    public boolean setField(Object object, String name, Object value) {
        boolean retval = false;
        if (object != null) {
            for (Field field : object.getClass().getFields()) {
                if (field.getName().equals(name)) {
                    try {
                        field.set(object, value);
                        retval = true;
                    } catch (IllegalAccessException e) {
                        Log.e("Mutation", "Failed to set field", e);
                    }
                    // The search stops at the first field with a matching name, so at most one
                    // field is set.
                    break;
                }
            }
        }
        return retval;
    }

    /**
     * The driving-list id serves as the id of the target work log.
     */
    public String getWorkLogUuid() {
        return drivingListUuid;
    }

}
