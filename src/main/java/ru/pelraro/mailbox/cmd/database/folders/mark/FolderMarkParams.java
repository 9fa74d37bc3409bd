/*
 * Builds the fixed inputs of a folder-wide mark from either folder rows or meta threads. Each
 * source item becomes one FolderInfo with its folder id, a time and the server's last message id,
 * kept in input order. The list is wrapped read-only, and a single account string serves all
 * entries.
 */
package ru.pelraro.mailbox.cmd.database.folders.mark;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.folders.FolderInfo;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Describes a mark of whole folders: the account, the operation and one FolderInfo per folder. A
 * meta thread stands for its folder.
 */
public class FolderMarkParams {

    private final String mAccount;
    private final MarkOperation mMarkOperation;
    private final List<FolderInfo> mEntries;

    private FolderMarkParams(String account, MarkOperation markOperation, List<FolderInfo> entries) {
        mAccount = account;
        mMarkOperation = markOperation;
        // The wrapper stops callers from adding or removing entries through getEntries. It wraps
        // the list built in a factory, and only this object holds that list.
        mEntries = Collections.unmodifiableList(entries);
    }

    /**
     * The account is taken from the first folder; all folders share it.
     */
    public static FolderMarkParams create(List<MailBoxFolder> folders, MarkOperation markOperation) {
        List<FolderInfo> entries = new ArrayList<>();
        for (MailBoxFolder folder : folders) {
            entries.add(new FolderInfo(folder.getId(), folder.getServerLastModified(), folder.getServerLastMessageId()));
        }
        // An empty input gives an empty account and no entries. Only the first folder's account is
        // read; the accounts of the other folders are not checked.
        String account = folders.isEmpty() ? "" : folders.get(0).getAccountName();
        return new FolderMarkParams(account, markOperation, entries);
    }

    public static FolderMarkParams fromMetaThreads(List<MetaThread> metaThreads, MarkOperation markOperation) {
        List<FolderInfo> entries = new ArrayList<>();
        for (MetaThread metaThread : metaThreads) {
            // The meta thread's date fills the FolderInfo slot that a folder's server
            // last-modified time fills in create.
            entries.add(new FolderInfo(metaThread.getFolderId(), metaThread.getDate(), metaThread.getServerLastMessageId()));
        }
        String account = metaThreads.isEmpty() ? "" : metaThreads.get(0).getAccount();
        return new FolderMarkParams(account, markOperation, entries);
    }

    public String getAccount() {
        return mAccount;
    }

    public MarkOperation getMarkOperation() {
        return mMarkOperation;
    }

    public List<FolderInfo> getEntries() {
        return mEntries;
    }
}
