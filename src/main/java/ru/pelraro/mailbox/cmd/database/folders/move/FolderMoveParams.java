/*
 * Builds the parameter object for moving folders: an account, a target folder id and one
 * FolderInfo per moved item. The two static factories wrap either a MetaThread list or a
 * MailBoxFolder list in an ItemSource adapter. create then reads that adapter by position and
 * copies id, modification time and last message id into FolderInfo entries. The account comes from
 * the first item of the list, or is empty when the list is empty, so the items are taken to share
 * one account.
 */
package ru.pelraro.mailbox.cmd.database.folders.move;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.folders.FolderInfo;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MetaThread;

public class FolderMoveParams {

    private final String account;
    private final long folderId;
    /**
     * One entry per moved item, in source list order; MoveFoldersCommand hands this list to the
     * thread move step, and the database update step reads it through the same params.
     */
    private final List<FolderInfo> entries;

    public FolderMoveParams(String account, long folderId, List<FolderInfo> entries) {
        this.account = account;
        this.folderId = folderId;
        this.entries = entries;
    }

    public static FolderMoveParams fromMetaThreads(List<MetaThread> metaThreads, long targetFolderId) {
        // Only the first thread's account is read; an empty list gives an empty account and zero
        // entries, while targetFolderId is still kept.
        String account = metaThreads.isEmpty() ? "" : metaThreads.get(0).getAccount();
        return create(new MetaThreadSource(metaThreads, account, targetFolderId));
    }

    public static FolderMoveParams fromFolders(List<MailBoxFolder> folders, long targetFolderId) {
        String account = folders.isEmpty() ? "" : folders.get(0).getAccountName();
        return create(new MailBoxFolderSource(folders, account, targetFolderId));
    }

    /**
     * Copies each source position into a FolderInfo, so the list has exactly source.size() entries
     * in source order; for example, two folders give two entries carrying the folders' own ids.
     */
    private static <T> FolderMoveParams create(ItemSource<T> source) {
        List<FolderInfo> list = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            list.add(new FolderInfo(source.getIdAt(i), source.getModifiedAt(i), source.getLastMessageIdAt(i)));
        }
        String login = source.getAccount();
        long folderId = source.getFolderId();
        return new FolderMoveParams(login, folderId, list);
    }

    public String getAccount() {
        return account;
    }

    public long getFolderId() {
        return folderId;
    }

    public List<FolderInfo> getEntries() {
        return entries;
    }

    /**
     * Adapter that lets create read id, modification time and last message id by index from either
     * item type, with the account and target folder carried alongside.
     */
    private static abstract class ItemSource<T> {

        final List<T> items;
        private final String account;
        private final long folderId;

        ItemSource(List<T> items, String account, long folderId) {
            // The caller's list is wrapped in a read-only view, so the adapter cannot change it,
            // but changes the caller makes still show through.
            this.items = Collections.unmodifiableList(items);
            this.account = account;
            this.folderId = folderId;
        }

        int size() {
            return items.size();
        }

        String getAccount() {
            return account;
        }

        long getFolderId() {
            return folderId;
        }

        abstract long getIdAt(int position);
        abstract long getModifiedAt(int position);
        abstract String getLastMessageIdAt(int position);
    }

    private static class MailBoxFolderSource extends ItemSource<MailBoxFolder> {

        MailBoxFolderSource(List<MailBoxFolder> folders, String account, long folderId) {
            super(folders, account, folderId);
        }

        long getIdAt(int position) {
            return items.get(position).getId();
        }

        long getModifiedAt(int position) {
            return items.get(position).getServerLastModified();
        }

        String getLastMessageIdAt(int position) {
            return items.get(position).getServerLastMessageId();
        }
    }

    private static class MetaThreadSource extends ItemSource<MetaThread> {

        MetaThreadSource(List<MetaThread> metaThreads, String account, long folderId) {
            super(metaThreads, account, folderId);
        }

        /**
         * For threads the entry id is the thread's folder id and the modification time is the
         * thread date, whereas MailBoxFolderSource uses the folder's own id and its server
         * last-modified time.
         */
        long getIdAt(int position) {
            return items.get(position).getFolderId();
        }

        long getModifiedAt(int position) {
            return items.get(position).getDate();
        }

        String getLastMessageIdAt(int position) {
            return items.get(position).getServerLastMessageId();
        }
    }

}
