/*
 * Decides when the folder list must be reloaded: when it is empty, when FolderListValidator
 * rejects it, or when RELOAD_FOLDERS_PERIOD calls have passed since the last reload.
 */
package ru.pelraro.mailbox.content.impl;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.FolderListValidator;
import ru.pelraro.mailbox.content.MailBoxFolder;

class ReloadFoldersStrategy {
    protected static final int RELOAD_FOLDERS_PERIOD = 20;
    private int mRunCount;

    public boolean needReloadFolders(List<MailBoxFolder> sourceFolders) {
        // The empty check short-circuits, so no validator is built for an empty list.
        boolean needReloadFolders = sourceFolders.size() == 0 ||
                !new FolderListValidator(sourceFolders).isValid() || needPeriodicRefresh();
        if (needReloadFolders) {
            // After a reset the counter is incremented to 1, so with a valid list the 20th call
            // after a reload returns true again.
            resetCounter();
        }
        mRunCount += 1;
        return needReloadFolders;
    }

    private void resetCounter() {
        mRunCount = 0;
    }

    private boolean needPeriodicRefresh() {
        return mRunCount >= RELOAD_FOLDERS_PERIOD;
    }
}
