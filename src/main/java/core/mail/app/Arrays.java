package core.mail.app;

/** The app's array resources under the names the code calls. */
public final class Arrays {
    public static final int videos = R.array.videos;
    public static final int legal = R.array.legal;

    private Arrays() {
    }
}
