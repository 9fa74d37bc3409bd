/*
 * A fluent builder that gathers access checks and then runs an action only if they pass. Each
 * with/without call forwards a setting to one shared PendingAccessChecker and returns the builder
 * typed as T, so subclasses keep their own type through the chain. doAction first calls
 * performChecks, which lets the checker throw AccessibilityException before anything runs. The
 * builder also acts as the checker's FolderResolver, looking folders up through the data manager.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import java.util.concurrent.Callable;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ActionBuilder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;

public class ActionBuilderImpl<T extends ActionBuilderImpl<?>> implements ActionBuilder<T>, PendingAccessChecker.FolderResolver {

    private final Context mContext;

    private final CommonDataManager mDataManager;

    private MailboxContext mMailboxContext;

    private AccessCallBackHolder mAccessCallBackHolder;

    private final PendingAccessChecker mAccessChecker;

    public ActionBuilderImpl(Context context, CommonDataManager dataManager) {
        mContext = context;
        mDataManager = dataManager;
        // The default mailbox context comes from the data manager; withCustomProfile may replace
        // it later.
        mMailboxContext = mDataManager.getMailboxContext();
        // Passing this registers the builder as folder resolver, so the checker can call
        // resolveFolder while executing checks.
        mAccessChecker = new PendingAccessChecker(context, mMailboxContext, mDataManager, this);
    }

    @Override
    public T withCustomProfile(MailboxProfile profile) {
        // The checker holds its own context reference, so it must be updated too. Otherwise checks
        // would run against the old profile.
        mMailboxContext = new BaseMailboxContext(profile);
        mAccessChecker.setMailboxContext(mMailboxContext);
        return thisImpl();
    }

    @Override
    public T withoutAuthorizedAccessCheck() {
        mAccessChecker.disableAuthorizedAccessCheck();
        return thisImpl();
    }

    @Override
    public T withoutPinAccessCheck() {
        mAccessChecker.disablePinAccessCheck();
        return thisImpl();
    }

    @Override
    public T withAccessCallBack(AccessCallBackHolder accessCallBackHolder) {
        // This stays null unless set, and resolveFolder hands it to the data manager as is.
        mAccessCallBackHolder = accessCallBackHolder;
        return thisImpl();
    }

    protected AccessCallBackHolder getAccessCallBackHolder() {
        return mAccessCallBackHolder;
    }

    @Override
    public T withoutDataManagerCheck() {
        mAccessChecker.disableDataManagerCheck();
        return thisImpl();
    }

    @Override
    public T withFolderAccessCheck(long folderId) {
        mAccessChecker.addFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withoutAllFoldersAccessCheck() {
        mAccessChecker.disableAllFoldersAccessCheck();
        return thisImpl();
    }

    @Override
    public T withPendingAccessCheck(long folderId) {
        mAccessChecker.addPendingFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withoutAccessCheck(long folderId) {
        mAccessChecker.skipFolderAccessCheck(folderId);
        return thisImpl();
    }

    @Override
    public T withPermissionCheck(Permission permission) {
        mAccessChecker.addPermissionCheck(permission);
        return thisImpl();
    }

    @Override
    public T doAction(AccessAction action) throws AccessibilityException {
        performChecks();
        // This line is reached only when performChecks returned without throwing.
        action.run();
        return thisImpl();
    }

    public <R> R doAction(Callable<R> callable) throws AccessibilityException {
        performChecks();
        try {
            return callable.call();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void performChecks() throws AccessibilityException {
        mAccessChecker.executeChecks();
    }

    protected MailboxContext getMailboxContext() {
        return mMailboxContext;
    }

    @Override
    public MailBoxFolder resolveFolder(long folderId) throws FolderResolveException {
        // Uses the current mailbox context, so a profile set by withCustomProfile applies to
        // folder lookups.
        return mDataManager.getFolder(mAccessCallBackHolder, folderId, mMailboxContext.getProfile());
    }

    protected PendingAccessChecker getAccessChecker() {
        return mAccessChecker;
    }

    protected Context getContext() {
        return mContext;
    }

    public CommonDataManager getDataManager() {
        return mDataManager;
    }

    protected T thisImpl() {
        // The cast is unchecked and holds only when a subclass passes its own type as T.
        return (T) this;
    }
}
