/*
 * Checks PebbleActions against a running mail fixture: setup delivers one mail and stores a
 * notification row that points at it, keeping the row id as the string every action takes. Tests
 * then open their own store connection to read flags or count messages in a folder on the server.
 */
package core.mail.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;

import com.pelvofen.mailapplib.MailFixture;

import core.mail.app.provider.AliasStore;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PebbleActionsMailTest {
    private Context context;
    private MailFixture mail;
    /**
     * The notification row id as a string, the form every PebbleActions call takes.
     */
    private String id;

    @Before
    public void storeAMail() throws Exception {
        context = RuntimeEnvironment.getApplication();
        mail = new MailFixture(context);
        mail.start();
        int accountId = mail.addAccount();
        String messageId = mail.deliver("Hello", "Are you there?");
        // The row ties the account and the delivered message's id, which is how each action finds
        // the message on the server.
        id = Integer.toString(mail.addNotification(accountId, messageId, "Hello", "Are you there?", 0));
    }

    @After
    public void stopServer() {
        mail.stop();
    }

    private boolean inboxHas(Flags.Flag flag) throws Exception {
        Store store = mail.openStore();
        try {
            // Reads the first inbox message; an empty inbox makes the index fail. The store is
            // closed in finally.
            return mail.messages(store, "INBOX")[0].isSet(flag);
        } finally {
            store.close();
        }
    }

    private int count(String folder) throws Exception {
        Store store = mail.openStore();
        try {
            return mail.messages(store, folder).length;
        } finally {
            store.close();
        }
    }

    @Test
    public void dismissMarkUnreadStarAndFlagChangeTheMessageOnTheServer() throws Exception {
        assertTrue(PebbleActions.dismiss(context, id));
        assertTrue(inboxHas(Flags.Flag.SEEN));
        assertTrue(PebbleActions.markUnread(context, id));
        assertFalse(inboxHas(Flags.Flag.SEEN));
        assertTrue(PebbleActions.star(context, id));
        assertTrue(inboxHas(Flags.Flag.FLAGGED));
        // Clears FLAGGED on the server first, so the next assertion passes only if flag sets it
        // again and not because star already did.
        store(Flags.Flag.FLAGGED, false);
        assertTrue(PebbleActions.flag(context, id));
        assertTrue(inboxHas(Flags.Flag.FLAGGED));
    }

    private void store(Flags.Flag flag, boolean set) throws Exception {
        Store store = mail.openStore();
        javax.mail.Folder inbox = store.getFolder("INBOX");
        inbox.open(javax.mail.Folder.READ_WRITE);
        // javax.mail numbers messages from 1, so this is the only inbox message; close(false)
        // closes without expunging.
        inbox.getMessage(1).setFlag(flag, set);
        inbox.close(false);
        store.close();
    }

    @Test
    public void archiveMovesTheMessageToArchive() throws Exception {
        assertTrue(PebbleActions.archive(context, id));
        assertEquals(0, count("INBOX"));
        assertEquals(1, count("Archive"));
        // After the archive the message is no longer in the inbox, so dismiss finds nothing to
        // change and returns false.
        assertFalse("the message left the inbox", PebbleActions.dismiss(context, id));
    }

    @Test
    public void moveUsesTheChosenFolder() throws Exception {
        // The move_folder preference picks the target folder, here Later.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("move_folder", "Later").apply();
        assertTrue(PebbleActions.move(context, id));
        assertEquals(0, count("INBOX"));
        assertEquals(1, count("Later"));
    }

    @Test
    public void everyActionFailsForANotificationThatDoesNotExist() {
        // No notification row has id 999, so every action returns false, sendReply included even
        // with a null first argument.
        String missing = "999";
        assertFalse(PebbleActions.dismiss(context, missing));
        assertFalse(PebbleActions.markUnread(context, missing));
        assertFalse(PebbleActions.star(context, missing));
        assertFalse(PebbleActions.flag(context, missing));
        assertFalse(PebbleActions.archive(context, missing));
        assertFalse(PebbleActions.move(context, missing));
        assertFalse(PebbleActions.sendReply(context, null, missing, "Hi"));
    }

    @Test
    public void replyTextStartingAPresetReplyBecomesThatReply() {
        ContentValues values = new ContentValues();
        values.put("message", "On my way home");
        context.getContentResolver().insert(AliasStore.PRESET_REPLIES_URI, values);
        // A reply that starts a preset, ignoring case, becomes the whole preset; text that starts
        // no preset gives null.
        assertEquals("On my way home", PebbleActions.processReplyText(context, "on my"));
        assertNull(PebbleActions.processReplyText(context, "Running late"));
    }
}
