/*
 * Records a partial update to one work log, identified by UUID, as a map from field names to
 * values, and applies it to either a lightweight work log summary or a full work log. Top-level
 * keys name plain fields or whole sections; section values are nested maps keyed by entry id,
 * whose inner maps carry field values. Entries that do not exist yet are created on demand and
 * then filled field by field through reflection in setField. Keys outside each whitelist are
 * ignored. Applying to the full work log also bumps the revision counters of the sections it
 * touches.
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

public class UpdateWorkLogValuesMutation extends Mutation implements Mutation.LightweightWorkLogApplicable, Mutation.WorkLogApplicable {

    /**
     * Identifies the work log this mutation targets; getWorkLogUuid returns it unchanged.
     */
    public String workLogUuid;

    /**
     * Top-level keys are work log field or section names; section values must be nested maps, and
     * the casts in applyToWorkLog throw ClassCastException if they are not.
     */
    public Map<String, Object> values;

    public UpdateWorkLogValuesMutation(String workLogUuid, Map<String, Object> values) {

        this.workLogUuid = workLogUuid;
        this.values = values;
    }

    /**
     * Builds the nested map from a dotted path, innermost first. For example, key
     * "work_rows.r1.note" with value "x" splits into [work_rows, r1, note], giving {note: x}, then
     * {r1: {note: x}}, then {work_rows: {r1: {note: x}}}. A key without dots gives a single-level
     * map.
     */
    public UpdateWorkLogValuesMutation(String workLogUuid, String key, Object value) {

        this.workLogUuid = workLogUuid;

        String [] keys = key.split("\\.");

        Map<String, Object> map = new HashMap<>();
        map = new HashMap<>();
        map.put(keys [keys.length - 1], value);

        // Wraps outward starting from the second-to-last segment, because the last segment already
        // holds the value.
        for (int i = keys.length - 2; i >= 0; i--) {
            Map<String, Object> outer = new HashMap<>();
            outer.put(keys [i], map);
            map = outer;
        }

        values = map;
    }

    /**
     * Copies only the five fields a lightweight work log carries; section updates and other keys
     * are skipped. Returns true when at least one field was actually set.
     */
    @Override
    public boolean applyToLightweightWorkLog(LightweightWorkLog workLog) {

        boolean applied = false;

        for (Map.Entry<String, Object> entry : values.entrySet()) {

            switch (entry.getKey()) {
                case "status":
                case "date":
                case "has_seen_info":
                case "address1":
                case "address2":
                    // The |= keeps the result true once any earlier key succeeded, even if a later
                    // one finds no matching field.
                    applied |= setField(workLog, entry.getKey(), entry.getValue());
                    break;
            }
        }

        return applied;
    }

    /**
     * Applies every recognised key to the full work log and always returns true; failures surface
     * only as exceptions from casts or field assignment.
     */
    @Override
    public boolean applyToWorkLog(WorkLog workLog) {
        // Incremented before any key is examined, so even an empty values map produces a new
        // revision.
        workLog.revision++;

        for (Map.Entry<String, Object> entry : values.entrySet()) {

            switch (entry.getKey()) {

                case "status":
                case "date":
                case "customer_no_report":
                case "has_seen_info":
                case "note":
                case "address1":
                case "address2":
                case "po_number":
                case "fixed_price":
                case "additional_operator_count":
                    // The result is ignored, so a name with no matching public field is silently
                    // skipped.
                    setField(workLog, entry.getKey(), entry.getValue());
                    // The operator count also invalidates the work rows, so their revision moves
                    // as well.
                    if (entry.getKey().equals("additional_operator_count")) {
                        workLog.workRowsRevision++;
                    }
                    break;

                // Merges flags into the existing map: keys present in the update are overwritten,
                // and keys absent from it are kept.
                case "work_types": {

                    workLog.workTypesRevision++;
                    Map<String, Boolean> work_types = (Map<String, Boolean>) entry.getValue();
                    if (workLog.work_types == null) {
                        workLog.work_types = new LinkedHashMap<String, Boolean>();
                    }

                    for (Map.Entry<String, Boolean> toApply : work_types.entrySet()) {
                        workLog.work_types.put(toApply.getKey(), toApply.getValue());
                    }
                    break;
                }

                // Waste type changes bump both the waste type revision and the work rows revision,
                // since rows refer to waste amounts.
                case "waste_types":

                    workLog.wasteTypesRevision++;
                    workLog.workRowsRevision++;

                    Map<String, Object> waste_types = (Map<String, Object>) entry.getValue();
                    if (workLog.waste_types == null) {
                        workLog.waste_types = new LinkedHashMap<>();
                    }

                    for (Map.Entry<String, Object> wasteTypeEntry : waste_types.entrySet()) {

                        // Reuses the existing description for this key, or inserts a new one so
                        // that later partial updates find it.
                        WorkLog.WasteTypeDesc wasteTypeDesc = workLog.waste_types.get(wasteTypeEntry.getKey());
                        if (wasteTypeDesc == null) {
                            wasteTypeDesc = new WorkLog.WasteTypeDesc();
                            workLog.waste_types.put(wasteTypeEntry.getKey(), wasteTypeDesc);
                        }

                        for (Map.Entry<String, Object> toApply : ((Map<String, Object>) wasteTypeEntry.getValue()).entrySet()) {

                            switch (toApply.getKey()) {

                                case "name":
                                case "id": {

                                    setField(wasteTypeDesc, toApply.getKey(), toApply.getValue());
                                    break;
                                }
                            }
                        }
                    }

                    break;

                // Replaces the department object as a whole; no revision counter is changed for
                // this key.
                case "department":
                    workLog.department = (Department) entry.getValue();
                    break;

                // Images are merged by key, and each given entry replaces any existing image under
                // that key as a whole rather than field by field.
                case "images":

                    workLog.imagesRevision++;

                    Map<String, ImageAnnotated> images = (Map<String, ImageAnnotated>) entry.getValue();
                    if (workLog != null) {
                        if (workLog.images == null) {
                            workLog.images = new LinkedHashMap<>();
                        }

                        for (Map.Entry<String, ImageAnnotated> toApply : images.entrySet()) {
                            workLog.images.put(toApply.getKey(), toApply.getValue());
                        }
                    }
                    break;


                // Videos follow the same create-then-fill pattern as the other sections; no
                // revision counter is incremented for this section.
                case "videos": {
                    if (workLog.videos == null) {
                        workLog.videos = new LinkedHashMap<>();
                    }

                    for (Map.Entry<String, Object> videoEntry : ((Map<String, Object>) entry.getValue()).entrySet()) {

                        Video video = workLog.videos.get(videoEntry.getKey());
                        if (video == null) {
                            video = new Video();
                            workLog.videos.put(videoEntry.getKey(), video);
                        }

                        // Only the four listed video fields are copied; any other key in the inner
                        // map is ignored.
                        for (Map.Entry<String, Object> toApply : ((Map<String, Object>) videoEntry.getValue()).entrySet()) {

                            switch (toApply.getKey()) {

                                case "uuid":
                                case "sha1":
                                case "name":
                                case "extension": {
                                    setField(video, toApply.getKey(), toApply.getValue());
                                    break;
                                }
                            }
                        }
                    }
                    break;
                }

                // Each signature is looked up by key and only the whitelisted fields in its inner
                // map are written, so fields not mentioned keep their values.
                case "signatures": {

                    workLog.signaturesRevision++;

                    if (workLog.signatures == null) {
                        workLog.signatures = new LinkedHashMap<>();
                    }

                    // The value is iterated through a raw Map so each entry's value can be treated
                    // as the inner field map.
                    for (Map.Entry<String, ? extends Object> signatureEntry : ((Set<Map.Entry<String, Map<String, Object>>>) ((Map) entry.getValue()).entrySet())) {

                        WorkLog.Signature signature = workLog.signatures.get(signatureEntry.getKey());
                        if (signature == null) {

                            signature = new WorkLog.Signature();
                            workLog.signatures.put(signatureEntry.getKey(), signature);
                        }

                        for (Map.Entry<String, Object> toApply : ((Map<String, Object>) signatureEntry.getValue()).entrySet()) {

                            switch (toApply.getKey()) {

                                case "uuid":
                                case "user_id":
                                case "signature_file_sha1":
                                case "signed_revision":
                                case "signed_by_operator":
                                case "signed_before_completed": {

                                    setField(signature, toApply.getKey(), toApply.getValue());
                                    break;
                                }
                            }
                        }
                    }

                    break;
                }

                // Each row is created if missing, then its listed hour, date, note and product
                // fields are set; waste amounts are merged separately below.
                case "work_rows": {
                    workLog.workRowsRevision++;
                    if (workLog.work_rows == null) {
                        workLog.work_rows = new LinkedHashMap<>();
                    }

                    for (Map.Entry<String, ? extends Object> workRowEntry : ((Set<Map.Entry<String, Map<String, Object>>>) ((Map) entry.getValue()).entrySet())) {

                        WorkLog.WorkRow row = workLog.work_rows.get(workRowEntry.getKey());
                        if (row == null) {
                            row = new WorkLog.WorkRow();
                            workLog.work_rows.put(workRowEntry.getKey(), row);
                        }

                        for (Map.Entry<String, Object> toApply : ((Map<String, Object>) workRowEntry.getValue()).entrySet()) {

                            switch (toApply.getKey()) {

                                case "date":
                                case "note":
                                case "product_no":
                                case "hours_1":
                                case "hours_2":
                                case "hours_3":
                                case "hours_4":
                                case "hours_5":
                                case "hours_1_100pct":
                                case "hours_1_50pct":
                                case "hours_2_100pct":
                                case "hours_2_50pct":
                                case "hours_3_100pct":
                                case "hours_3_50pct":
                                case "hours_4_100pct":
                                case "hours_4_50pct":
                                case "hours_5_100pct":
                                case "hours_5_50pct": {

                                    setField(row, toApply.getKey(), toApply.getValue());
                                    break;
                                }

                                // Amounts are merged per waste type key; each value is cast to
                                // String, so a non-String value throws ClassCastException.
                                case "waste_amounts": {

                                    Map<String, Object> amounts = (Map<String, Object>) toApply.getValue();
                                    if (row.waste_amounts == null) {
                                        row.waste_amounts = new LinkedHashMap<>();
                                    }

                                    for (Map.Entry<String, Object> amountEntry : amounts.entrySet()) {

                                        row.waste_amounts.put(amountEntry.getKey(), (String) amountEntry.getValue());
                                    }

                                    break;
                                }
                            }
                        }
                    }

                    break;
                }

                // Descriptions are merged per key with the same lookup-or-create pattern, limited
                // to the listed fields.
                case "work_descriptions": {

                    workLog.workDescriptionsRevision++;
                    if (workLog.work_descriptions == null) {
                        workLog.work_descriptions = new LinkedHashMap<>();
                    }

                    for (Map.Entry<String, ? extends Object> descriptionEntry : ((Set<Map.Entry<String, Map<String, Object>>>) ((Map) entry.getValue()).entrySet())) {

                        WorkLog.WorkDescription description = workLog.work_descriptions.get(descriptionEntry.getKey());
                        if (description == null) {
                            description = new WorkLog.WorkDescription();
                            workLog.work_descriptions.put(descriptionEntry.getKey(), description);
                        }

                        for (Map.Entry<String, Object> toApply : ((Map<String, Object>) descriptionEntry.getValue()).entrySet()) {

                            switch (toApply.getKey()) {

                                case "from":
                                case "to":
                                case "type":
                                case "note":
                                case "extra":
                                case "length":
                                case "dimension":
                                case "material":
                                case "deviation": {

                                    setField(description, toApply.getKey(), toApply.getValue());
                                    break;
                                }
                            }
                        }
                    }

                    break;
                }

                // Order lines are merged per key, creating a new OrderLine when the key is unknown
                // and then setting only the listed fields.
                case "order_lines": {

                    workLog.orderLinesRevision++;
                    if (workLog.order_lines == null) {
                        workLog.order_lines = new LinkedHashMap<>();
                    }

                    for (Map.Entry<String, ? extends Object> orderLineEntry : ((Set<Map.Entry<String, Map<String, Object>>>) ((Map) entry.getValue()).entrySet())) {

                        WorkLog.OrderLine orderLine = workLog.order_lines.get(orderLineEntry.getKey());
                        if (orderLine == null) {
                            orderLine = new WorkLog.OrderLine();
                            workLog.order_lines.put(orderLineEntry.getKey(), orderLine);
                        }

                        for (Map.Entry<String, Object> toApply : ((Map<String, Object>) orderLineEntry.getValue()).entrySet()) {

                            switch (toApply.getKey()) {

                                case "uuid":
                                case "product":
                                case "unit":
                                case "name":
                                case "amount":
                                case "price":
                                case "total": {

                                    setField(orderLine, toApply.getKey(), toApply.getValue());
                                    break;
                                }
                            }
                        }
                    }

                    break;
                }
            }
        }
        // Reached for any input that did not throw, including maps with no recognised keys.
        return true;
    }

    /**
     * Finds a public field, including inherited ones, whose name equals fieldName and assigns the
     * value. Returns false for a null target, when no field matches, or when access is denied
     * (which is logged). A value of an incompatible type makes Field.set throw
     * IllegalArgumentException, which is not caught here.
     */
    public boolean setField(Object target, String fieldName, Object value) {

        if (target != null) {
            for (Field f : target.getClass().getFields()) {
                if (f.getName().equals(fieldName)) {
                    try {
                        f.set(target, value);
                        return true;
                    } catch (IllegalAccessException exception) {
                        Log.e("Mutation", "Failed to set field", exception);
                        return false;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public String getWorkLogUuid() {
        return workLogUuid;
    }
}
