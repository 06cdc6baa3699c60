package core.mail.app;

/** The app's string resources under the names the code calls. */
public final class Strings {
    public static final int videos = R.string.videos;
    public static final int legal = R.string.legal;
    public static final int error = R.string.error;

    private Strings() {
    }
}
