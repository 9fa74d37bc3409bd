package ru.pelraro.ui;

import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Told when a folder or an account is picked in the navigation drawer.
 */
public interface FolderSelectionListener {

    void onFolderSelected(Long folderId);

    void onAccountSelected(MailboxProfile profile);
}
