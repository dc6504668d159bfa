package no.melmeren.apps.jtr.oppdrag.model;

/**
 * A checklist offered for pumping and tank report parts. assignment_types holds the type names it
 * applies to, and a tank report uses the checklist whose slug equals the tank type.
 */
public class Checklist {
    public int id;
    public String name;
    public String slug;
    public boolean requires_input;
    public String[] assignment_types;
    public ChecklistField[] fields = new ChecklistField[0];
}
