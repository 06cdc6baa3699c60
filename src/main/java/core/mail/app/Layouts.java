/*
 * Mirrors the R.layout ids this package's code inflates as int constants named like the resources.
 * Each field reads R directly, so a layout renamed or removed under res breaks the build here
 * instead of at inflate time.
 */
package core.mail.app;

/** The app's layout resources under the names the code calls. */
public final class Layouts {
    public static final int activity_web = R.layout.activity_web;
    public static final int activity_video = R.layout.activity_video;
    public static final int activity_fragment = R.layout.activity_fragment;
    public static final int list = R.layout.list;
    public static final int row_text = R.layout.row_text;
    public static final int row_alert = R.layout.row_alert;
    public static final int row_text_secondary = R.layout.row_text_secondary;
    public static final int row_text2 = R.layout.row_text2;
    public static final int row_history = R.layout.row_history;
    public static final int row_profile = R.layout.row_profile;
    public static final int row_radio_text_preview = R.layout.row_radio_text_preview;
    public static final int row_icon_text = R.layout.row_icon_text;
    /**
     * PebbleActions.Rows.createSpacer inflates this with a throwaway parent so the spacer keeps
     * its height.
     */
    public static final int row_spacer = R.layout.row_spacer;
    /**
     * Rows.createFooter needs a text view Ids.txt in this layout.
     */
    public static final int row_footer = R.layout.row_footer;
    /**
     * Rows.createHeader needs a text view Ids.txt in this layout.
     */
    public static final int row_header = R.layout.row_header;
    /**
     * Rows.createRow fills Ids.txt and Ids.txt_preview here, and Ids.txt_hint when the layout has
     * it.
     */
    public static final int row_value = R.layout.row_value;
    /**
     * Rows.createCheckRow needs Ids.txt here; Ids.txt_hint is optional.
     */
    public static final int row_check = R.layout.row_check;
    /**
     * Rows.colorRow always passes hint 0, so a hint view in this layout is always hidden.
     */
    public static final int row_color = R.layout.row_color;
    /**
     * Rows.bottomRow inflates this with nothing set on it.
     */
    public static final int row_bottom = R.layout.row_bottom;
    public static final int row_text_layout = R.layout.row_text_layout;
    public static final int activity_battery_edit = R.layout.activity_battery_edit;
    public static final int activity_editor = R.layout.activity_editor;
    public static final int fragment_alert_order = R.layout.fragment_alert_order;
    public static final int row_alert_order = R.layout.row_alert_order;
    public static final int fragment_email_viewer = R.layout.fragment_email_viewer;
    public static final int fragment_email_compose = R.layout.fragment_email_compose;
    public static final int person_layout = R.layout.person_layout;
    public static final int contact_token = R.layout.contact_token;
    public static final int dialog_reply = R.layout.dialog_reply;
    public static final int activity_popup = R.layout.activity_popup;
    public static final int row_text_icon = R.layout.row_text_icon;
    public static final int row_text_checked = R.layout.row_text_checked;
    public static final int activity_account_edit = R.layout.activity_account_edit;
    public static final int activity_ap = R.layout.activity_ap;
    public static final int dialog_transparency = R.layout.dialog_transparency;
    public static final int row_sound_layout = R.layout.row_sound_layout;
    public static final int activity_record_vibration = R.layout.activity_record_vibration;
    public static final int activity_frame = R.layout.activity_frame;
    public static final int fragment_transfer = R.layout.fragment_transfer;

    private Layouts() {
    }
}
