/*
 * Applies a read/unread or flag/unflag operation to the messages of the chosen threads in one
 * folder of an account, and keeps the derived data in step. request selects the messages whose
 * mark differs from the target, saves them for undo and tallies per-thread counter deltas. It then
 * sets the sync changes bit and the mark with two updates under the same filter, and reloads the
 * cached rows. Next it flags and adjusts the folder's thread representations and applies the
 * deltas to threads and folders. The response carries the rows changed and the undo info.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.CounterChanges;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Sets or clears one mark (unread or flagged) on the messages of the given threads in one folder,
 * flags the change on the messages and thread representations for sync and carries the counter
 * deltas to the representations and the folder, saving undo.
 */
public class MarkThreadsDbCmd extends BaseThreadsDbCmd<MarkThreadsDbCmd.MarkParams> {

    public MarkThreadsDbCmd(Context context, MarkParams params) {
        super(context, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        MarkParams params = getParams();
        Dao<MailMessage, Integer> messageDao = getDao(MailMessage.class);
        QueryBuilder<MailMessage, Integer> messages = messageDao.queryBuilder();
        applyMessageFilter(messages);
        // Saved before the update: afterwards the filter no longer matches these rows.
        saveUndo(MailMessage.TABLE_NAME, MailMessage.class, messages);

        CounterChanges changes = new CounterChanges();
        // Fed with each affected message below and applied only near the end. DaoAccessor gives it
        // this command's DAOs and routes its undo saves through this command's saveUndo.
        CounterUpdater counterUpdater = new CounterUpdater(new DaoAccessor(), params.mLogin, params.mFolderId, getContext());
        // This query runs before any update, so it lists exactly the messages that will change.
        // For example, three unread messages in a thread with UNREAD_UNSET give three decrements.
        List<MailMessage> marked = messages.query();
        for (MailMessage message : marked) {
            recordChange(changes, message);
            counterUpdater.add(message);
        }

        int result = 0;
        // The changes bit goes first: once the mark is written the filter excludes the rows.
        UpdateBuilder<MailMessage, Integer> changesUpdate = messageDao.updateBuilder();
        applyMessageFilter(changesUpdate);
        changesUpdate.updateColumnExpression(MailMessage.COL_NAME_CHANGES,
                buildBitExpression(MailMessage.COL_NAME_CHANGES, params.mOperation.getBitIndex(), true));
        // The count from this update is not added to result; only the mark update below counts, so
        // each message is counted once.
        changesUpdate.update();

        UpdateBuilder<MailMessage, Integer> markUpdate = messageDao.updateBuilder();
        applyMessageFilter(markUpdate);
        // The column comes from markField, and the value is the operation's target state.
        markUpdate.updateColumnValue(markField(), params.mOperation.getOperationResult());
        result += markUpdate.update();
        // The cached rows still hold the mark they had: they are read again with the new one.
        for (MailMessage message : marked) {
            messageDao.getObjectCache().remove(MailMessage.class, message.getGeneratedId());
            // queryForId fills the cache entry again from the database; the returned object is not
            // kept here.
            messageDao.queryForId(message.getGeneratedId());
        }

        // Adds the number of representations flagged, so the total mixes message rows and
        // representation rows.
        result += markRepresentations(dao);
        // Thread counters get only the per-message deltas. markRepresentationCounts then adds its
        // own unread deltas to the same changes object, so the folder update that follows sees
        // both.
        updateThreadCounters(changes, params.mLogin);
        markRepresentationCounts(dao, changes);
        updateFolderCounters(changes, params.mLogin);
        // Runs last among the counter steps, after every mark and count update has been written.
        counterUpdater.update();
        notifyAccountChanged(params.mLogin);
        return new AsyncDbHandler.CommonResponse<>(result, getUndoInfo());
    }

    /**
     * Sets the operation's changes bit on the representations of the threads in the folder.
     */
    private int markRepresentations(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // Selects the representations in this folder for the given thread ids, limited to the
        // login's threads. markRepresentationCounts builds the same query again.
        QueryBuilder<MailThreadRepresentation, Integer> query = createRepresentationsQuery(getParams().mFolderId,
                createThreadsQuery(getParams().mLogin, getParams().mThreadIds));
        // Saved before the update, so undo holds the changes bits as they were.
        saveUndo(MailThreadRepresentation.TABLE_NAME, MailThreadRepresentation.class, query);
        List<Integer> ids = new ArrayList<>();
        for (MailThreadRepresentation representation : query.query()) {
            ids.add(representation.getId());
        }
        // With no matching representations, no update is issued and 0 is counted.
        if (ids.isEmpty()) {
            return 0;
        }
        // The update targets the collected ids rather than the query, so it touches the rows saved
        // for undo.
        UpdateBuilder<MailThreadRepresentation, Integer> update = dao.updateBuilder();
        update.where().in(MailThreadRepresentation.COL_NAME_ID, ids);
        update.updateColumnExpression(MailThreadRepresentation.COL_NAME_CHANGES,
                buildBitExpression(MailThreadRepresentation.COL_NAME_CHANGES, getParams().mOperation.getBitIndex(), true));
        return update.update();
    }

    /**
     * The representations take the mark themselves too (a thread listed in a folder may have none
     * of its messages stored here): cleared, its count is 0; set, at least 1. The folder's unread
     * counter changes as the row's unread count does.
     */
    private void markRepresentationCounts(Dao<MailThreadRepresentation, Integer> dao, CounterChanges changes) throws SQLException {
        // Only the unread operation feeds counter deltas here; for flags, the loops below add
        // nothing.
        boolean unread = getParams().mOperation.getBitIndex() == ChangesBitmask.READ_UNREAD_BIT_INDEX;
        boolean set = getParams().mOperation.getOperationResult();
        List<Integer> ids = new ArrayList<>();
        for (MailThreadRepresentation representation : createRepresentationsQuery(getParams().mFolderId,
                createThreadsQuery(getParams().mLogin, getParams().mThreadIds)).query()) {
            ids.add(representation.getId());
            // Setting unread on a row whose count is 0 raises it to 1 below, which is one
            // increment. A count already above 0 is kept and adds nothing.
            if (unread && set && representation.getUnreadCount() == 0) {
                changes.getUnreadChanges().increment(representation.getMailThreadId(), representation.getFolderId());
            }
            // Clearing unread drops the count to 0, so there is one decrement for each unread
            // message the row had. For example, an unread count of 3 gives three decrements.
            for (int i = 0; unread && !set && i < representation.getUnreadCount(); i++) {
                changes.getUnreadChanges().decrement(representation.getMailThreadId(), representation.getFolderId());
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        String column = getParams().mOperation.getBitIndex() == ChangesBitmask.READ_UNREAD_BIT_INDEX
                ? MailThreadRepresentation.COL_NAME_UNREAD_COUNT : MailThreadRepresentation.COL_NAME_FLAGGED_COUNT;
        UpdateBuilder<MailThreadRepresentation, Integer> update = dao.updateBuilder();
        update.where().in(MailThreadRepresentation.COL_NAME_ID, ids);
        // Setting uses MAX(1, column) in SQL, which keeps a higher count and raises 0 to 1;
        // clearing writes 0. For example, a flagged count of 2 with FLAG_SET stays 2.
        update.updateColumnExpression(column, getParams().mOperation.getOperationResult() ? "MAX(1, " + column + ")" : "0");
        update.update();
        // The cached rows still hold the counts and changes they had: they are read again with the new ones.
        for (Integer id : ids) {
            dao.getObjectCache().remove(MailThreadRepresentation.class, id);
            dao.queryForId(id);
        }
    }

    private String markField() {
        return getParams().mOperation.getMarkableFieldName(MailMessage.stub());
    }

    /**
     * The messages of the threads in the folder whose mark differs from the operation's result.
     */
    private void applyMessageFilter(StatementBuilder<MailMessage, Integer> builder) throws SQLException {
        MarkParams params = getParams();
        // The same filter serves the query, both updates and the undo save, so all of them see the
        // same rows until the mark is written. The ne condition excludes messages already in the
        // target state, so those record no delta and are not counted.
        builder.where().eq(MailMessage.COL_NAME_ACCOUNT, params.mLogin).and()
                .eq(MailMessage.COL_NAME_FOLDER, params.mFolderId).and()
                .in(MailMessage.COL_NAME_MAIL_THREAD_ID, params.mThreadIds).and()
                .ne(markField(), params.mOperation.getOperationResult());
    }

    private void recordChange(CounterChanges changes, MailMessage message) {
        // Each selected message moves its thread's counter one step in the operation's direction.
        // Any other constant records nothing.
        switch (getParams().mOperation) {
            case UNREAD_SET:
                changes.getUnreadChanges().increment(message.getMailThreadId(), message.getFolderId());
                break;
            case UNREAD_UNSET:
                changes.getUnreadChanges().decrement(message.getMailThreadId(), message.getFolderId());
                break;
            case FLAG_SET:
                changes.getFlaggedChanges().increment(message.getMailThreadId(), message.getFolderId());
                break;
            case FLAG_UNSET:
                changes.getFlaggedChanges().decrement(message.getMailThreadId(), message.getFolderId());
                break;
        }
    }

    public static class MarkParams {

        private final MarkOperation mOperation;
        private final List<String> mThreadIds;
        private final String mLogin;
        private final long mFolderId;

        public MarkParams(MarkOperation operation, List<String> threadIds, String login, long folderId) {
            mOperation = operation;
            // The list is copied, so later changes to the caller's list do not alter the filter. A
            // null list throws here.
            mThreadIds = new ArrayList<>(threadIds);
            mLogin = login;
            mFolderId = folderId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Thread ids are compared as ordered lists, so the same ids in a different order make
            // unequal params.
            if (!(o instanceof MarkParams)) return false;
            MarkParams that = (MarkParams) o;
            return mFolderId == that.mFolderId && mOperation == that.mOperation
                    && mThreadIds.equals(that.mThreadIds)
                    && (mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null);
        }

        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares.
            int result = mOperation != null ? mOperation.hashCode() : 0;
            result = 31 * result + mThreadIds.hashCode();
            result = 31 * result + (mLogin != null ? mLogin.hashCode() : 0);
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            return result;
        }
    }

    /**
     * Adapts this command's getDao and saveUndo to the callback interface that CounterUpdater
     * takes.
     */
    private class DaoAccessor implements CounterUpdater.DaoCallback {
        @Override
        public <T> Dao<T, Integer> getDao(Class<T> clazz) {
            return MarkThreadsDbCmd.this.getDao(clazz);
        }

        @Override
        public <V> void saveUndo(String tableName, Class<V> clazz, QueryBuilder<V, ?> query) throws SQLException {
            MarkThreadsDbCmd.this.saveUndo(tableName, clazz, query);
        }
    }
}
