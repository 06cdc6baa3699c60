/*
 * Exposes the app's plurals resource ids as constants under the names the rest of the code uses.
 */
package core.mail.app;

/** The app's plurals resources under the names the code calls. */
public final class Plurals {
    public static final int num_selected = R.plurals.num_selected;
    public static final int secs = R.plurals.secs;
    public static final int num_accounts = R.plurals.num_accounts;

    private Plurals() {
    }
}
