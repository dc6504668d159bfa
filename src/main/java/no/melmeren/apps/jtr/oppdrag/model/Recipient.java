/*
 * Describes an email recipient with a display name and a mandatory flag. equals compares all three
 * fields and handles null strings.
 */
package no.melmeren.apps.jtr.oppdrag.model;

public class Recipient {
    public String email;
    public String name;
    public boolean mandatory;

    public Recipient(String email, String name, boolean mandatory) {
        this.email = email;
        this.name = name;
        this.mandatory = mandatory;
    }

    /**
     * Two recipients with null emails, equal names and the same mandatory flag count as equal. A
     * null argument returns false through the instanceof check.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Recipient))
            return false;
        Recipient otherRecipient = (Recipient) other;
        return otherRecipient.mandatory == this.mandatory && (
                otherRecipient.email == null ? this.email == null :
                        otherRecipient.email.equals(this.email)
        ) && (
                otherRecipient.name == null ? this.name == null :
                        otherRecipient.name.equals(this.name)
        );
    }
}
