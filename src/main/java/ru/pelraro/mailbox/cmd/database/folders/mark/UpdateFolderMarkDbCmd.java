/*
 * Marks the messages of whole folders, then rewrites the counts that depend on that mark, using
 * the steps of UpdateFolderBase and the hooks defined here. request runs the steps in a fixed
 * order. First come the messages, then, for read marks only, the folder unread counts and the meta
 * thread counts. After those come the thread representations and last the synced flag of the
 * folders. Each step saves undo for the rows it matches before it changes them, and the row counts
 * of all steps are added up.
 */
package ru.pelraro.mailbox.cmd.database.folders.mark;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.BaseThreadsAndMailsDbCmd;
import ru.pelraro.mailbox.cmd.database.folders.FolderInfo;
import ru.pelraro.mailbox.cmd.database.folders.UpdateFolderBase;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Marks every message of the given folders (read/unread, flagged/unflagged) and brings the
 * counters of the folders, their thread representations and meta threads in line, saving undo.
 * The count of the response is the number of changed rows.
 */
public class UpdateFolderMarkDbCmd extends UpdateFolderBase<FolderMarkParams, MailBoxFolder, Integer> {

    private final String mAccount;
    private final MarkOperation mOperation;
    private final List<FolderInfo> mEntries;
    /**
     * Filled once by the constructor in entry order, then passed to every step.
     */
    private final List<Long> mFolderIds = new ArrayList<>();

    public UpdateFolderMarkDbCmd(Context context, FolderMarkParams params) {
        super(context, MailBoxFolder.class, params);
        mAccount = params.getAccount();
        mOperation = params.getMarkOperation();
        mEntries = params.getEntries();
        for (FolderInfo entry : mEntries) {
            mFolderIds.add(entry.getFolderId());
        }
    }

    @Override
    public CommonResponse<MailBoxFolder, Integer> request(@NonNull Dao<MailBoxFolder, Integer> dao) throws SQLException {
        int result = 0;
        // The sum mixes rows of several tables, so it is not a message count. For example, 10
        // messages, 2 folders, 2 meta threads, 5 representations and 2 folder flag rows give 21.
        result += updateMessages(mAccount, mFolderIds);
        if (isReadOperation()) {
            // Folder and meta thread counters only hold unread numbers.
            result += updateFolders(mAccount, mEntries);
            result += updateMetaThreads(mAccount, mFolderIds);
        }
        result += updateRepresentations();
        // Runs for read and flag marks alike, so every mark leaves these folders not synced.
        result += updateFolderCounters(mAccount, mFolderIds);
        // The undo gathered by every saveUndo call in the steps goes out with the response.
        return new CommonResponse<>(result, getUndoInfo());
    }

    private boolean isReadOperation() {
        // Any other bit index is treated as a flag mark, which selects the flagged count in
        // updateRepresentations.
        return mOperation.getBitIndex() == ChangesBitmask.READ_UNREAD_BIT_INDEX;
    }

    /**
     * The unread (or flagged) count of every representation in the folders becomes all or none
     * of its messages.
     */
    private int updateRepresentations() throws SQLException {
        Dao<MailThreadRepresentation, Integer> dao = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThreadRepresentation, Integer> query = dao.queryBuilder();
        query.where().in(MailThreadRepresentation.COL_NAME_FOLDER_ID, mFolderIds).and().exists(buildAccountQuery(mAccount));
        saveUndo(MailThreadRepresentation.TABLE_NAME, MailThreadRepresentation.class, query);

        UpdateBuilder<MailThreadRepresentation, Integer> builder = dao.updateBuilder();
        builder.where().in(MailThreadRepresentation.COL_NAME_FOLDER_ID, mFolderIds).and().exists(buildAccountQuery(mAccount));
        String column = isReadOperation() ? MailThreadRepresentation.COL_NAME_UNREAD_COUNT
                : MailThreadRepresentation.COL_NAME_FLAGGED_COUNT;
        // For example, a representation with 7 messages gets 7 when the result is true and 0 when
        // it is false.
        if (mOperation.getOperationResult()) {
            builder.updateColumnExpression(column, MailThreadRepresentation.COL_NAME_MESSAGES_COUNT);
        } else {
            builder.updateColumnValue(column, 0);
        }
        return builder.update();
    }

    @Override
    protected void resetSyncFlags(UpdateBuilder<MailBoxFolder, Long> updateBuilder) throws SQLException {
        updateBuilder.updateColumnValue(MailBoxFolder.COL_NAME_SYNCED, false);
    }

    @Override
    protected void updateMessageChanges(UpdateBuilder<MailMessage, Integer> updateBuilder) throws SQLException {
        // Both hooks fill the same builder, and its one where clause is narrowed in
        // updateMessageFolder. So the changes bit is set only on messages whose state really
        // changes.
        updateBuilder.updateColumnExpression(MailMessage.COL_NAME_CHANGES,
                BaseThreadsAndMailsDbCmd.buildBitExpression(MailMessage.COL_NAME_CHANGES, mOperation.getBitIndex(), true));
    }

    /**
     * Only messages that do not hold the new state yet are changed.
     */
    @Override
    protected void updateMessageFolder(Where<MailMessage, Integer> where, UpdateBuilder<MailMessage, Integer> builder) throws SQLException {
        // The column to compare and set depends on the operation, and a message stub is used to
        // look it up.
        String column = mOperation.getMarkableFieldName(MailMessage.stub());
        where.and().ne(column, mOperation.getOperationResult());
        builder.updateColumnValue(column, mOperation.getOperationResult());
    }

    @Override
    protected int clearFolderCounts(UpdateBuilder<MailBoxFolder, Integer> builder) throws SQLException {
        // For example, a folder whose message count is 12 gets an unread count of 12 when the
        // result is true and 0 when it is false.
        if (mOperation.getOperationResult()) {
            builder.updateColumnExpression(MailBoxFolder.COL_NAME_UNREAD_COUNT, MailBoxFolder.COL_NAME_MSG_COUNT);
        } else {
            builder.updateColumnValue(MailBoxFolder.COL_NAME_UNREAD_COUNT, 0);
        }
        return builder.update();
    }

    @Override
    protected int clearMetaThreadCounts(UpdateBuilder<MetaThread, Long> builder) throws SQLException {
        if (mOperation.getOperationResult()) {
            builder.updateColumnExpression(MetaThread.COL_NAME_UNREAD_COUNT, MetaThread.COL_NAME_MESSAGES_COUNT);
        } else {
            // Only the false branch also clears the new emails count; a true result leaves that
            // count as it was.
            builder.updateColumnValue(MetaThread.COL_NAME_UNREAD_COUNT, 0);
            builder.updateColumnValue(MetaThread.COL_NAME_NEW_EMAILS_COUNT, 0);
        }
        return builder.update();
    }
}
