package ru.pelraro.mailbox.content;

/**
 * The caller of a data manager request, told when the request fails for want of access.
 */
public interface AccessCallBackHolder {

    void onAuthAccessDenied(MailboxProfile profile);

    void onFolderAccessDenied(MailBoxFolder folder);

    void onCannotResolveFolder(long folderId);
}
