package ru.pelraro.auth.request;

import java.io.Serializable;

/**
 * Incoming and outgoing server settings of a mailbox of another provider, as the "other domain"
 * login form collects them.
 */
public class MailServerParameters implements Serializable {

    private final String mImapHost;
    private final int mImapPort;
    private final boolean mImapSsl;
    private final String mSmtpHost;
    private final int mSmtpPort;
    private final boolean mSmtpSsl;

    public MailServerParameters(String imapHost, int imapPort, boolean imapSsl, String smtpHost, int smtpPort, boolean smtpSsl) {
        mImapHost = imapHost;
        mImapPort = imapPort;
        mImapSsl = imapSsl;
        mSmtpHost = smtpHost;
        mSmtpPort = smtpPort;
        mSmtpSsl = smtpSsl;
    }
}
