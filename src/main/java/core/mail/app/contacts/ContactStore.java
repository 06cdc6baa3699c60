/*
 * Keeps one static, shared list of the phone's contacts that have an e-mail address. load fills it
 * by querying the contacts provider, and getContacts hands out copies of it. Until load has run,
 * the list is empty.
 */
package core.mail.app.contacts;

import android.database.Cursor;
import android.provider.ContactsContract;

import core.mail.app.MailApplication;
import core.mail.app.log.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone's contacts that have an e-mail address, for the composer's suggestions.
 */
public final class ContactStore {
    private static final String TAG = ContactStore.class.getName();
    /**
     * Shared by every caller and changed only by load.
     */
    private static final List<ContactToken> contacts = new ArrayList<>();

    private ContactStore() {
    }

    /** Reads the contacts again; without contacts or the permission to read them the list is empty. */
    public static void load() {
        // The list is cleared first, so a failed query leaves it empty rather than holding stale
        // contacts.
        contacts.clear();
        String[] columns = {ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
                ContactsContract.CommonDataKinds.Email.ADDRESS};
        // A null cursor is allowed here: try-with-resources skips closing a null resource, and the
        // loop condition stops at once.
        try (Cursor c = MailApplication.getContext().getContentResolver().query(
                ContactsContract.CommonDataKinds.Email.CONTENT_URI, columns, null, null, null)) {
            while (c != null && c.moveToNext()) {
                String email = c.getString(1);
                String name = c.getString(0);
                // The indexes follow the order of columns: 0 is the display name and 1 is the
                // address; a contact with no name uses its address as the name.
                contacts.add(new ContactToken(name == null ? email : name, email));
            }
        } catch (SecurityException e) {
            AppLog.warn(TAG, "no contacts permission");
        }
    }

    public static List<ContactToken> getContacts() {
        // A copy is returned, so callers can change their list without touching the shared one.
        return new ArrayList<>(contacts);
    }
}
