package no.melmeren.apps.jtr.oppdrag.model;

/**
 * A contact person of a Customer. Id 0 is the customer's default contact, added on the device.
 */
public class Contact {
    public int id;
    public String name;
    public String email;

    public Contact(int id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }
}
