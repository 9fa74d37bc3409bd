/*
 * Each check either throws an AccessibilityException or returns this same checker, so callers
 * chain the checks they need and the first failure stops the rest. The data-manager and folder
 * checks work directly on the fields. The PIN, authorization and permission checks each build a
 * new access object from the stored context and run its check. PendingAccessChecker creates one
 * checker per executeChecks call and decides which of these methods run.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;

import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AuthAccess;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.mailbox.content.PinAccess;

/**
 * Runs access checks at once, in the order they are called; the first failed check throws.
 */
public class MailboxAccessChecker {

    private final Context mContext;
    private final MailboxContext mMailboxContext;
    private final CommonDataManager mDataManager;

    public MailboxAccessChecker(Context context, MailboxContext mailboxContext, CommonDataManager dataManager) {
        mContext = context;
        mMailboxContext = mailboxContext;
        mDataManager = dataManager;
    }

    public MailboxAccessChecker checkDataManagerAccess() throws AccessibilityException {
        // A null manager fails the same way as an uninitialized one; the null test comes first so
        // isInitialized is never called on null.
        if (mDataManager == null || !mDataManager.isInitialized()) {
            throw new DataManagerAccessException();
        }
        return this;
    }

    public MailboxAccessChecker checkPinAccess() throws AccessibilityException {
        new PinAccess(mContext).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkAuthorizedAccess() throws AccessibilityException {
        new AuthAccess(mContext, mMailboxContext).checkAccess();
        return this;
    }

    public MailboxAccessChecker checkPermissions(Permission... permissions) throws AccessibilityException {
        new PermissionAccess(mContext, Arrays.asList(permissions)).checkAccess();
        return this;
    }

    /**
     * A password-protected folder is open only after a folder login with a non-empty login value
     * (the password the server accepted), the same rule the search applies.
     */
    public MailboxAccessChecker checkFolderAccess(MailBoxFolder folder) throws AccessibilityException {
        // A null folder, or one without restricted access, passes without looking at folder
        // logins. This happens, for example, when PendingAccessChecker hands in a pending folder
        // that resolved to null.
        if (folder != null && folder.isAccessRestricted()) {
            FolderLoginParams folderLogin = mMailboxContext.getFolderLogin(folder.getId());
            // A login entry whose login value is empty counts the same as having no entry at all.
            if (folderLogin == null || TextUtils.isEmpty(folderLogin.getLogin())) {
                throw new FolderAccessException(folder);
            }
        }
        return this;
    }

    public static class DataManagerAccessException extends AccessibilityException {
        private static final long serialVersionUID = -1546309418726541470L;

        public DataManagerAccessException() {
            super("Data manager is not initialized");
        }
    }

    public static class FolderAccessException extends AccessibilityException {
        private static final long serialVersionUID = 6617723594810259383L;

        private final MailBoxFolder mFolder;

        /**
         * The folder must not be null, since the message is built from its id; checkFolderAccess
         * throws this only for a non-null folder.
         */
        public FolderAccessException(MailBoxFolder folder) {
            super("Folder access denied: " + folder.getId());
            mFolder = folder;
        }

        public MailBoxFolder getFolder() {
            return mFolder;
        }
    }
}
