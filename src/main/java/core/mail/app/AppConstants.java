package core.mail.app;

/**
 * The app's switches and the values its parts share.
 */
public final class AppConstants {
    /** Replies and forwards can be written in the app's own composer. */
    public static final boolean simpleComposerAvailable = true;

    private AppConstants() {
    }
}
