package ru.pelraro.mailbox.content;

import java.util.List;

/**
 * Resolves a denied access for the caller: sign-in, folder password, PIN, permissions, a data
 * manager not ready yet, a screen not resumed. The callback is told how it ended.
 */
public interface AccessibilityErrorDelegate {

    void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile);

    void onFolderAccessDenied(AccessCallBack callBack, MailBoxFolder folder);

    void onPinAccessDenied(AccessCallBack callBack);

    void onPermissionDenied(AccessCallBack callBack, List<Permission> permissions);

    void onDataManagerNotReady(AccessCallBack callBack, DataManager dataManager);

    void onAccessibilityException(AccessCallBack callBack);

    void onActivityNotResumed(AccessCallBack callBack);

    void onCannotResolveFolder(AccessCallBack callBack, long folderId);
}
