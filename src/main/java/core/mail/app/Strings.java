package core.mail.app;

/** The app's string resources under the names the code calls. */
public final class Strings {
    public static final int videos = R.string.videos;
    public static final int legal = R.string.legal;
    public static final int error = R.string.error;
    public static final int battery_alerts = R.string.battery_alerts;
    public static final int battery_alert = R.string.battery_alert;
    public static final int battery_footer = R.string.battery_footer;
    public static final int battery_alert_empty = R.string.battery_alert_empty;
    public static final int battery_level_needed = R.string.battery_level_needed;
    public static final int deleted = R.string.deleted;
    public static final int saved = R.string.saved;
    public static final int preset_replies = R.string.preset_replies;
    public static final int preset_reply = R.string.preset_reply;
    public static final int canned_delete = R.string.canned_delete;
    public static final int preset_replies_empty = R.string.preset_replies_empty;
    public static final int history = R.string.history;
    public static final int history_hint = R.string.history_hint;
    public static final int reorder_alerts = R.string.reorder_alerts;
    public static final int simple_email_viewer = R.string.simple_email_viewer;
    public static final int simple_email_composer = R.string.simple_email_composer;
    public static final int sent = R.string.sent;
    public static final int failed = R.string.failed;
    public static final int recipient = R.string.recipient;

    private Strings() {
    }
}
