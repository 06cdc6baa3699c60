/*
 * Runs at most one background thread, which walks every stored notification row that has a message
 * id and asks the account's server folder whether that Message-ID is still there. Rows whose mail
 * is gone lose their address rows and then the row itself. stop sets a flag that the loop checks
 * before each row, and the listener hears onScanFinished(0) when the thread ends, whatever
 * happened. The notification is rebuilt only if a row was removed.
 */
package com.pelvofen.mailapplib.service;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.pelvofen.mailapplib.androidnotification.NotificationUpdater;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.service.account.MailAccountManager;

import core.mail.app.PebbleActions;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

import javax.mail.Folder;
import javax.mail.search.MessageIDTerm;

/**
 * Deletes the notification rows whose mail has left its folder on the IMAP server.
 */
public final class DataScanner {
    private static final String TAG = DataScanner.class.getName();
    private static volatile boolean scanning;
    private static volatile boolean stopped;
    private static volatile MailAccountManager.AccountListener listener;

    private DataScanner() {
    }

    public static synchronized void start(final Context context) {
        // The synchronized check-and-set keeps a second start from launching another thread while
        // one runs.
        if (scanning) {
            return;
        }
        scanning = true;
        // A stop left over from an earlier scan is cleared, so it doesn't cut the new scan short.
        stopped = false;
        new Thread(() -> {
            try {
                scan(context);
            } finally {
                scanning = false;
                if (listener != null) {
                    // Always 0, since this scan stores no mail.
                    listener.onScanFinished(0);
                }
            }
        }).start();
    }

    /** Told when a scan ends. */
    public static void setListener(MailAccountManager.AccountListener scanListener) {
        listener = scanListener;
    }

    public static void stop() {
        stopped = true;
    }

    public static boolean isScanning() {
        return scanning;
    }

    private static void scan(Context context) {
        boolean removed = false;
        try (Cursor c = context.getContentResolver().query(AliasStore.NOTIFICATION_INFO_URI,
                new String[]{"_id", "accountId", "messageId", "folder"}, null, null, null)) {
            // Columns follow the projection: 0 _id, 1 accountId, 2 messageId, 3 folder.
            while (!stopped && c != null && c.moveToNext()) {
                // Rows with no message id can't be looked up and are kept.
                if (!TextUtils.isEmpty(c.getString(2)) && hasLeftServer(context, c.getString(1), c.getString(2), c.getString(3))) {
                    String[] args = {c.getString(0)};
                    // Addresses go first, keyed by notificationId, so none are left pointing at a
                    // deleted row.
                    context.getContentResolver().delete(AliasStore.NOTIFICATION_ADDRESSES_URI, "notificationId=?", args);
                    context.getContentResolver().delete(AliasStore.NOTIFICATION_INFO_URI, "_id=?", args);
                    removed = true;
                }
            }
        }
        if (removed) {
            NotificationUpdater.update(context);
        }
    }

    /** False whenever the server can't be asked. */
    private static boolean hasLeftServer(Context context, String accountId, String messageId, String folderName) {
        MailHelper helper = null;
        try {
            PebbleActions.MailAccount account = PebbleActions.loadAccount(context, accountId);
            // Only serverType 1 is searched; any other type, or a missing account, keeps the row.
            if (account == null || account.serverType != 1) {
                return false;
            }
            helper = PebbleActions.open(context, account);
            // An empty folder name falls back to INBOX.
            Folder folder = helper.getFolder(TextUtils.isEmpty(folderName) ? "INBOX" : folderName);
            folder.open(Folder.READ_ONLY);
            // Gone means the search matches no message with that Message-ID.
            boolean gone = folder.search(new MessageIDTerm(messageId)).length == 0;
            folder.close(false);
            return gone;
        } catch (Exception e) {
            AppLog.warn(TAG, "data scan skipped a row: " + e);
            return false;
        } finally {
            // The helper is closed on every path once opened.
            if (helper != null) {
                helper.close(false);
            }
        }
    }
}
