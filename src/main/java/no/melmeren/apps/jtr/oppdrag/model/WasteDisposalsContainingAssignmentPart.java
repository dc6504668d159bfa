package no.melmeren.apps.jtr.oppdrag.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the parts that record waste disposals (pumping, tank report, waste disposal). It also
 * holds the tank position, the Norkart facility picked on the map and the checklist values.
 */
public abstract class WasteDisposalsContainingAssignmentPart extends AssignmentPart {

    /**
     * The stored value of one checklist field, with a copy of the field's definition.
     */
    public static class Field {
        public String key;
        public String label;
        public String type;
        public boolean required;
        public String[] values;
        public String value = "";

        public Field(ChecklistField checklistField) {
            this.key = checklistField.key;
            this.label = checklistField.label;
            this.type = checklistField.type;
            this.required = checklistField.required;
            this.values = checklistField.values;
        }
    }

    /**
     * A connection point the operator found on site but that Norkart's map lacks. type is
     * "fat_separator", "oil_separator" or null.
     */
    public static class NorkartMissingTankReport {
        public String id;
        public String lat;
        public String lon;
        public String address;
        public String type;
        public String description;

        public NorkartMissingTankReport(String id, String lat, String lon, String address, String type, String description) {
            this.id = id;
            this.lat = lat;
            this.lon = lon;
            this.address = address;
            this.type = type;
            this.description = description;
        }
    }

    public Map<String, WasteDisposal> waste_disposals = new LinkedHashMap<>();

    public Integer checklist_id = null;
    public String checklist_description = "";
    /**
     * LinkedHashMap keeps the checklist's field order.
     */
    public Map<String, Field> checklist_fields = new LinkedHashMap<>();
    public Map<String, NorkartMissingTankReport> norkart_missing_tank_reports = new LinkedHashMap<>();

    /**
     * Decimal degrees as strings, e.g. "59.91".
     */
    public String tank_lat;
    public String tank_lon;
    public String norkart_lat;
    public String norkart_lon;
    public Integer norkart_facility_id;
    public String norkart_facility_name;
    public String norkart_fdv_area;
    public String norkart_fdv_subarea;
    public String norkart_local_id;
    public String norkart_type;
    public String norkart_owner;
    public String norkart_usage;

    public transient int wasteDisposalsRevision = 1;
    public transient int checklistFieldsRevision = 1;
    public transient int norkartMissingTankReportsRevision = 1;

    /**
     * Resolves a checklist field key to its value, and any other name to the public field of this
     * part with that name (e.g. "tank_type" or "manhole_type"), as text.
     */
    public ChecklistField.VariableResolver getVariableResolver() {
        return name -> {
            if (checklist_fields != null && checklist_fields.containsKey(name)) {
                Field field = checklist_fields.get(name);
                return field != null ? field.value : null;
            }
            try {
                Object value = getClass().getField(name).get(this);
                return value != null ? value.toString() : null;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                return null;
            }
        };
    }

    /**
     * True when the part's checklist is found in checklists and every required field visible for
     * this part has a non-empty value. Without the checklist definition the required flags copied
     * into checklist_fields are used.
     */
    protected boolean isChecklistFilledIn(List<Checklist> checklists) {
        if (checklist_id == null)
            return true;
        Checklist checklist = null;
        if (checklists != null) {
            for (Checklist candidate : checklists) {
                if (candidate.id == checklist_id) {
                    checklist = candidate;
                    break;
                }
            }
        }
        ChecklistField.VariableResolver resolver = getVariableResolver();
        if (checklist != null) {
            for (ChecklistField checklistField : checklist.fields) {
                if (checklistField.required && checklistField.isVisible(resolver) && !hasValue(checklist_fields.get(checklistField.key)))
                    return false;
            }
        } else {
            for (Field field : checklist_fields.values()) {
                if (field.required && !hasValue(field))
                    return false;
            }
        }
        return true;
    }

    private static boolean hasValue(Field field) {
        return field != null && field.value != null && field.value.trim().length() > 0;
    }
}
