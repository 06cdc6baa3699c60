/*
 * Mirrors the R.drawable ids this package's code uses as int constants named like the resources,
 * so code refers to Drawables rather than R. Each field reads R directly, so a drawable renamed or
 * removed under res breaks the build here rather than failing at run time.
 */
package core.mail.app;

/** The app's drawable resources under the names the code calls. */
public final class Drawables {
    public static final int close_x = R.drawable.close_x;
    public static final int dark_bg = R.drawable.dark_bg;
    public static final int ic_contact = R.drawable.ic_contact;
    public static final int ic_account_exchange = R.drawable.ic_account_exchange;
    public static final int ic_account_google = R.drawable.ic_account_google;
    public static final int ic_account_yahoo = R.drawable.ic_account_yahoo;
    public static final int ic_account_aol = R.drawable.ic_account_aol;
    public static final int ic_account_icloud = R.drawable.ic_account_icloud;
    public static final int ic_account_hotmail = R.drawable.ic_account_hotmail;
    public static final int ic_account_gmx = R.drawable.ic_account_gmx;
    public static final int ic_account_other = R.drawable.ic_account_other;
    public static final int ic_account_outlook = R.drawable.ic_account_outlook;
    public static final int ic_account_zoho = R.drawable.ic_account_zoho;

    private Drawables() {
    }
}
