package ru.pelraro.mailbox.cmd.server;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Tells whether a folder list from the server can be used: it must hold the inbox and no id twice.
 */
public class FolderListValidator {

    private final Collection<MailBoxFolder> mFolders;
    private String mErrorMessage;

    public FolderListValidator(Collection<MailBoxFolder> folders) {
        mFolders = folders;
    }

    public boolean isValid() {
        Set<Long> ids = new HashSet<>();
        boolean hasInbox = false;
        for (MailBoxFolder folder : mFolders) {
            hasInbox |= MailBoxFolder.isIncoming(folder);
            if (!ids.add(folder.getId())) {
                mErrorMessage = "duplicate folder id " + folder.getId();
                return false;
            }
        }
        if (!hasInbox) {
            mErrorMessage = "no inbox in " + ids.size() + " folders";
            return false;
        }
        mErrorMessage = null;
        return true;
    }

    /**
     * Why the last isValid() call said no, or null.
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
