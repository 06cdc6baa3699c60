package core.mail.app;

import java.util.UUID;

/**
 * The app's switches and the values its parts share.
 */
public final class AppConstants {
    /** Replies and forwards can be written in the app's own composer. */
    public static final boolean simpleComposerAvailable = true;

    public static final String APP_NAME = "Mail Notifier";

    /** The app's watch app on the Pebble. */
    public static final UUID PEBBLE_APP_UUID = UUID.fromString("5b0a4e83-3c1d-4f6e-9a2b-7d8c1e0f4a96");

    private AppConstants() {
    }
}
