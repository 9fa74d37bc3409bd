package ru.pelraro.mailbox;

import java.io.Serializable;

/**
 * The password given for one protected folder of the mailbox.
 */
public class FolderLoginParams implements Serializable {

    private static final long serialVersionUID = -6040719254843113217L;

    private final long mFolderId;
    private final String mLogin;
    private String mError;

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

    /**
     * The name the legacy API knows the folder by: its id.
     */
    public String folderName() {
        return String.valueOf(mFolderId);
    }

    /**
     * Keeps the message to show the user for a failed login of this folder.
     */
    public void showError(String error) {
        mError = error;
    }
}
