package ru.pelraro.mailbox.content.impl;

import ru.pelraro.mailbox.content.AccessibilityException;

/**
 * A folder an access check names is not known to the mailbox.
 */
public class FolderResolveException extends AccessibilityException {

    private static final long serialVersionUID = 3094781164250336671L;

    private final long mFolderId;

    public FolderResolveException(long folderId) {
        super("Cannot resolve folder " + folderId);
        mFolderId = folderId;
    }

    public long getFolderId() {
        return mFolderId;
    }
}
