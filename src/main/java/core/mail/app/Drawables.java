package core.mail.app;

/** The app's drawable resources under the names the code calls. */
public final class Drawables {
    public static final int close_x = R.drawable.close_x;
    public static final int dark_bg = R.drawable.dark_bg;
    public static final int ic_contact = R.drawable.ic_contact;

    private Drawables() {
    }
}
