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
    public static final int select_account_type = R.string.select_account_type;
    public static final int disabled = R.string.disabled;
    public static final int cancel = R.string.cancel;
    public static final int title_pop_spam_not_supported = R.string.title_pop_spam_not_supported;
    public static final int message_pop_spam_not_supported = R.string.message_pop_spam_not_supported;
    public static final int account_delete = R.string.account_delete;
    public static final int no_accounts = R.string.no_accounts;
    public static final int accounts = R.string.accounts;
    public static final int type_exchange = R.string.type_exchange;
    public static final int type_google = R.string.type_google;
    public static final int type_yahoo = R.string.type_yahoo;
    public static final int type_aol = R.string.type_aol;
    public static final int type_icloud = R.string.type_icloud;
    public static final int type_hotmail = R.string.type_hotmail;
    public static final int type_gmx = R.string.type_gmx;
    public static final int type_other = R.string.type_other;
    public static final int type_outlook = R.string.type_outlook;
    public static final int type_zoho = R.string.type_zoho;
    public static final int imap = R.string.imap;
    public static final int pop3 = R.string.pop3;
    public static final int exchange_ews = R.string.exchange_ews;
    public static final int server_type = R.string.server_type;
    public static final int email_address = R.string.email_address;
    public static final int server = R.string.server;
    public static final int port = R.string.port;
    public static final int ssl = R.string.ssl;
    public static final int user_name = R.string.user_name;
    public static final int password = R.string.password;
    public static final int account = R.string.account;
    public static final int account_needed = R.string.account_needed;
    public static final int upgrade = R.string.upgrade;
    public static final int upgrade_title = R.string.upgrade_title;
    public static final int upgrade_text = R.string.upgrade_text;
    public static final int upgrade_accounts = R.string.upgrade_accounts;

    private Strings() {
    }
}
