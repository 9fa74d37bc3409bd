package ru.pelraro.mailbox;

import java.io.Serializable;

/**
 * The password given for one protected folder of the mailbox.
 */
public class FolderLoginParams implements Serializable {

    private static final long serialVersionUID = -6040719254843113217L;

    private final long mFolderId;
    private final String mLogin;

    public FolderLoginParams(long folderId, String login) {
        mFolderId = folderId;
        mLogin = login;
    }

    public long getFolderId() {
        return mFolderId;
    }

    /**
     * The folder's password.
     */
    public String getLogin() {
        return mLogin;
    }
}
