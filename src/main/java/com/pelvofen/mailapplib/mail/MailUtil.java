/*
 * Decides whether a mail address matches a search string, either for one address or for any
 * address in a list. A string that parses and validates as an address is compared by name
 * containment or exact address. Any other string is looked for as a substring of the candidate's
 * name or address. All comparisons use lower-cased, trimmed text in the default locale, and null
 * or empty inputs never match.
 */
package com.pelvofen.mailapplib.mail;

import android.text.TextUtils;
import android.util.Log;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import java.util.Locale;

public class MailUtil {
    private static final String TAG = MailUtil.class.getName();

    /**
     * Returns null when either the constructor or validate throws AddressException, which callers
     * read as "not an address, search as text".
     */
    private static InternetAddress getAddress(String addr) {
        InternetAddress internetAddress;
        try {
            internetAddress = new InternetAddress(addr);
            internetAddress.validate();
        } catch (AddressException e) {
            internetAddress = null;
        }
        return internetAddress;
    }

    /**
     * Matches an e-mail address with another e-mail address.
     * <p/>
     * If str is supplied and is not a valid e-mail address, then
     * a substring match will be attempted.
     *
     * @param addr an e-mail address object
     * @param str  an e-mail address or search string
     * @return true if the addresses match
     */
    public static boolean matchAddress(InternetAddress addr, String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        if (addr == null) {
            return false;
        }

        // Example: if "smith" fails validation, it is searched as text and matches an entry whose
        // name is "Jane Smith".
        InternetAddress internetAddress = getAddress(str);
        if (internetAddress == null) {
            return matchString(addr, str);
        }
        return matchAddress(addr, internetAddress);
    }

    /**
     * Loops through a list of internet addresses and compares them to the
     * string passed in.
     * <p/>
     * If str is supplied and is not a valid e-mail address, then
     * a substring match will be attempted.
     *
     * @param addrList an array of e-mail address object
     * @param str      an e-mail address or search string
     * @return true if any addresses match
     */
    public static boolean matchAddressList(Address[] addrList, String str) {
        if (addrList == null || TextUtils.isEmpty(str)) {
            return false;
        }
        // Parsed once before the loop and reused for every entry. Entries that are not
        // InternetAddress instances are skipped.
        InternetAddress internetAddress = getAddress(str);
        for (Address anAddrList : addrList) {
            if (!(anAddrList instanceof InternetAddress)) {
                continue;
            }
            InternetAddress mailAddr = (InternetAddress) anAddrList;
            // For a non-address string the text match runs through the public matchAddress. The
            // call below then receives a null second argument and returns false.
            if (internetAddress == null) {
                if (matchAddress(mailAddr, str)) {
                    return true;
                }
            }
            if (matchAddress(mailAddr, internetAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches str with name or e-mail address in server.
     *
     * @param server an e-mail address object
     * @param str    an e-mail address or search string
     * @return true if the name or address contains the string
     */
    private static boolean matchString(InternetAddress server, String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        }
        if (server == null) {
            return false;
        }

        String serverName = prepareString(server.getPersonal());
        String serverEmail = prepareString(server.getAddress());
        String lstr = str.toLowerCase(Locale.getDefault()).trim();

        // Example: name "Jane Smith" and str " SMITH " become "jane smith" and "smith", so
        // contains is true.
        return (serverName != null && serverName.contains(lstr)) || (serverEmail != null && serverEmail.contains(lstr));
    }

    /**
     * Maps null or empty to null so callers can skip missing fields; otherwise the text is
     * lower-cased in the default locale and trimmed.
     */
    private static String prepareString(String str) {
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        return str.toLowerCase(Locale.getDefault()).trim();
    }

    /**
     * Matches two e-mail address objects
     *
     * @param addrA the first
     * @param addrB the second
     * @return true if they match
     */
    private static boolean matchAddress(InternetAddress addrA, InternetAddress addrB) {
        if (addrA == null || addrB == null) {
            return false;
        }

        String nameA;
        String nameB;
        String emailA;
        String emailB;

        emailA = prepareString(addrA.getAddress());
        nameA = prepareString(addrA.getPersonal());
        emailB = prepareString(addrB.getAddress());
        nameB = prepareString(addrB.getPersonal());

        // Names match by containment in one direction only: A's name must contain B's. So A "Jane
        // Smith" matches B "smith", but not the reverse. Addresses must be equal after
        // lower-casing and trimming, so a difference in case alone does not prevent a match.
        if (nameA != null && nameB != null && nameA.contains(nameB)) {
            Log.i(TAG, "name matches");
            return true;
        }
        if (emailA != null && emailB != null && emailA.equals(emailB)) {
            Log.i(TAG, "address matches");
            return true;
        }

        return false;
    }
}
