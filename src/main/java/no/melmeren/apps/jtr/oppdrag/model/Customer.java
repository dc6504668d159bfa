/*
 * Holds a customer's name, default contact details and contacts, which start empty, not null.
 */
package no.melmeren.apps.jtr.oppdrag.model;

import java.util.ArrayList;
import java.util.List;

public class Customer {
    public String name;
    public String default_contact_name;
    public String default_contact_email;
    public List<Contact> contacts = new ArrayList<>();
}
