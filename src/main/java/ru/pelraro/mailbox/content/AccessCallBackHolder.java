package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * The caller of a data manager request, told when the request fails for want of access: the
 * failure goes to the error delegate together with the callback that learns how it was resolved.
 * Either may be null; with no delegate the failure is dropped.
 */
public class AccessCallBackHolder {

    private final AccessibilityErrorDelegate mErrorDelegate;
    private final AccessCallBack mAccessCallBack;

    public AccessCallBackHolder(AccessibilityErrorDelegate errorDelegate, AccessCallBack accessCallBack) {
        mErrorDelegate = errorDelegate;
        mAccessCallBack = accessCallBack;
    }

    public void onAuthAccessDenied(MailboxProfile profile) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onAuthAccessDenied(mAccessCallBack, profile);
        }
    }

    public void onFolderAccessDenied(MailBoxFolder folder) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onFolderAccessDenied(mAccessCallBack, folder);
        }
    }

    public void onCannotResolveFolder(long folderId) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onCannotResolveFolder(mAccessCallBack, folderId);
        }
    }

    public void onPinAccessDenied() {
        if (mErrorDelegate != null) {
            mErrorDelegate.onPinAccessDenied(mAccessCallBack);
        }
    }

    public void onPermissionDenied(List<Permission> permissions) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onPermissionDenied(mAccessCallBack, permissions);
        }
    }

    public void onDataManagerNotReady(DataManager dataManager) {
        if (mErrorDelegate != null) {
            mErrorDelegate.onDataManagerNotReady(mAccessCallBack, dataManager);
        }
    }

    public void onAccessibilityException() {
        if (mErrorDelegate != null) {
            mErrorDelegate.onAccessibilityException(mAccessCallBack);
        }
    }

    @Override
    public String toString() {
        return "AccessCallBackHolder{delegate=" + mErrorDelegate + ", callBack=" + mAccessCallBack + '}';
    }
}
