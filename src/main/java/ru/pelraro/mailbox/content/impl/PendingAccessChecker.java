/*
 * The chained add, skip and disable calls only record settings; nothing is checked until
 * executeChecks runs. That method builds a new MailboxAccessChecker from the current context and
 * data manager, then runs the enabled checks through it. Folder ids are kept in insertion-ordered
 * sets, so a duplicate id is checked once and ids are checked in the order they were added. The
 * FolderResolver turns each id into the folder object that gets checked.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.Permission;

/**
 * Collects the access checks of an action and runs them together in {@link #executeChecks()}:
 * data manager, PIN, authorization and permissions (each unless disabled), then the folders.
 * A folder added with {@link #addFolderAccessCheck} must resolve; a pending folder (one the action
 * itself touches, e.g. a move target) is checked only if it resolves.
 */
public class PendingAccessChecker {

    private final Context mContext;
    private final CommonDataManager mDataManager;
    private final FolderResolver mFolderResolver;
    /**
     * Not final because setMailboxContext replaces it. The new value takes effect at the next
     * executeChecks, since each run builds its checker anew.
     */
    private MailboxContext mMailboxContext;

    private boolean mCheckDataManager = true;
    private boolean mCheckPin = true;
    private boolean mCheckAuthorized = true;
    private boolean mCheckFolders = true;
    private final Set<Long> mFolderChecks = new LinkedHashSet<>();
    private final Set<Long> mPendingFolderChecks = new LinkedHashSet<>();
    /**
     * Skipped ids override both folder sets, whichever order the skip and add calls came in.
     */
    private final Set<Long> mSkippedFolders = new HashSet<>();
    private final List<Permission> mPermissions = new ArrayList<>();

    public PendingAccessChecker(Context context, MailboxContext mailboxContext, CommonDataManager dataManager,
                                FolderResolver folderResolver) {
        mContext = context;
        mMailboxContext = mailboxContext;
        mDataManager = dataManager;
        mFolderResolver = folderResolver;
    }

    public void setMailboxContext(MailboxContext mailboxContext) {
        mMailboxContext = mailboxContext;
    }

    public PendingAccessChecker disableDataManagerCheck() {
        mCheckDataManager = false;
        return this;
    }

    public PendingAccessChecker disablePinAccessCheck() {
        mCheckPin = false;
        return this;
    }

    public PendingAccessChecker disableAuthorizedAccessCheck() {
        mCheckAuthorized = false;
        return this;
    }

    public PendingAccessChecker disableAllFoldersAccessCheck() {
        mCheckFolders = false;
        return this;
    }

    public PendingAccessChecker addFolderAccessCheck(long folderId) {
        mFolderChecks.add(folderId);
        return this;
    }

    public PendingAccessChecker addPendingFolderAccessCheck(long folderId) {
        mPendingFolderChecks.add(folderId);
        return this;
    }

    public PendingAccessChecker skipFolderAccessCheck(long folderId) {
        mSkippedFolders.add(folderId);
        return this;
    }

    public PendingAccessChecker addPermissionCheck(Permission permission) {
        mPermissions.add(permission);
        return this;
    }

    public void executeChecks() throws AccessibilityException {
        MailboxAccessChecker checker = new MailboxAccessChecker(mContext, mMailboxContext, mDataManager);
        if (mCheckDataManager) {
            checker.checkDataManagerAccess();
        }
        if (mCheckPin) {
            checker.checkPinAccess();
        }
        if (mCheckAuthorized) {
            checker.checkAuthorizedAccess();
        }
        // Permissions are checked even when folder checks are disabled. With no permissions added,
        // the permission check does not run at all.
        if (!mPermissions.isEmpty()) {
            checker.checkPermissions(mPermissions.toArray(new Permission[0]));
        }
        if (!mCheckFolders) {
            return;
        }
        // A required folder that resolves to null fails with FolderResolveException instead of
        // passing. For example, adding 7 when no folder 7 is known throws before any later folder
        // is looked at.
        for (Long folderId : mFolderChecks) {
            if (!mSkippedFolders.contains(folderId)) {
                MailBoxFolder folder = mFolderResolver.resolveFolder(folderId);
                if (folder == null) {
                    throw new FolderResolveException(folderId);
                }
                checker.checkFolderAccess(folder);
            }
        }
        for (Long folderId : mPendingFolderChecks) {
            // An id that is in both sets was already checked as required, so it is not resolved
            // twice. A pending id that resolves to null passes, because checkFolderAccess ignores
            // null, but a FolderResolveException thrown by the resolver itself still propagates.
            if (!mSkippedFolders.contains(folderId) && !mFolderChecks.contains(folderId)) {
                checker.checkFolderAccess(mFolderResolver.resolveFolder(folderId));
            }
        }
    }

    public interface FolderResolver {
        MailBoxFolder resolveFolder(long folderId) throws FolderResolveException;
    }
}
