/*
 * Plain department record: numeric id, short code and name.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class Department {
    public int id;
    public String code;
    public String name;
}
