/*
 * Wraps a stored provider record, exposing its name, its folder name table and its servers by
 * protocol. getImapServer and getSmtpServer each return the first server whose protocol matches,
 * ignoring case, or null when the record has none.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.util.Collection;

import ru.pelraro.mailbox.content.ImapFolderName;
import ru.pelraro.mailbox.content.ImapPersistProviderInfo;
import ru.pelraro.mailbox.content.ImapServerInfo;

/**
 * One mail provider reachable over IMAP/SMTP: its servers and the names of its system folders.
 */
public class ImapProvider {

    private final ImapPersistProviderInfo mInfo;

    public ImapProvider(ImapPersistProviderInfo info) {
        mInfo = info;
    }

    public String getName() {
        return mInfo.getProviderName();
    }

    public ImapServerInfo getImapServer() {
        return findServer(ImapServerInfo.IMAP_TYPE);
    }

    public ImapServerInfo getSmtpServer() {
        return findServer(ImapServerInfo.SMTP_TYPE);
    }

    public Collection<ImapFolderName> getFolderNames() {
        return mInfo.getImapFolderNames();
    }

    /**
     * First match wins, so with two IMAP entries the later one is never returned.
     */
    private ImapServerInfo findServer(String protocol) {
        for (ImapServerInfo info : mInfo.getServerInfos()) {
            if (protocol.equalsIgnoreCase(info.getProtocol())) {
                return info;
            }
        }
        return null;
    }
}
