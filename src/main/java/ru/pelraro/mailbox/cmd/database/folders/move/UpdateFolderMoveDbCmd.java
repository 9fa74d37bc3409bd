/*
 * Applies a folder move to the local database. First it sets the target folder's message and
 * unread counts to the sums over the target and all moved folders, and copies them to the target's
 * meta thread. It then updates the folders, messages, threads, folder counters and meta threads
 * through the UpdateFolderBase helpers, which call back into the overrides here for column values:
 * zeroed counts, messages reassigned to the target, adjusted change bits and reset sync flags.
 * Changed rows are recorded with saveUndo, and the response carries the total updated row count
 * together with the undo info.
 */
package ru.pelraro.mailbox.cmd.database.folders.move;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.database.BaseThreadsAndMailsDbCmd;
import ru.pelraro.mailbox.cmd.database.CounterUpdater;
import ru.pelraro.mailbox.cmd.database.folders.FolderInfo;
import ru.pelraro.mailbox.cmd.database.folders.UpdateFolderBase;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.util.JsonUtils;

public class UpdateFolderMoveDbCmd extends UpdateFolderBase<FolderMoveParams, MailBoxFolder, Integer> {

    private final String account;
    private final List<FolderInfo> entries;
    private final long targetFolderId;
    /**
     * Holds the target folder id first, then every moved folder id; used by the sum query and the
     * folder counter update.
     */
    private final List<Long> folderIds = new ArrayList<>();
    private final List<Long> entryIds;

    public UpdateFolderMoveDbCmd(Context context, FolderMoveParams params) {
        super(context, MailBoxFolder.class, params);
        targetFolderId = params.getFolderId();

        entries = params.getEntries();
        entryIds = collectEntryIds();
        folderIds.add(targetFolderId);
        folderIds.addAll(entryIds);

        account = params.getAccount();
    }

    @Override
    public CommonResponse<MailBoxFolder, Integer> request(@NonNull Dao<MailBoxFolder, Integer> dao) throws SQLException {
        int result = 0;

        // Counts are summed and written before any of the later steps change rows.
        result += updateFolderCounts();
        result += updateFolders(account, entries);
        result += updateMessages(account, entryIds);
        result += updateThreads(account, entryIds);
        result += updateFolderCounters(account, folderIds);
        result += updateMetaThreads(account, entryIds);
        // Recomputes the counters of each moved folder through CounterUpdater, recording undo
        // through UndoDaoCallbacks; its changes are not added to the returned count.
        updateMovedFolders();
        return new CommonResponse<>(result, getUndoInfo());
    }

    private int updateFolderCounts() throws SQLException {
        int result = 0;
        Dao<MailBoxFolder, Integer> folderDao = getDao(MailBoxFolder.class);
        QueryBuilder<MailBoxFolder, Integer> folderQuery = folderDao.queryBuilder();

        QueryBuilder<MailBoxFolder, Integer> queryBuilder = folderDao.queryBuilder();
        // Sums over the target and moved folders of this account; for example, a target with 5
        // messages (1 unread) and a moved folder with 3 (2 unread) give 8 and 3.
        queryBuilder.where().eq("account", account).and().in("_id", folderIds);
        queryBuilder.selectRaw("SUM(msg_count)", "SUM(unread_count)");
        GenericRawResults<String[]> results = folderDao.queryRaw(queryBuilder.prepareStatementString());

        String[] firstResult = results.getFirstResult();
        int msgCount = Integer.parseInt(firstResult[0]);
        int unreadCount = Integer.parseInt(firstResult[1]);

        UpdateBuilder<MailBoxFolder, Integer> builder = folderDao.updateBuilder();
        Where<MailBoxFolder, Integer> where = folderQuery.where().eq("account", account).and().eq("_id", targetFolderId);
        // The target folder row matched by folderQuery is saved for undo before the update below
        // executes.
        saveUndo("folder", MailBoxFolder.class, folderQuery);
        builder.setWhere(where);
        builder.updateColumnValue("msg_count", msgCount);
        builder.updateColumnValue("unread_count", unreadCount);
        result += builder.update();
        // The same sums are written to the meta thread of the target folder, if one exists.
        result += updateMetaThreadCounts(msgCount, unreadCount);
        return result;
    }

    private int updateMetaThreadCounts(int msgCount, int unreadCount) throws SQLException {
        int result = 0;
        QueryBuilder<MetaThread, Long> metaThreadLongQueryBuilder = this.<MetaThread, Long>getDao(MetaThread.class).queryBuilder();
        Where<MetaThread, Long> where = metaThreadLongQueryBuilder.where().eq("account", account).and().eq("folder_id", targetFolderId);

        // Undo is saved and the update run only when a meta thread row exists for the target
        // folder; otherwise zero rows are reported.
        MetaThread metaThread = metaThreadLongQueryBuilder.queryForFirst();
        if (metaThread != null) {
            saveUndo("meta_threads", MetaThread.class, metaThreadLongQueryBuilder);
            UpdateBuilder<MetaThread, Long> metaThreadLongUpdateBuilder = this.<MetaThread, Long>getDao(MetaThread.class).updateBuilder();
            metaThreadLongUpdateBuilder.setWhere(where);
            metaThreadLongUpdateBuilder.updateColumnValue("messages_count", msgCount);
            metaThreadLongUpdateBuilder.updateColumnValue("new_emails_count", unreadCount);
            // new_emails_count and unread_count both receive the unread sum.
            metaThreadLongUpdateBuilder.updateColumnValue("unread_count", unreadCount);
            result += metaThreadLongUpdateBuilder.update();
        }
        return result;
    }

    @Override
    protected void resetSyncFlags(UpdateBuilder<MailBoxFolder, Long> updateBuilder) throws SQLException {
        updateBuilder.updateColumnValue("is_synced", false);
        updateBuilder.updateColumnValue("messages_last_modified", 1);
        updateBuilder.updateColumnValue("threads_last_modified", 1);
    }

    @Override
    protected void updateMessageChanges(UpdateBuilder<MailMessage, Integer> updateBuilder) throws SQLException {
        // bits of the "changes" column: set 4, clear 2 and 8
        Map<Integer, Boolean> map = new HashMap<>();
        map.put(4, true);
        map.put(2, false);
        map.put(8, false);
        updateBuilder.updateColumnExpression("changes", BaseThreadsAndMailsDbCmd.buildBitsExpression("changes", map));
    }

    @Override
    protected void updateMessageFolder(Where<MailMessage, Integer> where, UpdateBuilder<MailMessage, Integer> builder) throws SQLException {
        // Every matched message gets the target folder id; the where argument is not used here.
        builder.updateColumnValue("mFolder", targetFolderId);
    }

    @Override
    protected int clearFolderCounts(UpdateBuilder<MailBoxFolder, Integer> builder) throws SQLException {
        int result = 0;
        builder.updateColumnValue("msg_count", 0);
        builder.updateColumnValue("unread_count", 0);

        result += builder.update();
        return result;
    }

    @Override
    protected int clearMetaThreadCounts(UpdateBuilder<MetaThread, Long> builder) throws SQLException {
        int result = 0;
        builder.updateColumnValue("unread_count", 0);
        // Sender and domain lists are reset to the serialized form of an empty list instead of
        // being left unset.
        builder.updateColumnValue("last_senders", JsonUtils.serializeStringList(Collections.<String>emptyList()));
        builder.updateColumnValue("last_domains", JsonUtils.serializeStringList(Collections.<String>emptyList()));
        builder.updateColumnValue("new_emails_count", 0);
        builder.updateColumnValue("messages_count", 0);
        result += builder.update();
        return result;
    }

    private void updateMovedFolders() throws SQLException {
        UndoDaoCallbacks daoCallbacks = new UndoDaoCallbacks();
        for (long id : entryIds) {
            new CounterUpdater(daoCallbacks, account, id, getContext()).update();
        }
    }

    /**
     * Keeps the order of entries, so entryIds.get(i) belongs to entries.get(i).
     */
    private List<Long> collectEntryIds() {
        List<Long> entryIds = new ArrayList<>(entries.size());
        for (FolderInfo entry : entries) {
            entryIds.add(entry.getFolderId());
        }
        return entryIds;
    }

    /**
     * Gives CounterUpdater this command's DAOs and undo log, so its counter changes are recorded
     * in the same undo info as the move.
     */
    private class UndoDaoCallbacks implements CounterUpdater.DaoCallback {
        @Override
        public <T> Dao<T, Integer> getDao(Class<T> clazz) {
            return UpdateFolderMoveDbCmd.this.getDao(clazz);
        }

        @Override
        public <V> void saveUndo(String token, Class<V> vClass, QueryBuilder<V, ?> builder) throws SQLException {
            UpdateFolderMoveDbCmd.this.saveUndo(token, vClass, builder);
        }
    }
}
