/*
 * Runs a local GreenMail server with IMAP on port 143 and SMTP on 3025, and writes matching rows
 * into the app's AliasStore provider: an account that signs in to that server, and a notification
 * with its address rows. Call start before deliver or openStore, since start both launches the
 * server and creates the user that deliver hands mail to; addAccount and addNotification touch
 * only the provider and need no server. Columns the app reads encrypted go through StringCrypto
 * with KEY.
 */
package com.pelvofen.mailapplib;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import common.util.crypto.StringCrypto;
import core.mail.app.provider.AliasStore;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * A GreenMail server on loopback (IMAP on its standard port, where the app signs in, and SMTP on
 * 3025), the account row that names it, and notification rows stored encrypted as the app
 * stores them.
 */
public class MailFixture {
    public static final String KEY = "ENCRYPTION_KEY_PLACEHOLDER";
    public final GreenMail greenMail = new GreenMail(new ServerSetup[]{
            new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
            new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
    private final Context context;
    /**
     * Null until start runs, so deliver fails if called before it.
     */
    private GreenMailUser user;

    public MailFixture(Context context) {
        this.context = context;
    }

    public void start() {
        greenMail.start();
        user = greenMail.setUser("me@localhost", "me", "secret");
    }

    public void stop() {
        greenMail.stop();
    }

    private String encrypt(String plain) throws Exception {
        return StringCrypto.encrypt(context, KEY, plain);
    }

    /**
     * Reads the new row's id from the last path segment of the URI the provider returns, e.g. a
     * URI ending in /12 gives 12; the segment must be a number or parseInt throws.
     */
    private static int insert(Context context, Uri uri, ContentValues values) {
        return Integer.parseInt(context.getContentResolver().insert(uri, values).getLastPathSegment());
    }

    /** The account row of GreenMail's user. */
    public int addAccount() throws Exception {
        // Server, ports and login match the GreenMail setup and the user created in start, so this
        // account signs in to that server; user name, address and password are stored encrypted,
        // the other columns in plain.
        ContentValues values = new ContentValues();
        values.put("description", "Test");
        values.put("hidden", 0);
        values.put("serverType", 1);
        values.put("server", "127.0.0.1");
        values.put("port", 143);
        values.put("ssl", 0);
        values.put("smtpServer", "127.0.0.1");
        values.put("smtpPort", 3025);
        values.put("userName", encrypt("me"));
        values.put("emailAddress", encrypt("me@localhost"));
        values.put("password", encrypt("secret"));
        values.put("secondaryClientPackageName", "None");
        return insert(context, AliasStore.ACCOUNTS_URI, values);
    }

    /** Delivers a mail from Ann to the user's inbox; returns its Message-ID. */
    public String deliver(String subject, String text) throws Exception {
        // The message lists the user and a second To recipient plus one Cc, the same three
        // addresses addNotification records.
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(new InternetAddress("ann@example.com", "Ann"));
        message.setRecipients(Message.RecipientType.TO, "me@localhost, bob@example.com");
        message.setRecipients(Message.RecipientType.CC, "carol@example.com");
        message.setSubject(subject);
        message.setText(text);
        // saveChanges fills in the headers, including Message-ID, which would otherwise be null
        // when read below.
        message.saveChanges();
        user.deliver(message);
        return message.getMessageID();
    }

    /** A notification of that mail, with its To (2) and Cc (4) addresses. */
    public int addNotification(int accountId, String messageId, String subject, String text, long date) throws Exception {
        ContentValues values = new ContentValues();
        values.put("accountId", accountId);
        values.put("replyTo", "ann@example.com");
        values.put("senderName", "Ann");
        values.put("data4", encrypt(subject));
        values.put("data3", encrypt(text));
        values.put("body", encrypt("<p>" + text + "</p>"));
        // The date is stored as the string form of the given milliseconds.
        values.put("date", Long.toString(date));
        values.put("messageId", messageId);
        values.put("folder", "INBOX");
        int id = insert(context, AliasStore.NOTIFICATION_INFO_URI, values);
        // Each pair is an address type and an address; type 2 marks To and 4 marks Cc. Each row
        // points back to the notification through the id just inserted.
        String[][] addresses = {{"2", "me@localhost"}, {"2", "bob@example.com"}, {"4", "carol@example.com"}};
        for (String[] address : addresses) {
            // One ContentValues is reused, so it is cleared each pass to drop the previous row's
            // columns.
            values.clear();
            values.put("notificationId", id);
            values.put("addressType", Integer.parseInt(address[0]));
            values.put("address", address[1]);
            insert(context, AliasStore.NOTIFICATION_ADDRESSES_URI, values);
        }
        return id;
    }

    /** Signs in on the IMAP server as the user. */
    public Store openStore() throws Exception {
        Store store = Session.getInstance(new Properties()).getStore("imap");
        store.connect("127.0.0.1", 143, "me", "secret");
        return store;
    }

    /** The messages of that folder, read on the server. */
    public Message[] messages(Store store, String folderName) throws Exception {
        Folder folder = store.getFolder(folderName);
        // A folder that does not exist yet yields an empty array rather than failing on open.
        if (!folder.exists()) {
            return new Message[0];
        }
        // Read-only access lets the test look at messages without changing their flags.
        folder.open(Folder.READ_ONLY);
        return folder.getMessages();
    }
}
