/*
 * Checks that a stored icon id still names a drawable of this app, and falls back to the launcher
 * icon otherwise.
 */
package core.mail.app;

/**
 * Small notification icons, chosen by their stored resource id.
 */
public final class NotificationIcons {

    private NotificationIcons() {
    }

    /** That drawable of this app when it is one; else the app's icon. */
    public static int resolve(int icon) {
        try {
            // getResourceTypeName throws Resources.NotFoundException, a RuntimeException, for an
            // id this build lacks; an id of another type, such as a string, fails the check and
            // also falls back.
            if ("drawable".equals(MailApplication.getContext().getResources().getResourceTypeName(icon))) {
                return icon;
            }
        } catch (RuntimeException e) {
            // a stored id of an older build
        }
        return R.drawable.ic_launcher;
    }
}
