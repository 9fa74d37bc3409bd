/*
 * Holds the state of one mailbox session: the profile, a transport built from the profile's
 * transport type, the current folder id and per-folder login parameters keyed by folder id.
 * Changing the profile rebuilds the transport and clears folder state, while a copy shares the
 * same folder login map with its source. Static helpers check a login against the account manager
 * and build a context from an Android account's stored user data.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.I, logTag = "BaseMailboxContext")
public class BaseMailboxContext implements MailboxContext {

    private static final Log LOG = Log.getLog(BaseMailboxContext.class);

    private MailboxProfile mProfile;
    private Transport mTransport;

    private long mFolderId;
    /**
     * Keyed by folder id, with at most one login per folder; a later addFolderLogin for the same
     * id replaces the earlier one.
     */
    private final Map<Long, FolderLoginParams> mFolderLogins;

    public BaseMailboxContext(MailboxProfile profile) {
        mProfile = profile;
        // A new context starts at folder -1, whereas resetState and from() use 0. updateTransport
        // must run after mProfile is set because it reads it.
        mFolderId = -1L;
        mFolderLogins = new HashMap<Long, FolderLoginParams>();
        updateTransport();
    }

    private BaseMailboxContext(BaseMailboxContext context) {
        mProfile = context.mProfile;
        // The map is shared, not duplicated, so adding or clearing folder logins on a copy also
        // changes the original; reassigning the folder id or profile on one does not affect the
        // other.
        mFolderLogins = context.mFolderLogins;
        mFolderId = context.mFolderId;
        mTransport = context.mTransport;
    }

    @Override
    public Transport getTransport() {
        return mTransport;
    }

    @Override
    public MailboxProfile getProfile() {
        return mProfile;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    @Override
    public FolderLoginParams getFolderLogin(long folderId) {
        return mFolderLogins.get(folderId);
    }

    @Override
    public Collection<FolderLoginParams> getFolderLogins() {
        return mFolderLogins.values();
    }

    @Override
    public void addFolderLogin(long folderId, String folderLogin) {
        FolderLoginParams folderLoginParams = new FolderLoginParams(folderId, folderLogin);
        mFolderLogins.put(folderId, folderLoginParams);
    }

    @Override
    public <P> boolean isFeatureSupported(MailFeature<P> feature, P... params) {
        for (MailFeature.FeatureRequirement<P> requirement : feature.getRequirements()) {
            // A feature is supported only if every requirement accepts this context and params.
            // The first failing requirement ends the loop, and a feature with no requirements
            // counts as supported.
            if (!requirement.isSatisfied(this, params)) {
                return false;
            }
        }
        return true;
    }

    void setProfile(MailboxProfile profile) {
        mProfile = profile;
        updateTransport();
        // Order matters: the transport is rebuilt from the new profile, then folder logins and the
        // folder id are reset so nothing from the old profile carries over.
        resetState();
    }

    private void updateTransport() {
        // A null profile falls back to an HTTP transport, so a transport is still created when
        // there is no profile.
        if (mProfile != null) {
            mTransport = mProfile.getTransportType().createTransport();
        } else {
            mTransport = MailboxProfile.TransportType.HTTP.createTransport();
        }
    }

    void resetState() {
        mFolderLogins.clear();
        mFolderId = 0L;
    }

    public void setFolder(long folderId) {
        mFolderId = folderId;
    }

    @Override
    public void clearFolderLogins() {
        LOG.d("clearFolderLogins()...");
        mFolderLogins.clear();
    }

    @Override
    public void clearFolderLogin(long folderId) {
        LOG.d("clearFolderLogin(folderId = " + folderId + ")...");
        mFolderLogins.remove(folderId);
    }

    @Override
    public boolean wasFolderLogin() {
        return mFolderLogins.size() > 0;
    }

    public static boolean isValidProfile(Context context, String currentProfile) {
        // Empty or null logins are rejected before the account manager is asked.
        return !TextUtils.isEmpty(currentProfile) && !MailboxProfile.isUnauthorized(currentProfile, Authenticator.getAccountManagerWrapper(context));
    }

    public static BaseMailboxContext from(Account account, Context context) {
        MailboxProfile profile = new MailboxProfile(account.name, null);
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context);
        String typeData = accountManager.getUserData(account, "type");
        // Missing user data falls back to the default type; a stored value that is not a valid
        // enum name makes valueOf throw IllegalArgumentException.
        profile.setType(TextUtils.isEmpty(typeData) ? Authenticator.Type.getDefaultType() : Authenticator.Type.valueOf(typeData));
        String transportData = accountManager.getUserData(account, "transport_type");
        // The profile returned by switchTransport is the one kept. The same default fallback and
        // valueOf rule apply to the transport type.
        profile = profile.switchTransport(TextUtils.isEmpty(transportData) ? MailboxProfile.DEFAULT_TRANSPORT_TYPE :
                MailboxProfile.TransportType.valueOf(transportData));
        BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);
        mailboxContext.setFolder(0);
        return mailboxContext;
    }

    public BaseMailboxContext getCopy() {
        return new BaseMailboxContext(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BaseMailboxContext that = (BaseMailboxContext) o;

        // Equality covers folder id, profile and transport; folder logins are ignored, so contexts
        // that differ only in logins are equal.
        if (mFolderId != that.mFolderId) return false;
        if (mProfile != null ? !mProfile.equals(that.mProfile) : that.mProfile != null) return false;
        if (mTransport != null ? !mTransport.equals(that.mTransport) : that.mTransport != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = mProfile != null ? mProfile.hashCode() : 0;
        // Folds the 64-bit folder id into an int by XORing the high 32 bits into the low ones
        // before the cast.
        result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
        result = 31 * result + (mTransport != null ? mTransport.hashCode() : 0);
        return result;
    }
}
