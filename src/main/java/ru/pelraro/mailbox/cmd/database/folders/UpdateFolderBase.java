package ru.pelraro.mailbox.cmd.database.folders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.BaseThreadsAndMailsDbCmd;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Base for commands that change whole folders at once (move, mark). Each step saves undo for the
 * rows it touches before it changes them; what is written into the rows is left to the hooks of
 * the subclass.
 */
public abstract class UpdateFolderBase<P, T, ID> extends BaseThreadsAndMailsDbCmd<P, T, ID> {

    protected UpdateFolderBase(Context context, Class<T> clazz, P params) {
        super(context, clazz, params);
    }

    /**
     * Clears the counts of the given folders of the account through {@link #clearFolderCounts}.
     */
    protected int updateFolders(String account, List<FolderInfo> entries) throws SQLException {
        List<Long> ids = new ArrayList<>(entries.size());
        for (FolderInfo entry : entries) {
            ids.add(entry.getFolderId());
        }
        Dao<MailBoxFolder, Integer> dao = getDao(MailBoxFolder.class);
        QueryBuilder<MailBoxFolder, Integer> query = dao.queryBuilder();
        query.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, account).and().in(MailBoxFolder.COL_NAME_ID, ids);
        saveUndo(MailBoxFolder.TABLE_NAME, MailBoxFolder.class, query);

        UpdateBuilder<MailBoxFolder, Integer> builder = dao.updateBuilder();
        builder.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, account).and().in(MailBoxFolder.COL_NAME_ID, ids);
        return clearFolderCounts(builder);
    }

    /**
     * Updates the messages of the account stored in the given folders: first the changes mask,
     * then the folder (or mark) through the hooks.
     */
    protected int updateMessages(String account, List<Long> folderIds) throws SQLException {
        Dao<MailMessage, Integer> dao = getDao(MailMessage.class);
        QueryBuilder<MailMessage, Integer> query = dao.queryBuilder();
        query.where().eq(MailMessage.COL_NAME_ACCOUNT, account).and().in(MailMessage.COL_NAME_FOLDER, folderIds);
        saveUndo(MailMessage.TABLE_NAME, MailMessage.class, query);

        UpdateBuilder<MailMessage, Integer> builder = dao.updateBuilder();
        Where<MailMessage, Integer> where = builder.where()
                .eq(MailMessage.COL_NAME_ACCOUNT, account).and().in(MailMessage.COL_NAME_FOLDER, folderIds);
        updateMessageChanges(builder);
        updateMessageFolder(where, builder);
        return builder.update();
    }

    /**
     * Drops the thread representations of the account in the given folders; their folders get
     * their sync markers reset, so the threads are loaded again from the server.
     */
    protected int updateThreads(String account, List<Long> folderIds) throws SQLException {
        Dao<MailThreadRepresentation, Integer> dao = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThreadRepresentation, Integer> query = dao.queryBuilder();
        query.where().in(MailThreadRepresentation.COL_NAME_FOLDER_ID, folderIds).and().exists(buildAccountQuery(account));
        saveUndo(MailThreadRepresentation.TABLE_NAME, MailThreadRepresentation.class, query);

        DeleteBuilder<MailThreadRepresentation, Integer> builder = dao.deleteBuilder();
        builder.where().in(MailThreadRepresentation.COL_NAME_FOLDER_ID, folderIds).and().exists(buildAccountQuery(account));
        return builder.delete();
    }

    /**
     * Resets the sync state of the given folders of the account through {@link #resetSyncFlags}.
     */
    protected int updateFolderCounters(String account, List<Long> folderIds) throws SQLException {
        Dao<MailBoxFolder, Long> dao = getDao(MailBoxFolder.class);
        QueryBuilder<MailBoxFolder, Long> query = dao.queryBuilder();
        query.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, account).and().in(MailBoxFolder.COL_NAME_ID, folderIds);
        saveUndo(MailBoxFolder.TABLE_NAME, MailBoxFolder.class, query);

        UpdateBuilder<MailBoxFolder, Long> builder = dao.updateBuilder();
        builder.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, account).and().in(MailBoxFolder.COL_NAME_ID, folderIds);
        resetSyncFlags(builder);
        return builder.update();
    }

    /**
     * Clears the meta threads standing for the given folders through {@link #clearMetaThreadCounts}.
     */
    protected int updateMetaThreads(String account, List<Long> folderIds) throws SQLException {
        Dao<MetaThread, Long> dao = getDao(MetaThread.class);
        QueryBuilder<MetaThread, Long> query = dao.queryBuilder();
        query.where().eq(MetaThread.COL_NAME_ACCOUNT, account).and().in(MetaThread.COL_NAME_FOLDER_ID, folderIds);
        saveUndo(MetaThread.TABLE_NAME, MetaThread.class, query);

        UpdateBuilder<MetaThread, Long> builder = dao.updateBuilder();
        builder.where().eq(MetaThread.COL_NAME_ACCOUNT, account).and().in(MetaThread.COL_NAME_FOLDER_ID, folderIds);
        return clearMetaThreadCounts(builder);
    }

    protected abstract void resetSyncFlags(UpdateBuilder<MailBoxFolder, Long> updateBuilder) throws SQLException;

    protected abstract void updateMessageChanges(UpdateBuilder<MailMessage, Integer> updateBuilder) throws SQLException;

    /**
     * Sets the new state of the matched messages; the where clause may be narrowed further.
     */
    protected abstract void updateMessageFolder(Where<MailMessage, Integer> where, UpdateBuilder<MailMessage, Integer> builder) throws SQLException;

    /**
     * Sets the column values of the matched folders and runs the update; returns the rows changed.
     */
    protected abstract int clearFolderCounts(UpdateBuilder<MailBoxFolder, Integer> builder) throws SQLException;

    /**
     * Sets the column values of the matched meta threads and runs the update; returns the rows changed.
     */
    protected abstract int clearMetaThreadCounts(UpdateBuilder<MetaThread, Long> builder) throws SQLException;
}
