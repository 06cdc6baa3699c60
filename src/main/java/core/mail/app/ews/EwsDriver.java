/*
 * Holds one account's Exchange session settings in final fields that the constructor sets once and
 * nothing changes afterwards.
 */
package core.mail.app.ews;

/**
 * The Exchange (EWS) session settings of one account, as MailHelper opens it: where the service
 * lives, whose credentials sign in, the push subscription and watermark to resume from, and
 * whether an unverified certificate is accepted.
 */
public class EwsDriver {
    private final String serviceUrl;
    private final String domain;
    private final String user;
    private final String password;
    private final String subscription;
    private final String watermark;
    private final boolean allowUnsecure;

    /**
     * Stores every argument as given, with no checks, so a null string stays null.
     */
    public EwsDriver(String serviceUrl, String domain, String user, String password,
                     String subscription, String watermark, boolean allowUnsecure) {
        this.serviceUrl = serviceUrl;
        this.domain = domain;
        this.user = user;
        this.password = password;
        this.subscription = subscription;
        this.watermark = watermark;
        this.allowUnsecure = allowUnsecure;
    }
}
