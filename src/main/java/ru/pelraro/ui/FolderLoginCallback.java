package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Told by the folder password dialogs how a folder login ended.
 */
public interface FolderLoginCallback {

    void onFolderLoginCompleted(MailBoxFolder folder);

    void onFolderLoginDenied();

    void onFolderLoginCancelled(MailBoxFolder folder);
}
