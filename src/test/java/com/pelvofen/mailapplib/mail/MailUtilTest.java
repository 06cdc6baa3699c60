/*
 * Checks MailUtil's address matching, both of a single address against a string and of a search
 * text against a list of addresses.
 */
package com.pelvofen.mailapplib.mail;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.mail.Address;
import javax.mail.internet.InternetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MailUtilTest {

    @Test
    public void matchesTheSameAddressAndRejectsAnother() throws Exception {
        InternetAddress ann = new InternetAddress("Ann Lee <ann@example.com>");
        // The match ignores case, and an empty string matches nothing.
        assertTrue(MailUtil.matchAddress(ann, "ANN@example.com"));
        assertFalse(MailUtil.matchAddress(ann, "bob@example.com"));
        assertFalse(MailUtil.matchAddress(ann, ""));
    }

    @Test
    public void searchTextMatchesPartOfNameOrAddressInAList() throws Exception {
        Address[] list = {new InternetAddress("bob@example.com"), new InternetAddress("Ann Lee <ann@example.com>")};
        // "lee" is found inside the display name "Ann Lee" despite the different case, while
        // "carol" matches neither entry.
        assertTrue(MailUtil.matchAddressList(list, "lee"));
        assertFalse(MailUtil.matchAddressList(list, "carol"));
    }
}
