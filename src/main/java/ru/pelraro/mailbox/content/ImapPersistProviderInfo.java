/*
 * Holds one mail provider's settings: a mutable name, three growable lists (server entries, folder
 * names and domain-match entries) and two flags fixed at construction. Callers fill it by calling
 * the add methods in any order. The getters hand back the live lists, so changes made through them
 * show up here and in equality. containsImapServerInfo and containsSmtpServerInfo scan the server
 * list for an entry whose protocol is one of ImapServerInfo's two type constants.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collection;

public class ImapPersistProviderInfo {

    private String mProviderName;

    /**
     * Backed by ArrayList, so duplicates are kept and insertion order is preserved; the same
     * server added twice is listed twice.
     */
    private final Collection<ImapServerInfo> mImapServerInfos = new ArrayList<>();
    private final Collection<ImapFolderName> mImapFolderNames = new ArrayList<>();
    private final Collection<ImapDomainMatchInfo> mImapDomainMatchInfos = new ArrayList<>();
    /**
     * Both flags are set only by the constructor and have no setters.
     */
    private final boolean mIsForceLogout;
    private final boolean mIsForTesting;

    public ImapPersistProviderInfo(boolean isForceLogout, boolean isForTesting) {
        mIsForceLogout = isForceLogout;
        mIsForTesting = isForTesting;
    }

    public String getProviderName() {
        return mProviderName;
    }

    public void setProviderName(String providerName) {
        mProviderName = providerName;
    }

    public void addServerInfo(ImapServerInfo serverInfo) {
        mImapServerInfos.add(serverInfo);
    }

    public void addImapFolderName(ImapFolderName imapFolderName) {
        mImapFolderNames.add(imapFolderName);
    }

    public void addImapDomainMatchInfo(ImapDomainMatchInfo info) {
        mImapDomainMatchInfos.add(info);
    }

    /**
     * Returns the live list, not a copy; adding to it has the same effect as addServerInfo.
     */
    public Collection<ImapServerInfo> getServerInfos() {
        return mImapServerInfos;
    }

    public Collection<ImapFolderName> getImapFolderNames() {
        return mImapFolderNames;
    }

    public Collection<ImapDomainMatchInfo> getImapDomainMatchInfos() {
        return mImapDomainMatchInfos;
    }

    public boolean getIsForceLogout() {
        return mIsForceLogout;
    }

    public boolean getIsForTesting() {
        return mIsForTesting;
    }

    /**
     * Returns true at the first entry whose protocol equals IMAP_TYPE. Entries with a null
     * protocol are skipped instead of throwing, an empty list gives false, and the match is
     * case-sensitive, so "IMAP" does not count.
     */
    public boolean containsImapServerInfo() {
        for (ImapServerInfo info : mImapServerInfos) {
            if (info.getProtocol() != null && info.getProtocol().equals(ImapServerInfo.IMAP_TYPE)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The same scan for SMTP_TYPE; one provider can report true here and in
     * containsImapServerInfo.
     */
    public boolean containsSmtpServerInfo() {
        for (ImapServerInfo info : mImapServerInfos) {
            if (info.getProtocol() != null && info.getProtocol().equals(ImapServerInfo.SMTP_TYPE)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImapPersistProviderInfo that = (ImapPersistProviderInfo) o;

        // A null name equals only another null name.
        if (mProviderName != null ? !mProviderName.equals(that.mProviderName) : that.mProviderName != null)
            return false;
        if (mIsForceLogout != that.mIsForceLogout) {
            return false;
        }
        if (mIsForTesting != that.mIsForTesting) {
            return false;
        }
        // ArrayList equality compares elements pairwise in order, so the same servers added in a
        // different order make two providers unequal.
        if (!mImapServerInfos.equals(that.mImapServerInfos)) {
            return false;
        }
        if (!mImapFolderNames.equals(that.mImapFolderNames)) {
            return false;
        }
        return mImapDomainMatchInfos.equals(that.mImapDomainMatchInfos);
    }

    @Override
    public int hashCode() {
        // Folds the fields with multiplier 31 in the same order equals checks them, so equal
        // objects hash alike; adding to a list afterwards changes the hash.
        int result = mProviderName != null ? mProviderName.hashCode() : 0;
        result = 31 * result + (mIsForceLogout ? 1 : 0);
        result = 31 * result + (mIsForTesting ? 1 : 0);
        result = 31 * result + mImapServerInfos.hashCode();
        result = 31 * result + mImapFolderNames.hashCode();
        result = 31 * result + mImapDomainMatchInfos.hashCode();
        return result;
    }
}
