/*
 * Runs account scans on a single-threaded executor that open creates and close shuts down.
 * startScans queues one task, which scans a snapshot of the shown account ids in order. Each
 * account's position is kept as last_uid in its entry row: the first scan only records it, and
 * later scans store every message past it and advance it after each one. scans counts queued and
 * running tasks, and the volatile cancelled flag stops the current task between accounts and
 * between messages.
 */
package com.pelvofen.mailapplib.service.account;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.pelvofen.mailapplib.androidnotification.NotificationUpdater;
import com.pelvofen.mailapplib.mail.MailHelper;
import com.pelvofen.mailapplib.service.AlertPlayer;

import common.util.crypto.StringCrypto;
import core.mail.app.PebbleActions;
import core.mail.app.accessory.AccessoryController;
import core.mail.app.gas.GasModel;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.mail.Address;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.UIDFolder;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Scans the shown accounts' inboxes, one scan at a time, for mail that arrived since the last
 * scan, and stores each as a notification: its row (subject and texts encrypted), its addresses
 * and a messages row, one unit of gas each. The newest then gets the notification, the alerts
 * and the watch. An Exchange account opens to its EwsDriver alone and is passed by.
 */
public class MailAccountManager {
    private static final String TAG = MailAccountManager.class.getName();
    private static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    /**
     * addressType values written to the addresses table for To and Cc recipients.
     */
    private static final int TO = 2;
    private static final int CC = 4;

    public interface AccountListener {
        /** The scan ended; result is the number of mails it stored. */
        void onScanFinished(int result);
    }

    private final Context context;
    private final AccountListener listener;
    /**
     * Guarded by this object's lock; startScans copies it, so a reload during a scan leaves the
     * running task's list unchanged.
     */
    private final List<String> accountIds = new ArrayList<>();
    /**
     * Raised when a task is queued, and lowered when the task ends or is cleared from the queue.
     */
    private final AtomicInteger scans = new AtomicInteger();
    private ThreadPoolExecutor executor;
    private volatile boolean cancelled;

    public MailAccountManager(Context context, AccountListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public synchronized void open() {
        // One thread and an unbounded queue, so tasks run strictly one after another.
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        reloadAccounts();
    }

    public synchronized boolean isOpen() {
        return executor != null;
    }

    public synchronized void close() {
        cancelScans();
        if (executor != null) {
            // shutdownNow interrupts the running task and discards the queued ones.
            executor.shutdownNow();
            executor = null;
        }
    }

    /** Reads the list of shown accounts again. */
    public synchronized void reloadAccounts() {
        accountIds.clear();
        try (Cursor c = context.getContentResolver().query(AliasStore.ACCOUNTS_URI, new String[]{"_id"},
                "hidden=0", null, "_id ASC")) {
            while (c != null && c.moveToNext()) {
                accountIds.add(c.getString(0));
            }
        }
    }

    /** Reloads the list when accounts were added or removed. */
    public synchronized void refresh() {
        // Only the sizes are compared, e.g. a count of 3 against 2 loaded ids triggers a reload.
        if (AliasStore.AccountCounter.count(context) != accountIds.size()) {
            reloadAccounts();
        }
    }

    /** After a boot nothing of an earlier scan is left to finish. */
    public void resetSession() {
        // The running task is cancelled first, then queued tasks are dropped, then the ids are
        // read again.
        cancelScans();
        clearPendingScans();
        reloadAccounts();
    }

    public void cancelScans() {
        cancelled = true;
    }

    public synchronized void clearPendingScans() {
        if (executor != null) {
            // Each queued task added one to scans, so the counter is lowered by the queue's size
            // before the queue is emptied.
            scans.addAndGet(-executor.getQueue().size());
            executor.getQueue().clear();
        }
    }

    public boolean isScanning() {
        return scans.get() > 0;
    }

    /** Queues a scan of every shown account; unless forced, not while another, not cancelled, is under way. */
    public synchronized void startScans(boolean force) {
        // Forced, or after a cancel, a task is queued even while another is under way; it runs
        // after that one on the single thread.
        if (executor == null || (!force && !cancelled && isScanning())) {
            return;
        }
        final List<String> ids = new ArrayList<>(accountIds);
        scans.incrementAndGet();
        executor.execute(() -> {
            // Each task clears the flag as it begins, so a cancel stops the task running at that
            // moment, not tasks that run after it.
            cancelled = false;
            int stored = 0;
            try {
                for (String id : ids) {
                    if (cancelled) {
                        break;
                    }
                    stored += scanAccount(id);
                }
            } finally {
                // The listener always hears this task's total, even when an account scan throws.
                scans.decrementAndGet();
                listener.onScanFinished(stored);
            }
        });
    }

    private int scanAccount(String accountId) {
        MailHelper helper = null;
        try {
            PebbleActions.MailAccount account = PebbleActions.loadAccount(context, accountId);
            if (account == null) {
                return 0;
            }
            helper = PebbleActions.open(context, account);
            // serverType 3 is opened and then closed in finally without any scan; it counts as 0.
            if (account.serverType == 3) {
                return 0;
            }
            Folder inbox = helper.getFolder("INBOX");
            inbox.open(Folder.READ_ONLY);
            // -1 when the account has no entry row yet.
            long last = lastUid(accountId);
            if (last < 0) {
                // The account's first scan: where its inbox stands is recorded, and what is there is old mail.
                int count = inbox.getMessageCount();
                // Without UIDs the message count is stored; with UIDs the stored value is the last
                // message's UID, or 0 for an empty inbox. E.g. 40 messages whose last UID is 912
                // store 912.
                setLastUid(accountId, !(inbox instanceof UIDFolder) ? count
                        : count == 0 ? 0 : ((UIDFolder) inbox).getUID(inbox.getMessage(count)));
                inbox.close(false);
                return 0;
            }
            int newest = -1;
            int stored = 0;
            if (inbox instanceof UIDFolder) {
                UIDFolder uids = (UIDFolder) inbox;
                // A UID range up to LASTUID can still return the last message when no UID exceeds
                // last, so each UID is checked again below.
                for (Message message : uids.getMessagesByUID(last + 1, UIDFolder.LASTUID)) {
                    long uid = uids.getUID(message);
                    // After a cancel the remaining messages are skipped unstored and last_uid
                    // stays at the last one stored, so the next scan picks them up.
                    if (cancelled || uid <= last) {
                        continue;
                    }
                    newest = store(accountId, message);
                    stored++;
                    // Advanced after every stored message, so a failure later in the loop won't
                    // store the earlier ones again.
                    setLastUid(accountId, uid);
                }
            } else {
                // POP3 numbers the messages it holds; the count of those seen stands for the UID.
                int count = inbox.getMessageCount();
                // Example: last 40 and count 43 store messages 41, 42 and 43 and leave last_uid at
                // 43.
                for (int number = (int) last + 1; number <= count && !cancelled; number++) {
                    newest = store(accountId, inbox.getMessage(number));
                    stored++;
                    setLastUid(accountId, number);
                }
                // When the server holds fewer messages than recorded, e.g. last 43 and count 38,
                // the position drops to 38 so that message 39 onward is scanned next time.
                if (count < last) {
                    setLastUid(accountId, count);
                }
            }
            inbox.close(false);
            // Only the newest stored row gets the alerts and the accessory notification; the
            // rebuild covers all rows.
            if (newest != -1) {
                NotificationUpdater.update(context);
                AlertPlayer.getInstance(context).play(newest, 0);
                AccessoryController.getInstance(context).sendNotification(newest);
            }
            return stored;
        } catch (Exception e) {
            AppLog.error(TAG, "scan of account " + accountId + " failed: " + e);
            return 0;
        } finally {
            if (helper != null) {
                helper.close(false);
            }
        }
    }

    private long lastUid(String accountId) {
        try (Cursor c = context.getContentResolver().query(AliasStore.ACCOUNT_ENTRIES_URI, new String[]{"last_uid"},
                "_id=?", new String[]{accountId}, null)) {
            // -1 when no entry exists, which sends scanAccount down the first-scan path.
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }

    private void setLastUid(String accountId, long uid) {
        ContentValues values = new ContentValues();
        values.put("last_uid", uid);
        ContentResolver resolver = context.getContentResolver();
        // An update comes first; when no row matched, an entry is inserted with the account id as
        // its _id.
        if (resolver.update(AliasStore.ACCOUNT_ENTRIES_URI, values, "_id=?", new String[]{accountId}) == 0) {
            values.put("_id", Long.parseLong(accountId));
            resolver.insert(AliasStore.ACCOUNT_ENTRIES_URI, values);
        }
    }

    /** Stores one mail; returns its notification row's id. */
    private int store(String accountId, Message message) throws Exception {
        // Only the first From address is used; a mail with no From throws, which ends that
        // account's scan in scanAccount's catch.
        InternetAddress from = (InternetAddress) message.getFrom()[0];
        Address[] replyTo = message.getReplyTo();
        String[] texts = new String[2];
        readTexts(message, texts);
        // With no plain part the HTML is reduced to text by Jsoup; with neither part, plain and
        // html both end up empty.
        String plain = texts[0] != null ? texts[0] : org.jsoup.Jsoup.parse(texts[1] == null ? "" : texts[1]).text();
        // Without HTML, the plain text is escaped and its newlines become <br>, e.g. a<b, newline,
        // c gives a&lt;b<br>c.
        String html = texts[1] != null ? texts[1] : TextUtils.htmlEncode(plain).replace("\n", "<br>");
        // A missing sent date falls back to the current time, which is used for both rows.
        Date sent = message.getSentDate() != null ? message.getSentDate() : new Date();

        ContentValues values = new ContentValues();
        values.put("accountId", Integer.parseInt(accountId));
        values.put("replyTo", replyTo != null && replyTo.length > 0
                ? ((InternetAddress) replyTo[0]).getAddress() : from.getAddress());
        values.put("senderName", from.getPersonal() != null ? from.getPersonal() : from.getAddress());
        values.put("data4", StringCrypto.encrypt(context, KEY, message.getSubject() == null ? "" : message.getSubject()));
        values.put("data3", StringCrypto.encrypt(context, KEY, plain.trim()));
        values.put("body", StringCrypto.encrypt(context, KEY, html));
        values.put("date", Long.toString(sent.getTime()));
        // The Message-ID is what the data scan later searches for; a message that isn't a
        // MimeMessage stores null.
        values.put("messageId", message instanceof MimeMessage ? ((MimeMessage) message).getMessageID() : null);
        values.put("folder", "INBOX");
        Uri row = context.getContentResolver().insert(AliasStore.NOTIFICATION_INFO_URI, values);
        int id = Integer.parseInt(row.getLastPathSegment());
        addAddresses(id, TO, message.getRecipients(Message.RecipientType.TO));
        addAddresses(id, CC, message.getRecipients(Message.RecipientType.CC));

        values.clear();
        // The messages row takes the sent time as a number, unlike the notification row's string
        // date.
        values.put("date", sent.getTime());
        values.put("spam_status", 0);
        context.getContentResolver().insert(AliasStore.MESSAGES_URI, values);
        new GasModel(context).useGas();
        return id;
    }

    private void addAddresses(int notificationId, int type, Address[] addresses) {
        if (addresses == null) {
            return;
        }
        for (Address address : addresses) {
            ContentValues values = new ContentValues();
            values.put("notificationId", notificationId);
            values.put("addressType", type);
            // Addresses that aren't InternetAddress are stored in their string form.
            values.put("address", address instanceof InternetAddress ? ((InternetAddress) address).getAddress() : address.toString());
            context.getContentResolver().insert(AliasStore.NOTIFICATION_ADDRESSES_URI, values);
        }
    }

    /** The first plain text (0) and HTML (1) parts of the mail. */
    private static void readTexts(Part part, String[] texts) throws Exception {
        // The tree is walked depth first, and only the first part of each type is kept; later ones
        // are ignored.
        if (part.isMimeType("text/plain") && texts[0] == null) {
            texts[0] = part.getContent().toString();
        } else if (part.isMimeType("text/html") && texts[1] == null) {
            texts[1] = part.getContent().toString();
        } else if (part.isMimeType("multipart/*")) {
            Multipart multipart = (Multipart) part.getContent();
            for (int i = 0; i < multipart.getCount(); i++) {
                readTexts(multipart.getBodyPart(i), texts);
            }
        }
    }
}
