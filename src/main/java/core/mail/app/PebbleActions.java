/*
 * Gathers the app-wide actions: loading a stored mail account and decrypting its secrets, sending
 * mail over SMTP, and changing a notified message on the IMAP server. It also hands mail to other
 * apps and offers small service, licence and dialog helpers. Stored rows are read through the
 * AliasStore content URIs by _id, and the encrypted columns go through StringCrypto under the
 * class's one key. Every server action runs through onServerMessage, which finds the message by
 * its Message-ID, runs a small action and closes the folder and connection on every path. Rows
 * inflates settings-list rows with shared handling of label and hint.
 */
package core.mail.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import common.util.crypto.StringCrypto;
import com.pelvofen.mailapplib.androidnotification.NotificationUpdater;
import com.pelvofen.mailapplib.service.MailAppService;

import core.mail.app.accessory.AccessoryController;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.fragment.PopupEditorFragment;
import com.pelvofen.mailapplib.mail.MailHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.search.MessageIDTerm;

/**
 * The app's shared actions and the rows its settings lists are built from.
 */
public final class PebbleActions {
    private static final String TAG = PebbleActions.class.getName();

    /** The key of the stored columns that are encrypted. */
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";

    private PebbleActions() {
    }

    // -- mail actions --------------------------------------------------------------------------

    /** An account row, its secrets decrypted. */
    public static final class MailAccount {
        /**
         * 1 IMAP, 2 POP3, 3 Exchange, as open passes it on; 0 when the column is null.
         */
        public int serverType;
        public String server;
        public boolean ssl;
        public String smtpServer;
        /**
         * 25 when the column is null.
         */
        public int smtpPort;
        public String userName;
        public String emailAddress;
        public String password;
    }

    /** Changes one message found on the server; true when that worked. */
    private interface MessageAction {
        /**
         * Called with the folder open read-write; returning false reports a failure without
         * throwing.
         */
        boolean run(Folder folder, Message message) throws MessagingException;
    }

    private static ContentValues queryRow(Context context, Uri uri, String id) {
        // The id is bound as a selection argument rather than pasted into the SQL; the cursor
        // closes when the block ends, and a null cursor or no row gives null.
        try (Cursor c = context.getContentResolver().query(uri, null, "_id=?", new String[]{id}, null)) {
            if (c == null || !c.moveToFirst()) {
                return null;
            }
            ContentValues row = new ContentValues();
            // Copies every column of the first row; further matching rows are ignored.
            DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    private static String decrypt(Context context, String crypt) throws Exception {
        return StringCrypto.decrypt(context, KEY, crypt);
    }

    public static MailAccount loadAccount(Context context, String accountId) throws Exception {
        // A null id skips the query and yields null.
        ContentValues row = accountId == null ? null : queryRow(context, AliasStore.ACCOUNTS_URI, accountId);
        if (row == null) {
            return null;
        }
        MailAccount account = new MailAccount();
        // Missing columns fall back: serverType 0, ssl false unless the column is exactly 1,
        // smtpPort 25.
        account.serverType = row.getAsInteger("serverType") == null ? 0 : row.getAsInteger("serverType");
        account.server = row.getAsString("server");
        account.ssl = row.getAsInteger("ssl") != null && row.getAsInteger("ssl") == 1;
        account.smtpServer = row.getAsString("smtpServer");
        account.smtpPort = row.getAsInteger("smtpPort") == null ? 25 : row.getAsInteger("smtpPort");
        // Null or empty secret columns pass through unchanged, and an undecryptable one throws out
        // of loadAccount.
        account.userName = decrypt(context, row.getAsString("userName"));
        account.emailAddress = decrypt(context, row.getAsString("emailAddress"));
        account.password = decrypt(context, row.getAsString("password"));
        // With no stored address, the user name becomes the sender, e.g. a login that is itself an
        // address.
        if (TextUtils.isEmpty(account.emailAddress)) {
            account.emailAddress = account.userName;
        }
        return account;
    }

    /**
     * Each entry may hold several comma-separated addresses, which InternetAddress.parse splits.
     * Null and empty entries are skipped, a null list gives an empty array, and a malformed
     * address throws AddressException.
     */
    private static InternetAddress[] addresses(List<String> list) throws MessagingException {
        List<InternetAddress> parsed = new ArrayList<>();
        if (list != null) {
            for (String address : list) {
                if (!TextUtils.isEmpty(address)) {
                    Collections.addAll(parsed, InternetAddress.parse(address));
                }
            }
        }
        return parsed.toArray(new InternetAddress[0]);
    }

    /** Sends through the account's SMTP server; a reply names the message it answers. */
    private static void send(MailAccount account, List<String> to, List<String> cc, String subject,
                             String body, boolean html, String inReplyTo) throws MessagingException {
        Properties props = new Properties();
        props.put("mail.smtp.host", account.smtpServer);
        props.put("mail.smtp.port", Integer.toString(account.smtpPort));
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        // Implicit SSL only when the account uses SSL on port 465. Any other port connects in
        // plain text and upgrades when the server offers STARTTLS, e.g. SSL on 587.
        props.put("mail.smtp.ssl.enable", Boolean.toString(account.ssl && account.smtpPort == 465));
        // getInstance builds a new session on every send, so one send's properties never carry
        // into the next.
        Session session = Session.getInstance(props);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(account.emailAddress));
        message.setRecipients(Message.RecipientType.TO, addresses(to));
        message.setRecipients(Message.RecipientType.CC, addresses(cc));
        // The subject is encoded as UTF-8, so non-ASCII text survives the header.
        message.setSubject(subject, "UTF-8");
        message.setSentDate(new Date());
        if (html) {
            message.setContent(body, "text/html; charset=UTF-8");
        } else {
            message.setText(body, "UTF-8");
        }
        // References carries only the parent's id, not any earlier chain.
        if (!TextUtils.isEmpty(inReplyTo)) {
            message.setHeader("In-Reply-To", inReplyTo);
            message.setHeader("References", inReplyTo);
        }
        // Connects with the decrypted user name and password, sends, and closes; any failure
        // surfaces as MessagingException.
        Transport.send(message, account.userName, account.password);
    }

    /**
     * Sends the text to the reply-to address of that notification's message, under "Re: " and
     * its subject. False when the notification or its account is missing or the send fails.
     */
    public static boolean sendReply(Context context, MailHelper helper, String notificationInfoId, String text) {
        // Checked before any query, so an empty reply costs no lookup.
        if (TextUtils.isEmpty(text)) {
            return false;
        }
        try {
            ContentValues row = queryRow(context, AliasStore.NOTIFICATION_INFO_URI, notificationInfoId);
            if (row == null) {
                return false;
            }
            MailAccount account = loadAccount(context, row.getAsString("accountId"));
            if (account == null) {
                return false;
            }
            // The data4 column is decrypted as the subject: Hello gives Re: Hello, and a missing
            // subject gives just Re: .
            String subject = decrypt(context, row.getAsString("data4"));
            // Goes only to the stored replyTo address, with no CC, as plain text.
            send(account, Collections.singletonList(row.getAsString("replyTo")), null,
                    "Re: " + (subject == null ? "" : subject), text, false, row.getAsString("messageId"));
            return true;
        } catch (Exception e) {
            // Every failure, from decryption to the SMTP send, is logged and reported as false
            // rather than thrown.
            AppLog.error(TAG, "reply failed: " + e);
            return false;
        }
    }

    /**
     * Sends an HTML message from that account. When the composer's command is a reply (0 or 1),
     * the message names the one of that notification as the one it answers; a forward names none.
     */
    public static boolean sendMessage(Context context, MailHelper helper, String accountId, List<String> to,
                                      List<String> cc, String subject, String body, int notificationInfoId) {
        try {
            MailAccount account = loadAccount(context, accountId);
            if (account == null) {
                return false;
            }
            // Read from the calling activity's cmd extra; it is 0 when absent or when the context
            // isn't an activity, so such callers are treated as replying.
            int command = context instanceof Activity ? ((Activity) context).getIntent().getIntExtra("cmd", 0) : 0;
            // Commands 0 and 1 look up the notification's Message-ID for the reply headers; e.g.
            // cmd 2 skips the query and sends with no reply headers.
            ContentValues row = command == 0 || command == 1
                    ? queryRow(context, AliasStore.NOTIFICATION_INFO_URI, Integer.toString(notificationInfoId)) : null;
            send(account, to, cc, subject, body, true, row == null ? null : row.getAsString("messageId"));
            return true;
        } catch (Exception e) {
            AppLog.error(TAG, "send failed: " + e);
            return false;
        }
    }

    /**
     * Finds the message of that notification in its folder on the account's IMAP server and runs
     * the action on it. False when the notification, its account or the message is missing, the
     * account isn't IMAP, or the server refuses.
     */
    private static boolean onServerMessage(Context context, String notificationInfoId, MessageAction action) {
        // Declared outside the try so finally can close whatever was opened.
        MailHelper helper = null;
        Folder folder = null;
        try {
            ContentValues row = queryRow(context, AliasStore.NOTIFICATION_INFO_URI, notificationInfoId);
            // Without a Message-ID the message can't be found, so nothing connects.
            if (row == null || TextUtils.isEmpty(row.getAsString("messageId"))) {
                return false;
            }
            MailAccount account = loadAccount(context, row.getAsString("accountId"));
            // Only serverType 1 is handled; other types return false before any connection.
            if (account == null || account.serverType != 1) {
                return false;
            }
            helper = open(context, account);
            String folderName = row.getAsString("folder");
            // An empty folder column means the inbox.
            folder = helper.getFolder(TextUtils.isEmpty(folderName) ? "INBOX" : folderName);
            // READ_WRITE is needed for the flag, copy and delete steps the actions take.
            folder.open(Folder.READ_WRITE);
            Message[] found = folder.search(new MessageIDTerm(row.getAsString("messageId")));
            // Only the first match is changed when several messages share the Message-ID; no match
            // gives false without running the action.
            return found.length > 0 && action.run(folder, found[0]);
        } catch (Exception e) {
            AppLog.error(TAG, "server action failed: " + e);
            return false;
        } finally {
            try {
                // close(false) leaves messages marked deleted in place; moveTo expunges before
                // this runs.
                if (folder != null && folder.isOpen()) {
                    folder.close(false);
                }
            } catch (MessagingException e) {
                AppLog.error(TAG, "closing the folder failed: " + e);
            }
            // Runs even when the search or the action threw, so no connection stays open.
            if (helper != null) {
                helper.close(false);
            }
        }
    }

    /** Signs in to the account's server by its server type: 1 IMAP, 2 POP3, 3 Exchange. */
    public static MailHelper open(Context context, MailAccount account) {
        // Builds a new helper and connection on each call; the caller owns it and must close it,
        // as onServerMessage does.
        MailHelper helper = new MailHelper(account.server, account.userName, account.password, null, null);
        MailHelper.MailHelperProperties options = new MailHelper.MailHelperProperties();
        options.mUsePassword = true;
        helper.open(context, account.serverType, account.ssl, options);
        return helper;
    }

    private static boolean setFlag(Context context, String notificationInfoId, Flags.Flag flag, boolean set) {
        return onServerMessage(context, notificationInfoId, (folder, message) -> {
            // Setting a flag that is already set still counts as success.
            message.setFlag(flag, set);
            return true;
        });
    }

    /** Moves the message to that folder, which is made when the server has none. */
    private static boolean moveTo(Context context, String notificationInfoId, String target) {
        return onServerMessage(context, notificationInfoId, (folder, message) -> {
            Folder destination = folder.getStore().getFolder(target);
            // A missing folder is created to hold messages; if creation fails, nothing is copied
            // and the result is false.
            if (!destination.exists() && !destination.create(Folder.HOLDS_MESSAGES)) {
                return false;
            }
            // Copy first, then delete and expunge; if the copy throws, the original stays. expunge
            // removes every message flagged deleted in the source folder, not only this one.
            folder.copyMessages(new Message[]{message}, destination);
            message.setFlag(Flags.Flag.DELETED, true);
            folder.expunge();
            return true;
        });
    }

    /** Marks the message read. */
    public static boolean dismiss(Context context, String notificationInfoId) {
        return setFlag(context, notificationInfoId, Flags.Flag.SEEN, true);
    }

    public static boolean markUnread(Context context, String notificationInfoId) {
        // Clears SEEN, so the server shows the message as unread again.
        return setFlag(context, notificationInfoId, Flags.Flag.SEEN, false);
    }

    public static boolean star(Context context, String notificationInfoId) {
        return setFlag(context, notificationInfoId, Flags.Flag.FLAGGED, true);
    }

    public static boolean flag(Context context, String notificationInfoId) {
        return setFlag(context, notificationInfoId, Flags.Flag.FLAGGED, true);
    }

    public static boolean archive(Context context, String notificationInfoId) {
        // Uses the fixed folder name Archive, created on the server when missing.
        return moveTo(context, notificationInfoId, "Archive");
    }

    /** Moves the message to the folder of preference "move_folder", "Archive" when unset. */
    public static boolean move(Context context, String notificationInfoId) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return moveTo(context, notificationInfoId, preferences.getString("move_folder", "Archive"));
    }

    /**
     * The preset reply whose text begins with the given words, which it replaces; null when none
     * does.
     */
    public static String processReplyText(Context context, String text) {
        // The typed words and each stored reply are lower-cased in the device locale; e.g. "ok "
        // trims to "ok", which matches "OK, see you soon".
        String start = text.trim().toLowerCase(Locale.getDefault());
        // Blank text matches nothing, rather than every preset.
        if (start.isEmpty()) {
            return null;
        }
        // Replies are tried in _id order, so the lowest _id that matches wins.
        try (Cursor c = context.getContentResolver().query(AliasStore.PRESET_REPLIES_URI, null, null, null, "_id ASC")) {
            while (c != null && c.moveToNext()) {
                String message = c.getString(c.getColumnIndex("message"));
                if (message != null && message.toLowerCase(Locale.getDefault()).startsWith(start)) {
                    return message;
                }
            }
        }
        return null;
    }

    /** Hands a message to the user's mail app to finish and send. */
    public static void sendEmail(Context context, String[] to, String[] cc, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The MIME type asks for apps that take an e-mail message.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_CC, cc);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // NEW_TASK is always added, so any context can call this.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            AppLog.error(TAG, "no mail app: " + e.getMessage());
        }
    }

    public static void composeReply(Context context, String[] to, String[] cc, String subject, String body) {
        sendEmail(context, to, cc, subject, body);
    }

    public static void composeForward(Context context, String to, String subject, String body) {
        // A null or empty address gives an empty recipient list, rather than one empty address.
        sendEmail(context, TextUtils.isEmpty(to) ? new String[0] : new String[]{to}, new String[0], subject, body);
    }

    /**
     * The mail app of that package, when it's installed and no viewer is asked for; else the
     * app's viewer of that notification.
     */
    public static Intent createNotificationIntent(Context context, int accountId, String packageName,
                                                  int notificationInfoId, boolean viewer) {
        // viewer true or no package name skips the lookup; getLaunchIntentForPackage gives null
        // for a package that isn't installed or has no launcher screen, which also falls back to
        // the viewer.
        Intent launch = viewer || TextUtils.isEmpty(packageName) ? null
                : context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launch != null) {
            return launch;
        }
        // The viewer gets notification_info_id and account_id as int extras.
        Intent intent = new Intent(context, EmailViewerActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("notification_info_id", notificationInfoId);
        intent.putExtra("account_id", accountId);
        return intent;
    }

    public static void openMainEmailApp(Context context, int accountId, String packageName,
                                        int notificationInfoId, boolean newTask) {
        // viewer is false, so an installed mail app is preferred; the viewer fallback already
        // carries NEW_TASK.
        Intent intent = createNotificationIntent(context, accountId, packageName, notificationInfoId, false);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Opens the app's viewer on that stored notification, from a watch's command. */
    public static void openNotification(Context context, String notificationInfoId) {
        ContentValues row = queryRow(context, AliasStore.NOTIFICATION_INFO_URI, notificationInfoId);
        if (row != null) {
            // parseInt is reached only after a row matched the id as _id; viewer true always opens
            // the app's own viewer, with no mail app looked up.
            context.startActivity(createNotificationIntent(context, row.getAsInteger("accountId"), null,
                    Integer.parseInt(notificationInfoId), true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /** Opens the popup drawn in that style, showing the sample sender, subject and message. */
    public static void showPopupSample(Context context, PopupEditorFragment.PopupStyle style, String sender,
                                       String subject, String message) {
        Intent intent = new Intent(context, PopupActivity.class);
        intent.putExtra("popup_style", style);
        intent.putExtra("sender", sender);
        intent.putExtra("subject", subject);
        intent.putExtra("message", message);
        // Unlike the other launchers here, this adds no NEW_TASK, so it needs an activity context.
        context.startActivity(intent);
    }

    /** Tells the current watch whether its command worked. */
    public static void reportResult(Context context, boolean ok) {
        AccessoryController.getInstance(context).reportResult(ok);
    }

    // -- service -------------------------------------------------------------------------------

    /** Whether this build runs on the device's Android version. */
    public static final VersionCheck versionCheck = new VersionCheck();

    /**
     * Instances are stateless; callers use the shared versionCheck field.
     */
    public static final class VersionCheck {
        public boolean isSupported() {
            // LOLLIPOP is API 21; older devices report unsupported.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra package details; only whether the lookup succeeds matters.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** The licence check allowed this install. */
    public static void onLicensed(Context context) {
        // apply writes in the background; nothing in this class clears the flag again.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("licensed", true).apply();
    }

    public static boolean isLicensed(Context context) {
        // Only reads the stored flag, false until onLicensed has run; no licence check happens
        // here.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("licensed", false);
    }

    /** Shows the newest pending mail in the notification bar. */
    public static void refresh(Context context) {
        NotificationUpdater.update(context);
    }

    /** Has the service scan every account now. */
    public static void fetchMail(Context context) {
        // The wake lock is taken first, so the device doesn't sleep before the service runs; a
        // service started this way must call startForeground soon, or Android ends it with an
        // error.
        MailAppService.acquireWakeLock(context, "fetch mail");
        ContextCompat.startForegroundService(context,
                new Intent(AppConstants.ACTION_FORCE_SYNC).setClass(context, MailAppService.class));
    }

    /** Opens the database, which makes the default data, and picks the default profile, once. */
    public static void initialize(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Once initialized is stored, later calls return at once.
        if (prefs.getBoolean("initialized", false)) {
            return;
        }
        try (Cursor c = context.getContentResolver().query(AliasStore.PROFILE_URI, new String[]{"_id"},
                null, null, "_id ASC")) {
            // The lowest _id becomes the active profile; with no profile row the flag stays unset,
            // so the next call tries again.
            if (c != null && c.moveToFirst()) {
                // Profile id and flag go in one edit, so neither is saved without the other.
                prefs.edit().putInt("active_profile_id", c.getInt(0)).putBoolean("initialized", true).apply();
            }
        }
    }

    /** Plays the pattern on the vibrator; repeat is the index to repeat from, -1 for once. */
    public static void vibrate(Context context, long[] pattern, int repeat) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && pattern != null) {
            // Example: {0, 200, 100, 200} with repeat -1 waits 0 ms, buzzes 200, pauses 100,
            // buzzes 200, once; repeat 0 loops the whole pattern until cancelled.
            vibrator.vibrate(pattern, repeat);
        }
    }

    /** A dialog with that title and message and an OK button. */
    public static void showMessage(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    /** The photo of the contact with that e-mail address, or null. */
    public static Uri getContactPhotoUri(Context context, String address) {
        try (Cursor c = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Email.PHOTO_URI},
                ContactsContract.CommonDataKinds.Email.ADDRESS + "=?", new String[]{address}, null)) {
            // Only the first matching row counts; a contact without a photo gives null.
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return Uri.parse(c.getString(0));
            }
        } catch (SecurityException e) {
            // Without READ_CONTACTS the query throws SecurityException, which yields null instead
            // of a crash.
            AppLog.warn(TAG, "no contacts permission");
        }
        return null;
    }

    /** The background of a checked row. */
    public static int getCheckedColor(Context context) {
        return ContextCompat.getColor(context, R.color.checked);
    }

    /** Tells the observers of ALERTS_URI, such as the alert player, that the alerts changed. */
    public static void notifyAlertsChanged(Context context) {
        context.getContentResolver().notifyChange(AliasStore.ALERTS_URI, null);
    }

    /**
     * The OAuth2 token of the device's Google account with this name, for IMAP's XOAUTH2; null
     * when the device has no such account or no token is given.
     */
    public static String getAccessToken(Context context, String user) {
        AccountManager manager = AccountManager.get(context);
        // Searches only accounts of type com.google; names match ignoring case, and the first
        // match decides.
        for (Account account : manager.getAccountsByType("com.google")) {
            if (account.name.equalsIgnoreCase(user)) {
                try {
                    // This waits on the account service; on the main thread it throws, which gives
                    // null here. With notifyAuthFailure true, a token needing the user's consent
                    // gives null and posts a notification instead.
                    return manager.blockingGetAuthToken(account, "oauth2:https://mail.google.com/", true);
                } catch (Exception e) {
                    AppLog.error(TAG, "no access token: " + e.getMessage());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Inflated list rows. Value rows show their value in Ids.txt_preview, check rows hold Ids.chk
     * and colour rows show the colour in Ids.lyt_preview. A hint of 0 means no hint.
     */
    public static final class Rows {

        private Rows() {
        }

        private static View inflate(Context context, int layout) {
            // A throwaway parent gives the row its layout params, so a spacer keeps its height.
            return LayoutInflater.from(context).inflate(layout, new ListView(context), false);
        }

        private static View labelled(Context context, int layout, int label, int hint) {
            View row = inflate(context, layout);
            ((TextView) row.findViewById(Ids.txt)).setText(label);
            // setText(int) takes string resource ids, so label and hint are resource ids, not
            // text; layouts without Ids.txt_hint ignore the hint.
            TextView hintView = row.findViewById(Ids.txt_hint);
            if (hintView != null) {
                if (hint != 0) {
                    hintView.setText(hint);
                } else {
                    // GONE rather than INVISIBLE, so a missing hint takes no space in the row.
                    hintView.setVisibility(View.GONE);
                }
            }
            return row;
        }

        public static View createSpacer(Context context) {
            return inflate(context, Layouts.row_spacer);
        }

        public static View createFooter(Context context, int text) {
            // text is a string resource id.
            View row = inflate(context, Layouts.row_footer);
            ((TextView) row.findViewById(Ids.txt)).setText(text);
            return row;
        }

        public static View createHeader(Context context, int text) {
            // text is a string resource id.
            View row = inflate(context, Layouts.row_header);
            ((TextView) row.findViewById(Ids.txt)).setText(text);
            return row;
        }

        public static View createRow(Context context, int label, String value, int hint) {
            // The value is plain text, unlike the label; a null value shows as empty.
            View row = labelled(context, Layouts.row_value, label, hint);
            ((TextView) row.findViewById(Ids.txt_preview)).setText(value);
            return row;
        }

        public static View createCheckRow(Context context, int label, int hint) {
            // The state of Ids.chk is left as the layout sets it; callers set it themselves.
            return labelled(context, Layouts.row_check, label, hint);
        }

        public static View colorRow(Context context, int label) {
            // Always passes hint 0, so a colour row never shows a hint.
            return labelled(context, Layouts.row_color, label, 0);
        }

        public static View bottomRow(Context context) {
            // Inflated with nothing set on it.
            return inflate(context, Layouts.row_bottom);
        }
    }
}
