/*
 * Holds one composer recipient as a name and an address and formats it for display; it is
 * Serializable so a token can be stored in a serialized form.
 */
package core.mail.app.contacts;

import java.io.Serializable;

/**
 * A recipient in the composer: a name and an e-mail address.
 */
public class ContactToken implements Serializable {
    private final String name;
    private final String email;

    public ContactToken(String name, String email) {
        this.name = name;
        this.email = email;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        // Name N with address A gives "N <A>"; when the name equals the address, as when
        // ContactStore found no name, only the address shows.
        return name.equals(email) ? email : name + " <" + email + ">";
    }
}
