package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * A screen that can reload a folder of the current account.
 */
public interface FolderRefresher {

    void refreshFolder(MailBoxFolder folder);
}
