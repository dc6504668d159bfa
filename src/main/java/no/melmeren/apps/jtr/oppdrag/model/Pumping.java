package no.melmeren.apps.jtr.oppdrag.model;

import java.util.List;

/**
 * A sludge pumping part.
 */
public class Pumping extends WasteDisposalsContainingAssignmentPart {

    public enum ManholeType {
        fatSeparator,
        oilSeparator,
        sludgeSeparator,
        miniTreatmentFacility,
        other
    }

    public ManholeType manhole_type = null;
    public String remark = "";
    /**
     * Kept as typed, since the edit field writes its text back here.
     */
    public String volume = "";
    /**
     * "m3" or "tonn".
     */
    public String volume_unit = "m3";
    public String gnr = "";
    public String bnr = "";
    public String SID = "";
    public boolean deviation = false;

    public Pumping() {
        this.type = Type.pumping;
    }

    /**
     * A pumping part is complete when its checklist, if it has one, is filled in.
     */
    public boolean isCompleted(List<Checklist> checklists) {
        return isChecklistFilledIn(checklists);
    }
}
