/*
 * Mirrors the R.menu ids this package's code inflates as int constants named like the resources.
 * Each field reads R directly, so a menu renamed or removed under res breaks the build here.
 */
package core.mail.app;

/** The app's menu resources under the names the code calls. */
public final class Menus {
    public static final int context_history = R.menu.context_history;
    public static final int fragment_battery = R.menu.fragment_battery;
    public static final int fragment_canned = R.menu.fragment_canned;
    public static final int fragment_alert_order = R.menu.fragment_alert_order;
    public static final int fragment_email_viewer = R.menu.fragment_email_viewer;
    public static final int fragment_email_compose = R.menu.fragment_email_compose;
    public static final int fragment_account = R.menu.fragment_account;
    public static final int fragment_popup_editor = R.menu.fragment_popup_editor;
    public static final int context_choose_vibration = R.menu.context_choose_vibration;

    private Menus() {
    }
}
