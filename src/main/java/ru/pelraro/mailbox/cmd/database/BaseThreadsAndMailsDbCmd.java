/*
 * Supplies shared steps for database commands that change messages and threads: SQL bit
 * expressions for flag columns, and the spreading of CounterChanges deltas into thread
 * representations, threads and folders. updateThreads recounts thread totals from the
 * representations, so it reflects the counter deltas only when run after updateThreadCounters.
 * Every write here is preceded by saveUndo on the rows it touches.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Map;

import ru.pelraro.mailbox.cmd.CounterChanges;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Base for commands that change messages and threads together: builds the bit expressions of the
 * "changes" column and carries counter deltas to thread representations and folders, saving undo
 * for every row it touches.
 */
public abstract class BaseThreadsAndMailsDbCmd<P, T, ID> extends DatabaseCommand<P, T, ID> {

    public BaseThreadsAndMailsDbCmd(Context context, Class<T> clazz, P params) {
        super(context, clazz, params);
    }

    /**
     * SQL expression that sets (or clears) the bit of the given index in the column.
     */
    public static String buildBitExpression(String column, int bitIndex, boolean set) {
        // Example: for column changes, bit 3 gives mask 8, so set yields (changes | 8) and clear
        // yields (changes & -9), since ~8 is -9. Java masks the shift distance to five bits, so
        // only indexes 0 to 31 name distinct bits, and index 31 gives a negative mask.
        int mask = 1 << bitIndex;
        return set ? "(" + column + " | " + mask + ")" : "(" + column + " & " + ~mask + ")";
    }

    /**
     * SQL expression that sets the bits mapped to true and clears those mapped to false.
     */
    public static String buildBitsExpression(String column, Map<Integer, Boolean> bits) {
        // The bits are gathered into one mask to set and one to clear, so the whole map becomes a
        // single expression on the column.
        int setMask = 0;
        int clearMask = 0;
        for (Map.Entry<Integer, Boolean> bit : bits.entrySet()) {
            if (bit.getValue()) {
                setMask |= 1 << bit.getKey();
            } else {
                clearMask |= 1 << bit.getKey();
            }
        }
        // Example: {0: true, 2: false} gives ((changes | 1) & -5). An empty map gives ((changes |
        // 0) & -1), which leaves the value as it is. The set is applied before the clear.
        return "((" + column + " | " + setMask + ") & " + ~clearMask + ")";
    }

    /**
     * Query of the threads of the account bound to the outer mail_thread_representation row, for
     * an EXISTS clause.
     */
    protected QueryBuilder<MailThread, Integer> buildAccountQuery(String account) throws SQLException {
        QueryBuilder<MailThread, Integer> query = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder();
        // The raw condition ties each thread to the outer row by generated id, so this query works
        // only when nested in a statement on mail_thread_representation.
        query.where().eq(MailThread.COL_NAME_ACCOUNT, account).and()
                .raw(MailThread.TABLE_NAME + "." + MailThread.COL_NAME_GENERATED_ID + " = "
                        + MailThreadRepresentation.TABLE_NAME + "." + MailThreadRepresentation.COL_NAME_MAIL_THREAD);
        return query;
    }

    /**
     * Adds the per-thread deltas to the representations of the threads in each folder.
     */
    protected void updateThreadCounters(CounterChanges changes, String login) throws SQLException {
        Dao<MailThreadRepresentation, Integer> dao = getDao(MailThreadRepresentation.class);
        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        // Each thread id is visited once across the three loops. Unread and flagged ids already
        // seen in an earlier delta map are skipped, because addToThread applies all three deltas
        // at once and a second visit would add them twice.
        for (String threadId : changes.getMessagesCountChanges().getThreadDeltas().keySet()) {
            addToThread(dao, threadDao, changes, threadId, login);
        }
        for (String threadId : changes.getUnreadChanges().getThreadDeltas().keySet()) {
            if (!changes.getMessagesCountChanges().getThreadDeltas().containsKey(threadId)) {
                addToThread(dao, threadDao, changes, threadId, login);
            }
        }
        for (String threadId : changes.getFlaggedChanges().getThreadDeltas().keySet()) {
            if (!changes.getMessagesCountChanges().getThreadDeltas().containsKey(threadId)
                    && !changes.getUnreadChanges().getThreadDeltas().containsKey(threadId)) {
                addToThread(dao, threadDao, changes, threadId, login);
            }
        }
    }

    private void addToThread(Dao<MailThreadRepresentation, Integer> dao, Dao<MailThread, Integer> threadDao,
                             CounterChanges changes, String threadId, String login) throws SQLException {
        // A delta keyed by a null thread id changes no representation.
        if (threadId == null) {
            return;
        }
        QueryBuilder<MailThread, Integer> thread = threadDao.queryBuilder();
        // Sub-query for the generated id of the thread with this server id in this account,
        // matched against the representations' thread column.
        thread.selectColumns(MailThread.COL_NAME_GENERATED_ID)
                .where().eq(MailThread.COL_NAME_ID, threadId).and().eq(MailThread.COL_NAME_ACCOUNT, login);
        QueryBuilder<MailThreadRepresentation, Integer> query = dao.queryBuilder();
        query.where().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, thread);
        // Undo records the representations before their counts change.
        saveUndo(MailThreadRepresentation.TABLE_NAME, MailThreadRepresentation.class, query);
        for (MailThreadRepresentation representation : query.query()) {
            long folderId = representation.getFolderId();
            int messages = changes.getMessagesCountChanges().getDelta(threadId, folderId);
            int unread = changes.getUnreadChanges().getDelta(threadId, folderId);
            int flagged = changes.getFlaggedChanges().getDelta(threadId, folderId);
            // Representations in folders with no delta for this thread are left untouched.
            if (messages == 0 && unread == 0 && flagged == 0) {
                continue;
            }
            // MAX clamps each count at zero: a count of 2 with a delta of -5 becomes 0. The deltas
            // and the row id are bound as string arguments.
            dao.updateRaw("UPDATE " + MailThreadRepresentation.TABLE_NAME + " SET "
                    + MailThreadRepresentation.COL_NAME_MESSAGES_COUNT + " = MAX(0, " + MailThreadRepresentation.COL_NAME_MESSAGES_COUNT + " + ?), "
                    + MailThreadRepresentation.COL_NAME_UNREAD_COUNT + " = MAX(0, " + MailThreadRepresentation.COL_NAME_UNREAD_COUNT + " + ?), "
                    + MailThreadRepresentation.COL_NAME_FLAGGED_COUNT + " = MAX(0, " + MailThreadRepresentation.COL_NAME_FLAGGED_COUNT + " + ?) WHERE "
                    + MailThreadRepresentation.COL_NAME_ID + " = ?",
                    String.valueOf(messages), String.valueOf(unread), String.valueOf(flagged), String.valueOf(representation.getId()));
            // The cached row still holds the counts it had: it is read again with the new ones.
            dao.getObjectCache().remove(MailThreadRepresentation.class, representation.getId());
            dao.queryForId(representation.getId());
        }
    }

    /**
     * Drops the account's representations left without messages and recounts the messages of
     * its threads from the representations that remain.
     */
    protected void updateThreads(String login) throws SQLException {
        Dao<MailThreadRepresentation, Integer> dao = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThreadRepresentation, Integer> empty = dao.queryBuilder();
        // Representations of this account's threads whose message count has reached zero or below.
        empty.where().le(MailThreadRepresentation.COL_NAME_MESSAGES_COUNT, 0).and()
                .in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads(login));
        // Counting first means undo is saved and the delete runs only when such rows exist.
        if (empty.countOf() > 0) {
            saveUndo(MailThreadRepresentation.TABLE_NAME, MailThreadRepresentation.class, empty);
            com.j256.ormlite.stmt.DeleteBuilder<MailThreadRepresentation, Integer> delete = dao.deleteBuilder();
            // The same condition is rebuilt for the delete, with a fresh sub-query of the
            // account's threads.
            delete.where().le(MailThreadRepresentation.COL_NAME_MESSAGES_COUNT, 0).and()
                    .in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, accountThreads(login));
            delete.delete();
        }
        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        QueryBuilder<MailThread, Integer> threads = threadDao.queryBuilder();
        threads.where().eq(MailThread.COL_NAME_ACCOUNT, login);
        // Undo covers every thread of the account, since the counts of all of them are rewritten.
        saveUndo(MailThread.TABLE_NAME, MailThread.class, threads);
        // Each thread's count becomes the sum over its remaining representations: counts 3 and 2
        // give 5. COALESCE gives 0 for a thread with none left, where SUM alone would give NULL.
        threadDao.updateRaw("UPDATE " + MailThread.TABLE_NAME + " SET " + MailThread.COL_NAME_MESSAGES_COUNT
                + " = (SELECT COALESCE(SUM(r." + MailThreadRepresentation.COL_NAME_MESSAGES_COUNT + "), 0) FROM "
                + MailThreadRepresentation.TABLE_NAME + " AS r WHERE r." + MailThreadRepresentation.COL_NAME_MAIL_THREAD
                + " = " + MailThread.TABLE_NAME + "." + MailThread.COL_NAME_GENERATED_ID + ") WHERE "
                + MailThread.COL_NAME_ACCOUNT + " = ?", login);
    }

    private QueryBuilder<MailThread, Integer> accountThreads(String login) throws SQLException {
        QueryBuilder<MailThread, Integer> query = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder();
        query.selectColumns(MailThread.COL_NAME_GENERATED_ID).where().eq(MailThread.COL_NAME_ACCOUNT, login);
        return query;
    }

    /**
     * Adds the per-folder message and unread deltas to the folder rows of the account.
     */
    protected void updateFolderCounters(CounterChanges changes, String login) throws SQLException {
        Dao<MailBoxFolder, Integer> dao = getDao(MailBoxFolder.class);
        // Each folder with a message or unread delta is visited once; flagged deltas do not reach
        // folders.
        java.util.Set<Long> folderIds = new java.util.HashSet<>(changes.getMessagesCountChanges().getFolderDeltas().keySet());
        folderIds.addAll(changes.getUnreadChanges().getFolderDeltas().keySet());
        for (long folderId : folderIds) {
            QueryBuilder<MailBoxFolder, Integer> query = dao.queryBuilder();
            query.where().eq(MailBoxFolder.COL_NAME_ID, folderId).and().eq(MailBoxFolder.COL_NAME_ACCOUNT, login);
            // Only a folder of this account is changed; an id not found for the account is
            // skipped.
            MailBoxFolder folder = query.queryForFirst();
            if (folder == null) {
                continue;
            }
            saveUndo(MailBoxFolder.TABLE_NAME, MailBoxFolder.class, query);
            // Both counts are clamped at zero in Java here, as the SQL does for representations.
            folder.setMessagesCount(Math.max(0, folder.getMessagesCount() + changes.getMessagesCountChanges().getDelta(folderId)));
            folder.setUnreadCount(Math.max(0, folder.getUnreadMessagesCount() + changes.getUnreadChanges().getDelta(folderId)));
            dao.update(folder);
        }
    }
}
