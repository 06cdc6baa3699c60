/*
 * Connects to one mail account, either through a JavaMail store for IMAP and POP3 or through an
 * EwsDriver for EWS. The constructor fixes the credentials and endpoints. open turns the protocol
 * number and MailHelperProperties flags into session properties, creates the store, and signs in
 * with the password or, for IMAP without a password, with an access token. For EWS,
 * setEwsSessionState must run before open, because open passes the subscription and watermark to
 * the new driver. Callers then use getFolder or getFolderList and finish with close; any failure
 * in open reaches the caller unchanged.
 */
package com.pelvofen.mailapplib.mail;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import core.mail.app.PebbleActions;
import core.mail.app.ews.EwsDriver;

import com.sun.mail.util.MailSSLSocketFactory;

import javax.mail.Authenticator;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import java.util.Properties;

import junit.framework.Assert;

public class MailHelper extends Authenticator {
    private static final String TAG = MailHelper.class.getName();
    private final String mServer;
    private final String mUser;
    private final String mPassword;
    private final String mDomain;
    private final String mServiceUrl;

    /**
     * Set only by setEwsSessionState and read once, when open builds the EwsDriver; changing them
     * later does not reach a driver that already exists.
     */
    private String mSubscription;
    private String mWatermark;

    private Folder mInbox;
    /**
     * Null until open runs for protocol 1 or 2; getFolder returns null while it is null, and
     * getFolderList needs it set.
     */
    private Store mStore;
    private EwsDriver mEwsDriver;

    public interface EwsObserver {
        void onUpdateSubscription(String subscription, String watermark);
    }

    /**
     * Flags read by open. For IMAP and POP3 each flag adds session properties. For EWS only
     * mAcceptAllCertificates and mTrustAllHosts matter, combined into one allowUnsecure flag.
     * mUsePassword chooses between password sign-in and the IMAP token path.
     */
    public static class MailHelperProperties {
        public boolean mAcceptAllCertificates;
        public boolean mTrustAllHosts;
        public boolean mUsePassword;
        public boolean mDisableAuthPlain;
        public boolean mDisableAuthNtlm;
    }

    public MailHelper(String server, String user, String pass, String domain, String serviceUrl) {
        mServer = server;
        mUser = user;
        mPassword = pass;
        mDomain = domain;
        mServiceUrl = serviceUrl;
    }

    /**
     * create protocol string from a protocol type
     *
     * @param protocolType the type: 1 = IMAP, 2 = POP3, 3 = EWS
     * @param secure       use SSL
     * @return the protocol string
     */
    private String typeToProtocol(int protocolType, boolean secure) {
        // Example: type 1 with secure true gives "imaps", and type 2 with secure false gives
        // "pop3"; EWS ignores secure. An unknown type logs and reaches Assert.fail, which throws
        // an assertion error instead of returning the empty string.
        String protocol = "";
        switch (protocolType) {
            case 1: {
                protocol = secure ? "imaps" : "imap";
                break;
            }
            case 2: {
                protocol = secure ? "pop3s" : "pop3";
                break;
            }
            case 3: {
                protocol = "ews";
                break;
            }
            default: {
                Log.e(TAG, "unsupported protocol");
                Assert.fail();
            }
        }
        return protocol;
    }

    /**
     * close the inbox and disconnect from the server.
     */
    public void close(boolean purge) {
        // The folder is closed before its store, and each only while still open or connected, so
        // calling close twice or before open does nothing. purge is passed to Folder.close as its
        // expunge flag. Exceptions are logged and swallowed.
        try {
            if (mInbox != null && mInbox.isOpen()) {
                mInbox.close(purge);
            }
            if (mStore != null && mStore.isConnected()) {
                mStore.close();
            }
        } catch (Exception e) {
            Log.e(MailHelper.class.toString(), e.getMessage(), e);
        }
    }

    public EwsDriver getEwsDriver() {
        return mEwsDriver;
    }

    /**
     * safely get a folder by its name.
     *
     * @param folderName the name of folder to search.
     * @return the folder, or null when there is no store
     * @throws MessagingException when the folder cannot be obtained.
     */
    public Folder getFolder(String folderName) throws MessagingException {
        if (mStore == null) {
            return null;
        }
        return mStore.getFolder(folderName);
    }

    /**
     * @throws MessagingException when the folders cannot be listed.
     */
    public Folder[] getFolderList()
            throws MessagingException {
        // The "*" pattern lists folders at every level below the default folder, not only direct
        // children. It needs the store that open creates.
        return mStore.getDefaultFolder().list("*");
    }

    /**
     * @return the store.
     */
    public Store getStore() {
        return mStore;
    }

    /**
     * open the server.
     *
     * @param context   A Context.
     * @param protocol  The protocol to use: 1 = IMAP, 2 = POP3, 3 = EWS.
     * @param bypassSSL Whether the SSL variant of the protocol is used.
     * @param options   Certificate and authentication options.
     */
    public void open(final Context context, int protocol, boolean bypassSSL, MailHelperProperties options) {
        try {
            Properties props = new Properties();

            String protocolString = typeToProtocol(protocol, bypassSSL);
            props.setProperty("mail.store.protocol", protocolString);

            if (protocol == 1 || protocol == 2) {
                // For IMAP the socket factory is named by class for the session to instantiate.
                // For POP3 a configured MailSSLSocketFactory object is passed instead, which is
                // why put is used rather than setProperty.
                if (options.mAcceptAllCertificates) {
                    if (protocol == 1) {
                        props.setProperty("mail.imaps.socketFactory.class", "com.pelvofen.mailapplib.mail.MailSslSocketFactory");
                    } else if (protocol == 2) {
                        MailSSLSocketFactory socketFactory = new MailSSLSocketFactory();
                        socketFactory.setTrustAllHosts(true);
                        props.put("mail.pop3s.ssl.socketFactory", socketFactory);
                    }
                }
                // The IMAP keys are always written under mail.imaps, while the POP3 keys are built
                // from protocolString, so they follow pop3 or pop3s as chosen.
                if (options.mTrustAllHosts) {
                    if (protocol == 1) {
                        props.put("mail.imaps.ssl.trust", "*");
                    } else if (protocol == 2) {
                        props.setProperty("mail." + protocolString + ".ssl.trust", "*");
                    }
                }
                if (options.mDisableAuthPlain) {
                    if (protocol == 1) {
                        props.setProperty("mail.imaps.auth.plain.disable", "true");
                    } else if (protocol == 2) {
                        props.setProperty("mail." + protocolString + ".auth.plain.disable", "true");
                    }
                }
                if (options.mDisableAuthNtlm) {
                    if (protocol == 1) {
                        props.setProperty("mail.imaps.auth.ntlm.disable", "true");
                    } else if (protocol == 2) {
                        props.setProperty("mail." + protocolString + ".auth.ntlm.disable", "true");
                    }
                }
                // IMAP signs in with an OAuth2 access token instead of the password; the session
                // and its store are made with these properties.
                if (!options.mUsePassword && protocol == 1) {
                    props.put("mail.imaps.ssl.enable", Boolean.TRUE);
                    props.put("mail.imaps.auth.mechanisms", "XOAUTH2");
                    props.put("mail.imaps.auth.login.disable", "true");
                    props.put("mail.imaps.auth.plain.disable", "true");
                }

                Session session = Session.getInstance(props, this);

                mStore = session.getStore(protocolString);

                // With mUsePassword both protocols send the stored password; without it only IMAP
                // takes the token path, and POP3 still sends the password.
                if (options.mUsePassword) {
                    mStore.connect(mServer, mUser, mPassword);
                } else {
                    if (protocol == 1) {
                        String token = PebbleActions.getAccessToken(context, mUser);
                        // A null or empty token ends open with an exception before connecting,
                        // leaving mStore created but unconnected, so close skips it.
                        if (TextUtils.isEmpty(token)) {
                            Log.e(TAG, "Warning: Cannot obtain the GMail access token from device account manager");
                            throw new Exception("no OAuth access token available on device");
                        }
                        mStore.connect(mServer, mUser, token);
                    } else {
                        mStore.connect(mServer, mUser, mPassword);
                    }
                }
            } else if (protocol == 3) {
                // Either certificate flag allows an unsecured EWS connection. The driver receives
                // the subscription and watermark as they stand now, which are null if
                // setEwsSessionState was never called.
                boolean allowUnsecure = options.mAcceptAllCertificates || options.mTrustAllHosts;
                mEwsDriver = new EwsDriver(mServiceUrl, mDomain, mUser, mPassword,
                        mSubscription, mWatermark, allowUnsecure);
            } else {
                Log.e(TAG, "Unsupported server type: " + protocol);
                Assert.fail();
            }
        } catch (Throwable t) {
            // Every Throwable, including the checked exception for a missing token, leaves open
            // through rethrow, even though open declares no checked exceptions.
            throw rethrow(t);
        }
    }

    public void setEwsSessionState(String subscription, String watermark) {
        mSubscription = subscription;
        mWatermark = watermark;
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the compiler accepts an
        // undeclared checked throwable. The cast is erased at run time, so the original object is
        // thrown. The return type only lets callers write throw rethrow(t); the method never
        // returns.
        throw (T) thrown;
    }
}
