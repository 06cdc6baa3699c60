/*
 * Checks that MailHelper signs in to IMAP over SSL, and to POP3 with and without SSL, on a local
 * GreenMail server, and that it lists and opens folders and refuses a wrong password. For the
 * third account type it builds an EWS driver instead of a store. Each test builds a helper from
 * host, user and password, opens it with a type number, an SSL flag and options, then uses its
 * store and closes it.
 */
package com.pelvofen.mailapplib.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

/**
 * MailHelper signs in on the protocols' standard ports, so GreenMail serves them on loopback.
 * GreenMail's SSL server needs the JDK's TLS, not Conscrypt.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MailHelperTest {
    private GreenMail greenMail;
    private Context context;

    @Before
    public void startServer() {
        // Only IMAPS, POP3 and POP3S are served, so each open below reaches a server only through
        // the matching pair of type and SSL flag.
        greenMail = new GreenMail(new ServerSetup[]{
                new ServerSetup(993, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS),
                new ServerSetup(110, "127.0.0.1", ServerSetup.PROTOCOL_POP3),
                new ServerSetup(995, "127.0.0.1", ServerSetup.PROTOCOL_POP3S)});
        greenMail.start();
        // One mailbox, with email bob@localhost, login bob and password secret, matching the
        // credentials the helpers use.
        greenMail.setUser("bob@localhost", "bob", "secret");
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        greenMail.stop();
    }

    private static MailHelper.MailHelperProperties options(boolean acceptAll) {
        // Password sign-in is always on, and only mAcceptAllCertificates varies from test to test.
        MailHelper.MailHelperProperties options = new MailHelper.MailHelperProperties();
        options.mUsePassword = true;
        options.mAcceptAllCertificates = acceptAll;
        return options;
    }

    @Test
    public void opensImapOverSslAcceptingAllCertificatesAndListsFolders() throws Exception {
        MailHelper helper = new MailHelper("127.0.0.1", "bob", "secret", null, null);
        // Type 1 with SSL on connects to the IMAPS server on 993.
        helper.open(context, 1, true, options(true));
        assertTrue(helper.getStore().isConnected());
        Folder[] folders = helper.getFolderList();
        assertEquals("INBOX", folders[0].getFullName());
        assertTrue(helper.getFolder("INBOX").exists());
        helper.close(false);
        assertFalse(helper.getStore().isConnected());
    }

    @Test
    public void opensPop3Inbox() throws Exception {
        MailHelper helper = new MailHelper("127.0.0.1", "bob", "secret", null, null);
        // Type 2 with SSL off reaches the plain POP3 server on 110.
        helper.open(context, 2, false, options(false));
        assertTrue(helper.getStore().isConnected());
        Folder inbox = helper.getFolder("INBOX");
        inbox.open(Folder.READ_ONLY);
        // Nothing is ever delivered to bob, so the POP3 inbox is empty.
        assertEquals(0, inbox.getMessageCount());
        helper.close(false);
    }

    @Test
    public void opensPop3OverSslTrustingEveryHost() throws Exception {
        MailHelper helper = new MailHelper("127.0.0.1", "bob", "secret", null, null);
        MailHelper.MailHelperProperties options = options(false);
        // This SSL connection to POP3 on 995 turns on trusting every host and leaves accepting
        // every certificate off.
        options.mTrustAllHosts = true;
        helper.open(context, 2, true, options);
        assertTrue(helper.getStore().isConnected());
        helper.close(false);
    }

    @Test
    public void wrongPasswordIsRefused() {
        MailHelper helper = new MailHelper("127.0.0.1", "bob", "wrong", null, null);
        try {
            helper.open(context, 1, true, options(true));
            // fail throws AssertionError, which is an Error and not an Exception, so the catch
            // below does not swallow it.
            fail("signed in with a wrong password");
        } catch (Exception e) {
            assertTrue(e instanceof AuthenticationFailedException);
        }
    }

    @Test
    public void ewsBuildsTheDriverWithoutAStore() {
        MailHelper helper = new MailHelper("ews.example.com", "bob", "secret", "EXAMPLE",
                "https://ews.example.com/EWS/Exchange.asmx");
        helper.open(context, 3, true, options(false));
        assertNotNull(helper.getEwsDriver());
        assertNull(helper.getStore());
    }
}
