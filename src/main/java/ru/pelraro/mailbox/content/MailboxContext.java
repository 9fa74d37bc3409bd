package ru.pelraro.mailbox.content;

import java.util.Collection;

import ru.pelraro.mailbox.FolderLoginParams;

/**
 * One mailbox session: the account, the transport it talks through, the current folder and the
 * passwords given for protected folders.
 */
public interface MailboxContext {

    MailboxProfile getProfile();

    Transport getTransport();

    long getFolderId();

    FolderLoginParams getFolderLogin(long folderId);

    Collection<FolderLoginParams> getFolderLogins();

    void addFolderLogin(long folderId, String folderLogin);

    void clearFolderLogins();

    void clearFolderLogin(long folderId);

    boolean wasFolderLogin();

    <P> boolean isFeatureSupported(MailFeature<P> feature, P... params);
}
