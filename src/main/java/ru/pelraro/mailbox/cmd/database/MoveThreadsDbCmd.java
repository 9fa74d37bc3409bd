/*
 * Moves a set of mail threads of one account from a source folder to a target folder in the local
 * database. It returns the count of changed rows together with undo data. request hands every
 * table it touches to saveUndo before writing. It then walks the threads' representation rows in
 * the source folder: a thread with no row in the target folder simply has its row relabeled, while
 * a thread that already has one there gets its two rows merged into one. Messages of those threads
 * follow into the target folder afterwards, and with syncFlag set the source folder is marked
 * unsynced, change columns are rewritten and folder counters are updated at the end.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.pelraro.mailbox.cmd.CounterChanges;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

public class MoveThreadsDbCmd extends BaseThreadsDbCmd<MoveThreadsDbCmd.MoveThreadsParams> {

    public MoveThreadsDbCmd(Context context, MoveThreadsParams params) {
        super(context, params);
    }

    /**
     * Two rows of one thread, one per folder: the row named keptThread is the one mergeThreadRows
     * deletes, and duplicateThread is the row that survives, takes the merged counts and ends up
     * in the target folder.
     */
    private static class ThreadPair {
        private final MailThreadRepresentation keptThread;
        private final MailThreadRepresentation duplicateThread;

        public ThreadPair(MailThreadRepresentation keptThread, MailThreadRepresentation duplicateThread) {
            this.keptThread = keptThread;
            this.duplicateThread = duplicateThread;
        }
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> request(Dao<MailThreadRepresentation, Integer> dao) throws SQLException {
        // Moving into the same folder changes nothing, so zero is returned without undo info or
        // any write.
        if (getParams().fromFolderId == getParams().toFolderId) {
            return new AsyncDbHandler.CommonResponse<>(0);
        }

        int operationResult = 0;
        // The folder update count is added to the result along with the thread and message rows
        // changed later.
        if (getParams().syncFlag) {
            operationResult += markFoldersUnsynced();
        }

        QueryBuilder<MailThreadRepresentation, Integer> fromFetchRepresentationsQuery = createRepresentationsQuery(getParams().fromFolderId, createThreadsQuery(getParams().accountId, getParams().threadIds));
        // Each query is handed to saveUndo before any row is written, so undo covers the state
        // from before the move.
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, fromFetchRepresentationsQuery);
        CloseableIterator<MailThreadRepresentation> fromFetchRepresentationsResults = fromFetchRepresentationsQuery.iterator();

        QueryBuilder<MailThreadRepresentation, Integer> toFetchRepresentationQuery = createRepresentationsQuery(getParams().toFolderId, createThreadsQuery(getParams().accountId, getParams().threadIds));
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, toFetchRepresentationQuery);
        // The target rows are loaded into a list because findThreadById scans it once for every
        // source row.
        List<MailThreadRepresentation> toFetchRepresentationResults = toFetchRepresentationQuery.query();

        saveUndo("mail_thread", MailThread.class, createThreadsQuery(getParams().accountId, getParams().threadIds));

        CounterChanges counterChanges = new CounterChanges();

        List<Integer> movedThreads = new ArrayList<>();
        List<ThreadPair> duplicatedMovedThreads = new ArrayList<>();
        List<ThreadPair> duplicatedKeptThreads = new ArrayList<>();

        CounterUpdater counterUpdater = new CounterUpdater(new DaoAccessor(), getParams().accountId, getParams().toFolderId, getContext());
        while (fromFetchRepresentationsResults.hasNext()) {
            MailThreadRepresentation fromRepresentation = fromFetchRepresentationsResults.next();

            // A match means the thread already has a row in the target folder, so the two rows are
            // merged instead of the source row being relabeled.
            MailThreadRepresentation toRepresentation = findThreadById(toFetchRepresentationResults, fromRepresentation.getMailThread().getId());
            if (toRepresentation == null) {
                recordFolderCounters(counterChanges, fromRepresentation);
                movedThreads.add(fromRepresentation.getId());
            } else {
                ThreadPair pair = choosePair(fromRepresentation, toRepresentation);
                // The survivor's folder tells the two merge cases apart: if it is the source row,
                // it must be relabeled to the target folder (applyMovedThreads); if it is the
                // target row, it stays and only the source row is deleted (applyKeptThreads).
                // Either way the counters recorded come from the source row, since it is the
                // duplicate in the first case and the kept one in the second.
                if (getParams().toFolderId != pair.duplicateThread.getFolderId()) {
                    duplicatedMovedThreads.add(pair);
                    recordFolderCounters(counterChanges, pair.duplicateThread);
                } else {
                    duplicatedKeptThreads.add(pair);
                    recordFolderCounters(counterChanges, pair.keptThread);
                }
            }
            // CounterUpdater is fed every source row, whichever case it fell into.
            counterUpdater.update(fromRepresentation);

        }

        if (!movedThreads.isEmpty()) {
            operationResult += updateThreadFolder(dao, movedThreads);
        }

        if (!duplicatedMovedThreads.isEmpty()) {
            operationResult += applyMovedThreads(dao, duplicatedMovedThreads);
        }

        if (!duplicatedKeptThreads.isEmpty()) {
            operationResult += applyKeptThreads(dao, duplicatedKeptThreads);
        }

        // Messages are moved even when syncFlag is off; only the counter update and the account
        // notification depend on it.
        operationResult += updateMessagesFolder();
        if (getParams().syncFlag) {
            updateFolderCounters(counterChanges, getParams().accountId);
            notifyAccountChanged(getParams().accountId);
            counterUpdater.update();
        }
        return new AsyncDbHandler.CommonResponse<>(operationResult, getUndoInfo());
    }

    /**
     * Sets is_synced to false on the source folder row of the account and returns how many rows
     * changed, zero if that folder does not belong to the account; the matching rows go to
     * saveUndo first.
     */
    private int markFoldersUnsynced() throws SQLException {
        Dao<MailBoxFolder, Integer> dao = getDao(MailBoxFolder.class);
        QueryBuilder<MailBoxFolder, Integer> queryBuilder = dao.queryBuilder();
        Where<MailBoxFolder, Integer> where = queryBuilder.where().eq("account", getParams().accountId).and().in("_id", getParams().fromFolderId);
        saveUndo("folder", MailBoxFolder.class, queryBuilder);

        UpdateBuilder<MailBoxFolder, Integer> updateBuilder = dao.updateBuilder();
        updateBuilder.setWhere(where);
        updateBuilder.updateColumnValue("is_synced", false);
        return updateBuilder.update();
    }

    /**
     * Relabels the given representation ids to the target folder in one UPDATE. With syncFlag, the
     * changes column gets the expression built for bit 4, and the payload loses the target
     * folder's "id;" and gains the source folder's; with target 7 and source 3, a payload "5;7;"
     * becomes "5;3;".
     */
    private int updateThreadFolder(Dao<MailThreadRepresentation, Integer> dao, List<Integer> threads) throws SQLException {
        UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = dao.updateBuilder();
        if (getParams().syncFlag) {
            String changesExpression = BaseThreadsAndMailsDbCmd.buildBitExpression("changes", 4, true);
            String changesPayloadExpression = buildPayloadRemoval("changes_payload", getParams().toFolderId, getParams().fromFolderId);
            updateBuilder.updateColumnExpression("changes", changesExpression);
            updateBuilder.updateColumnExpression("changes_payload", changesPayloadExpression);
        }
        updateBuilder.updateColumnValue("folder_id", getParams().toFolderId);
        updateBuilder.where().in("_id", threads);
        int result = updateBuilder.update();
        // The cached rows still hold the folder they had: they are read again with the new one.
        for (Integer id : threads) {
            dao.getObjectCache().remove(MailThreadRepresentation.class, id);
            dao.queryForId(id);
        }
        return result;
    }

    /**
     * Ids of the surviving rows, the ones that receive the merged values and the target folder.
     */
    private static List<Integer> movedThreadIds(List<ThreadPair> threadPairs) {
        List<Integer> result = new ArrayList<>();
        for (ThreadPair threadPair : threadPairs) {
            result.add(threadPair.duplicateThread.getId());
        }
        return result;
    }

    /**
     * Ids of the rows mergeThreadRows deletes.
     */
    private static List<Integer> keptThreadIds(List<ThreadPair> threadPairs) {
        List<Integer> result = new ArrayList<>();
        for (ThreadPair threadPair : threadPairs) {
            result.add(threadPair.keptThread.getId());
        }
        return result;
    }

    /**
     * Merge case where the source row survives: the subselect reads the target row's payload,
     * which is placed before the survivor's own.
     */
    private int applyMovedThreads(Dao<MailThreadRepresentation, Integer> dao, List<ThreadPair> threads) throws SQLException {
        String moveReplacePayloadExpression = buildSubselectPayload("changes_payload", getParams().toFolderId, getParams().fromFolderId);
        return mergeThreadRows(dao, threads, moveReplacePayloadExpression, true);
    }

    /**
     * Merge case where the target row survives: the subselect reads the source row's payload,
     * which follows the survivor's own.
     */
    private int applyKeptThreads(Dao<MailThreadRepresentation, Integer> dao, List<ThreadPair> threads) throws SQLException {
        String remotePayload = buildSubselectPayload("changes_payload", getParams().fromFolderId, getParams().toFolderId);
        return mergeThreadRows(dao, threads, remotePayload, false);
    }


    /**
     * Folds each pair into its survivor in three statements whose order matters. The first adds
     * the other row's counts and, with syncFlag, merges payloads; its subselects look up the other
     * row of the same thread, so it must run while that row still exists. Then the other rows are
     * deleted, and last the survivors get the target folder and, with syncFlag, the changes bit
     * expression. The returned count covers the deletes and the relabels, not the first update.
     */
    private int mergeThreadRows(Dao<MailThreadRepresentation, Integer> dao, List<ThreadPair> threads, String movedPayloadReplace, boolean copyFromRepresentation) throws SQLException {
        int operationResult = 0;
        UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder = dao.updateBuilder();
        updateCountColumn(updateBuilder, "length_unread");
        updateCountColumn(updateBuilder, "length_flagged");
        updateCountColumn(updateBuilder, "messages_count");
        if (getParams().syncFlag) {
            // With target 7, source 3, survivor payload "4;" and other payload "7;9;", the
            // reversed order gives "9;4;3;" and the normal order "4;9;3;".
            String changesPayloadUpdateExpression = buildPayloadMerge("changes_payload", getParams().toFolderId, getParams().fromFolderId, movedPayloadReplace, copyFromRepresentation);
            updateBuilder.updateColumnExpression("changes_payload", changesPayloadUpdateExpression);
        }
        updateBuilder.where().in("_id", movedThreadIds(threads));
        updateBuilder.update();

        DeleteBuilder<MailThreadRepresentation, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().in("_id", keptThreadIds(threads));
        operationResult += deleteBuilder.delete();

        UpdateBuilder<MailThreadRepresentation, Integer> updateFolderBuilder = dao.updateBuilder();
        if (getParams().syncFlag) {
            String changesExpression = BaseThreadsAndMailsDbCmd.buildBitExpression("changes", 4, true);
            updateFolderBuilder.updateColumnExpression("changes", changesExpression);
        }
        updateFolderBuilder.updateColumnValue("folder_id", getParams().toFolderId);
        updateFolderBuilder.where().in("_id", movedThreadIds(threads));
        operationResult += updateFolderBuilder.update();
        // The cached rows still hold what they had: the deleted ones go, the others are read again.
        for (ThreadPair pair : threads) {
            dao.getObjectCache().remove(MailThreadRepresentation.class, pair.keptThread.getId());
            dao.getObjectCache().remove(MailThreadRepresentation.class, pair.duplicateThread.getId());
            dao.queryForId(pair.duplicateThread.getId());
        }
        return operationResult;
    }

    private void updateCountColumn(UpdateBuilder<MailThreadRepresentation, Integer> updateBuilder, String column) throws SQLException {
        String lengthUnreadExpression = buildMinPayloadExpression(column, getParams().toFolderId, getParams().fromFolderId);
        updateBuilder.updateColumnExpression(column, lengthUnreadExpression);
    }

    /**
     * Records a move of the row's message and unread counts for its thread from the source to the
     * target folder; updateFolderCounters applies them only when syncFlag is set.
     */
    private void recordFolderCounters(CounterChanges counterChanges, MailThreadRepresentation representation) {
        counterChanges.getMessagesCountChanges().move(
                representation.getMailThread().getId(),
                getParams().fromFolderId,
                getParams().toFolderId,
                representation.getMessagesCount());

        counterChanges.getUnreadChanges().move(
                representation.getMailThread().getId(),
                getParams().fromFolderId,
                getParams().toFolderId,
                representation.getUnreadCount());
    }

    /**
     * Moves the selected threads' messages of the account from the source to the target folder and
     * returns the number of message rows updated. The rows are queried before the UPDATE because
     * afterwards they would no longer match the source-folder filter, and their ids are needed to
     * evict them from the cache.
     */
    private int updateMessagesFolder() throws SQLException {
        Dao<MailMessage, String> dao = getDao(MailMessage.class);
        QueryBuilder<MailMessage, String> queryBuilder = buildMessagesQuery(dao);
        saveUndo("mail_message", MailMessage.class, queryBuilder);

        UpdateBuilder<MailMessage, String> updateBuilder = dao.updateBuilder();
        updateBuilder.updateColumnValue("mFolder", getParams().toFolderId).
                where().eq("account", getParams().accountId).
                and().eq("mFolder", getParams().fromFolderId).
                and().in("mail_thread_id", getParams().threadIds).
                prepare();
        List<MailMessage> messages = queryBuilder.query();
        int result = updateBuilder.update();
        // The cached rows still hold the folder they had: the next query reads the moved ones.
        for (MailMessage message : messages) {
            dao.getObjectCache().remove(MailMessage.class, message.getGeneratedId());
        }
        return result;
    }

    private QueryBuilder<MailMessage, String> buildMessagesQuery(Dao<MailMessage, String> dao) throws SQLException {
        QueryBuilder<MailMessage, String> queryBuilder = dao.queryBuilder();
        applyMessageFilter(queryBuilder.where());
        return queryBuilder;
    }

    /**
     * Both the undo query and the message list use this filter, the same one the UPDATE in
     * updateMessagesFolder spells out.
     */
    private void applyMessageFilter(Where<MailMessage, String> where) throws SQLException {
        where.eq("account", getParams().accountId).
                and().eq("mFolder", getParams().fromFolderId).
                and().in("mail_thread_id", getParams().threadIds);
    }

    /**
     * The survivor is the row whose last message id compares greater, and on a tie the target row
     * survives. If the target's id compares below the source's, the source row survives and the
     * target row is deleted.
     */
    private ThreadPair choosePair(MailThreadRepresentation fromRepresentation, MailThreadRepresentation toRepresentation) throws SQLException {
        if (toRepresentation.getLastMessageId().compareTo(fromRepresentation.getLastMessageId()) < 0) {
            return new ThreadPair(toRepresentation, fromRepresentation);
        } else {
            return new ThreadPair(fromRepresentation, toRepresentation);
        }
    }

    /**
     * Linear search by thread id; null means the thread has no row in the target folder.
     */
    private MailThreadRepresentation findThreadById(List<MailThreadRepresentation> list, String id) {
        for (MailThreadRepresentation mailThreadRepresentation : list) {
            if (mailThreadRepresentation.getMailThread().getId().equals(id)) {
                return mailThreadRepresentation;
            }
        }
        return null;
    }

    /*
        Удаляет из столбца запись "id;" первой папки и дописывает в конец "id;" второй папки.
     */
    private String buildPayloadRemoval(String columnName, long targetId, long sourceId) {
        String targetFolderText = String.valueOf(targetId) + ";";
        String removedFolderText = String.valueOf(sourceId) + ";";
        return "( ( REPLACE(" + columnName + ", '" + targetFolderText + "',  ''))" + " || '" + removedFolderText + "')";
    }

    /**
     * Builds a scalar subselect, without surrounding parentheses, that reads the column from the
     * row of the same thread in targetFolderId, correlated through the outer table's mail_thread;
     * the folder id is written as a quoted literal.
     */
    private static String buildSubselectPayload(String columnName, long targetFolderId, long removedFolderId) {
        return " SELECT rep." + columnName + " FROM " + "mail_thread_representation" + " AS rep  WHERE rep." + "mail_thread" + " = " + "mail_thread_representation" + "." + "mail_thread" + " AND rep." + "folder_id" + " = '" + String.valueOf(targetFolderId) + "' ";
    }

    /**
     * Joins both payloads with the local folder's "id;" removed from each, then appends the remote
     * folder's "id;"; isSituationReversed puts the subselect's payload first instead of the row's
     * own.
     */
    private String buildPayloadMerge(String columnName, long localFolder, long remoteFolder, String payloadSelectExpression, boolean isSituationReversed) {
        String targetFolderText = String.valueOf(localFolder) + ";";
        String removedFolderText = String.valueOf(remoteFolder) + ";";
        String subSelectPayload = "(REPLACE((" + payloadSelectExpression + "), '" + targetFolderText + "',  '')";
        String oldPayloadString = "( REPLACE(" + columnName + ", '" + targetFolderText + "',  ''))";

        oldPayloadString += " ";
        subSelectPayload += " ";

        return (isSituationReversed ? subSelectPayload : oldPayloadString)
                + " || "
                + (isSituationReversed ? oldPayloadString : subSelectPayload)
                + " || '" + removedFolderText + "')";
    }

    /**
     * Adds to the column the value from the representation whose last equals the smallest last
     * among this thread's rows in the two given folders, correlated to the updated row through
     * mail_thread.
     */
    private String buildMinPayloadExpression(String column, long folderId, long movedFolderId) {
        return "( " + column + " + (SELECT rep1." + column
                + " FROM " + "mail_thread_representation" + " AS rep1 " +
                " WHERE last IN (SELECT MIN(last) FROM " + "mail_thread_representation" + " AS rep WHERE " +
                " rep." + "mail_thread" + " = " + "mail_thread_representation" + "." + "mail_thread" + " AND " +
                " rep." + "folder_id" + " IN (" + folderId + ", " + movedFolderId + "))))";
    }

    /**
     * Immutable arguments of the move; equals and hashCode cover all five fields.
     */
    public static class MoveThreadsParams {

        private final String accountId;
        private final List<String> threadIds;
        private final long fromFolderId;
        private final long toFolderId;
        private final boolean syncFlag;

        /**
         * Without an explicit flag the move is a synced one.
         */
        public MoveThreadsParams(String accountId, List<String> threadIds, long fromFolderId, long toFolderId) {
            this.accountId = accountId;
            this.threadIds = threadIds;
            this.fromFolderId = fromFolderId;
            this.toFolderId = toFolderId;
            this.syncFlag = true;
        }

        public MoveThreadsParams(String accountId, List<String> threadIds, long fromFolderId, long toFolderId, boolean syncFlag) {
            this.accountId = accountId;
            this.threadIds = threadIds;
            this.fromFolderId = fromFolderId;
            this.toFolderId = toFolderId;
            this.syncFlag = syncFlag;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            MoveThreadsParams params = (MoveThreadsParams) o;
            return fromFolderId == params.fromFolderId &&
                    toFolderId == params.toFolderId &&
                    syncFlag == params.syncFlag &&
                    Objects.equals(accountId, params.accountId) &&
                    Objects.equals(threadIds, params.threadIds);
        }

        @Override
        public int hashCode() {
            return Objects.hash(accountId, threadIds, fromFolderId, toFolderId, syncFlag);
        }
    }

    /**
     * Lets CounterUpdater read DAOs and record undo through this command, so the rows it saves
     * join the undo info that request returns.
     */
    private class DaoAccessor implements CounterUpdater.DaoCallback {
        @Override
        public <T> Dao<T, Integer> getDao(Class<T> cl) {
            return MoveThreadsDbCmd.this.getDao(cl);
        }

        @Override
        public <V> void saveUndo(String tableName, Class<V> cl, QueryBuilder<V, ?> query) throws SQLException {
            MoveThreadsDbCmd.this.saveUndo(tableName, cl, query);
        }
    }
}
