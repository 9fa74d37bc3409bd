/*
 * Callback that receives the list of mailbox folders once they have been loaded.
 */
package ru.pelraro.fragments.mailbox;

import java.util.List;

import ru.pelraro.mailbox.content.MailBoxFolder;

public interface FoldersListener {
    void onFoldersLoaded(List<MailBoxFolder> folders);
}
