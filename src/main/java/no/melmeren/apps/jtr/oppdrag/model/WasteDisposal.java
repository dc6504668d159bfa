package no.melmeren.apps.jtr.oppdrag.model;

/**
 * One delivery of waste to a disposal location. The ids are those of the chosen WasteType and
 * DisposalLocation, or 0 when the name was typed freely.
 */
public class WasteDisposal {
    public String uuid;
    /**
     * Tonnes, as typed.
     */
    public String amount;
    public String comment;
    public String waste_type_name;
    public String disposal_location_name;
    /**
     * A WasteType id is a string, while free text gives Integer 0, so both must fit.
     */
    public Object waste_type_id;
    public int disposal_location_id;
}
