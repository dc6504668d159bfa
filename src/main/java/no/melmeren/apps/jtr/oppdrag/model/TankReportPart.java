package no.melmeren.apps.jtr.oppdrag.model;

import java.util.List;

/**
 * The condition report of one tank (fat or oil separator). The tank, agreement and Norkart fields
 * are copied from the TankAgreement when the draft is made.
 */
public class TankReportPart extends WasteDisposalsContainingAssignmentPart {

    /**
     * "fat_separator", "oil_separator", "other" or null.
     */
    public String tank_type = null;
    public String tank_code = "";
    public String remark = "";
    public String volume = "";
    public String volume_unit = "m3";
    public String temperature = "";
    public String measure_time = "";
    public String fat_layer = "";
    public boolean deviation = false;

    // Spinner values of the condition report, "" while not chosen
    public String entry_ok = "";
    public String exit_ok = "";
    public String separators_ok = "";
    public String sensor_cleaned = "";
    public String filter_cleaned = "";
    public String water_level_at_arrival = "";
    public String fat_level_at_arrival = "";
    public String alarm_ok = "";
    public String testing_access = "";
    public String sample_acquired = "";
    public String fat_out = "";
    public String cleaned = "";

    public Integer tank_id;
    public String tank_phone;
    public String tank_volume;
    public Integer agreement_id;
    public Integer agreement_customer_id;
    public String agreement_name;
    public String agreement_description;
    public String agreement_phone;
    public String agreement_active_from;
    public String agreement_active_to;
    public String address1;
    public String address2;

    public TankReportPart() {
        this.type = Type.tank_report;
    }

    /**
     * With a checklist, every required visible checklist field must have a value. Without one the
     * older fixed report is used, and every one of its choices must be made.
     */
    public boolean isCompleted(List<Checklist> checklists) {
        if (checklist_id != null)
            return isChecklistFilledIn(checklists);
        for (String value : new String[]{entry_ok, exit_ok, separators_ok, sensor_cleaned, filter_cleaned,
                water_level_at_arrival, fat_level_at_arrival, alarm_ok, testing_access, sample_acquired, fat_out, cleaned}) {
            if (value == null || value.length() == 0)
                return false;
        }
        return true;
    }
}
