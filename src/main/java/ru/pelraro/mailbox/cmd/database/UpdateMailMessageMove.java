/*
 * Moves given messages of one account into a target folder and brings the per-folder thread
 * representations into line. buildResult may first delete messages of the target folder that sort
 * below the highest requested id missing locally. It then moves the rows, recording message,
 * unread and flagged deltas from each old folder to the new one. When anything moved, it regroups
 * the moved messages by thread, creates empty representations in the target folder for threads
 * that lack one, and saves thread undo. It then refreshes the target-folder representations and
 * those elsewhere whose last message was moved. Every step re-queries the messages by id, so each
 * sees the writes made before it.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.cmd.CounterChanges;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "UpdateMailMessageMove", logLevel = Level.D)
public class UpdateMailMessageMove extends UpdateMailMessageBase<UpdateMailMessageMove.Params> {

    private static final Log log = Log.getLog(UpdateMailMessageMove.class);

    public UpdateMailMessageMove(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected CounterChanges buildResult(Dao<MailMessage, Integer> daoMyMail) throws SQLException {
        log.d("UpdateMailMessageMove() params = " + getParams());

        // Runs before the move, so moveMessages queries only after any deletion.
        deleteOutdatedMessages(daoMyMail);
        CounterChanges counterChanges = moveMessages(daoMyMail);

        // moveMessages adds deltas only for messages whose folder changes, and it writes rows only
        // under this same check.
        if (counterChanges.hasChanges()) {
            // Grouped after the move, so every grouped message already carries the target folder
            // id.
            final Map<String, List<MailMessage>> groupByThread = groupByThread(daoMyMail);
            createRepresentations(groupByThread);
            saveThreadUndo(groupByThread.keySet());
            updateRepresentations(daoMyMail, counterChanges, groupByThread.keySet());
            updateOtherRepresentations(daoMyMail, counterChanges, groupByThread.keySet());
        } else {
            log.d("UpdateMailMessageMove skipped due to absence of effect");
        }
        return counterChanges;
    }

    /**
     * Acts only when fewer rows were found than ids requested. The ids are sorted in descending
     * string order, the first one missing locally is taken, and target-folder messages with a
     * smaller _id are deleted; later missing ids are ignored. Example: requested 5, 3, 9 with rows
     * found for 9 and 5 gives the order 9, 5, 3, so messages below 3 are deleted. As strings, 10
     * sorts below 9.
     */
    private void deleteOutdatedMessages(Dao<MailMessage, Integer> daoMailMessage) throws SQLException {
        List<MailMessage> messages = queryMessages(daoMailMessage);
        if (messages.isEmpty() || getParams().mMessages.length > messages.size()) {
            // Arrays.asList is a view of mMessages, so the sort reorders the params array itself;
            // later reads such as mMessages[0] in refreshRepresentation see the descending order.
            List<String> sortedMessageIds = Arrays.asList(getParams().mMessages);
            Collections.sort(sortedMessageIds, new Comparator() {
                public int compare(Object a, Object b) {
                    return compareDescending((String) a, (String) b);
                }

                public int compareDescending(String id1, String id2) {
                    return id2.compareTo(id1);
                }
            });
            for (String messageId : sortedMessageIds) {
                if (!containsMessageId(messageId, messages)) {
                    deleteMessagesOlderThan(messageId);
                    return;
                }
            }
        }
    }

    private boolean containsMessageId(String messageId, List<MailMessage> messages) {
        for (MailMessage message : messages) {
            if (message.getMailMessageId().equals(messageId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Snapshots two sets of thread rows of the account: those still lacking a target-folder
     * representation, and all threads named in threadIds.
     */
    private void saveThreadUndo(Collection<String> threadIds) throws SQLException {
        Dao<MailThread, Object> daoMailThread = getDao(MailThread.class);
        saveUndo("mail_thread", MailThread.class, buildNotExistingThreadQuery(daoMailThread, threadIds));
        saveUndo("mail_thread", MailThread.class, buildThreadQuery(daoMailThread, threadIds));
    }

    /**
     * Every matched message is handed to the CounterUpdater, but counter deltas are added only for
     * those outside the target folder, and rows are written only when such deltas exist. The
     * CounterUpdater's update runs in either case, after the writes.
     */
    protected CounterChanges moveMessages(Dao<MailMessage, Integer> daoMailMessage) throws SQLException {
        List<MailMessage> messages = queryMessages(daoMailMessage);
        CounterChanges counterChanges = new CounterChanges();
        CounterUpdater counterUpdater = new CounterUpdater(new MoveDaoCallbacks(), getParams().getMailboxContext().getProfile().getLogin(), getParams().mFolderId, getContext());
        for (MailMessage mailMessage : messages) {
            final long oldFolderId = mailMessage.getFolderId();
            final long newFolderId = getParams().mFolderId;
            counterUpdater.add(mailMessage);
            if (oldFolderId != newFolderId) {
                addCounters(counterChanges, mailMessage, oldFolderId, newFolderId);
            }
        }

        if (counterChanges.hasChanges()) {
            if (getParams().mNeedUpdateBitmask) {
                // Must run before moveMessagesToFolder, because its filter keeps only rows not yet
                // in the target folder and would match nothing after the move.
                updateChangesBitmask(daoMailMessage);
            }
            moveMessagesToFolder(daoMailMessage);
            // The cached rows still hold the folder they had: the next query reads the moved ones.
            for (MailMessage mailMessage : messages) {
                daoMailMessage.getObjectCache().remove(MailMessage.class, mailMessage.getGeneratedId());
            }
        }

        counterUpdater.update();
        return counterChanges;
    }

    /**
     * Removes messages of the target folder whose _id is below messageId and logs how many were
     * removed.
     */
    private void deleteMessagesOlderThan(String messageId) throws SQLException {
        Dao<MailMessage, Integer> daoMailMessage = getDao(MailMessage.class);
        DeleteBuilder<MailMessage, Integer> deleteBuilder = daoMailMessage.deleteBuilder();
        deleteBuilder.where()
                .eq("mFolder", getParams().mFolderId).and()
                .lt("_id", messageId);
        int count = deleteBuilder.delete();
        log.i("Delete messages oldest than messageId = " + messageId + " count " + count);
    }

    /**
     * Covers the moved threads' representations in the target folder; each is saved for undo, then
     * refreshed from the newest message left there.
     */
    private void updateRepresentations(Dao<MailMessage, Integer> daoMailMessage,
                                       CounterChanges counterChanges, Set<String> keySet) throws SQLException {
        Dao<MailThread, Object> daoMailThread = getDao(MailThread.class);
        Dao<MailThreadRepresentation, Object> daoMailThreadRepresentation = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThreadRepresentation, Object> representationQueryBuilder = buildRepresentationQueryInFolder(daoMailThreadRepresentation, buildThreadQuery(daoMailThread, keySet));
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, representationQueryBuilder);

        for (MailThreadRepresentation representation : representationQueryBuilder.query()) {
            refreshRepresentation(daoMailMessage, daoMailThread, daoMailThreadRepresentation, representation, counterChanges);
        }
    }

    /**
     * Covers representations in other folders whose last message is one of the moved ids; after
     * the move that message is gone from their folder, so the refresh picks the newest one left or
     * handles an emptied folder.
     */
    private void updateOtherRepresentations(Dao<MailMessage, Integer> daoMailMessage, CounterChanges counterChanges, Set<String> keySet) throws SQLException {
        Dao<MailThread, Object> daoMailThread = getDao(MailThread.class);
        Dao<MailThreadRepresentation, Object> daoMailThreadRepresentation = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThreadRepresentation, Object> representationQueryBuilder = buildRepresentationQuery(daoMailThreadRepresentation, buildThreadQuery(daoMailThread, keySet));
        saveUndo("mail_thread_representation", MailThreadRepresentation.class, representationQueryBuilder);

        for (MailThreadRepresentation representation : representationQueryBuilder.query()) {
            refreshRepresentation(daoMailMessage, daoMailThread, daoMailThreadRepresentation, representation, counterChanges);
        }
    }

    /**
     * Picks one of three outcomes from the newest message left in the representation's folder. If
     * none is left but the stored count plus this folder's message delta stays above zero, the
     * first requested id becomes the last message. If none is left and the sum is zero or less,
     * the representation is deleted and its thread reloaded and written back. Otherwise the found
     * message becomes the last message.
     */
    private void refreshRepresentation(Dao<MailMessage, Integer> daoMailMessage, Dao<MailThread, Object> daoMailThread, Dao<MailThreadRepresentation, Object> daoMailThreadRepresentation,
                                       MailThreadRepresentation representation, CounterChanges counterChanges) throws SQLException {
        MailMessage lastMessage = findLastMessage(representation, daoMailMessage);
        if (lastMessage == null && hasRemainingMessages(representation, counterChanges)) {
            if (getParams().mMessages.length > 0) {
                String messageId = getParams().mMessages[0];
                representation.setLastMessageId(messageId);
                daoMailThreadRepresentation.update(representation);
            }
        } else if (lastMessage == null) {

            daoMailThreadRepresentation.delete(representation);
            MailThread mailThread = representation.getMailThread();
            daoMailThread.refresh(mailThread);
            daoMailThread.update(mailThread);
        } else {
            representation.setLastMessage(lastMessage);
            daoMailThreadRepresentation.update(representation);
        }
    }

    private boolean hasRemainingMessages(MailThreadRepresentation representation, CounterChanges counterChanges) {
        long folderId = representation.getFolderId();
        // Example: a stored count of 3 and a folder delta of -3 give 0, so the representation
        // counts as empty; a count of 2 with a delta of -1 gives 1.
        return representation.getMessagesCount() + counterChanges.getMessagesCountChanges().getDelta(folderId) > 0;
    }

    /**
     * Highest _id first, so queryForFirst returns the newest message of that thread, folder and
     * account, or null when none is left.
     */
    private MailMessage findLastMessage(MailThreadRepresentation representation, Dao<MailMessage, Integer> daoMailMessage) throws SQLException {
        return daoMailMessage.queryBuilder().orderBy("_id", false)
                .where()
                .eq("mail_thread_id", representation.getMailThread().getId()).and()
                .eq("mFolder", representation.getFolderId()).and()
                .eq("account", representation.getMailThread().getAccountName()).queryForFirst();
    }

    /**
     * Selects representations outside the target folder whose last field holds a moved id and
     * whose thread is among the given ones, through a subquery on thread ids.
     */
    private QueryBuilder<MailThreadRepresentation, Object> buildRepresentationQuery(Dao<MailThreadRepresentation, Object> daoMailThreadRepresentation, QueryBuilder<MailThread, Object> threadQueryBuilder) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Object> representationQueryBuilder = daoMailThreadRepresentation.queryBuilder();
        representationQueryBuilder.where()
                .in("last", (Object[]) getParams().mMessages).and()
                .in("mail_thread", threadQueryBuilder.selectColumns("id")).and()
                .ne("folder_id", getParams().mFolderId);
        return representationQueryBuilder;
    }

    /**
     * Selects the given threads' representations in the target folder, through a subquery on
     * thread ids.
     */
    private QueryBuilder<MailThreadRepresentation, Object> buildRepresentationQueryInFolder(Dao<MailThreadRepresentation, Object> daoMailThreadRepresentation, QueryBuilder<MailThread, Object> threadQueryBuilder) throws SQLException {
        QueryBuilder<MailThreadRepresentation, Object> representationQueryBuilder = daoMailThreadRepresentation.queryBuilder();
        representationQueryBuilder.where()
                .in("mail_thread", threadQueryBuilder.selectColumns("id")).and()
                .eq("folder_id", getParams().mFolderId).query();
        return representationQueryBuilder;
    }

    /**
     * Threads of the current account whose _id is in keySet.
     */
    private QueryBuilder<MailThread, Object> buildThreadQuery(Dao<MailThread, Object> daoMailThread, Collection<String> keySet) throws SQLException {
        QueryBuilder<MailThread, Object> threadQueryBuilder = daoMailThread.queryBuilder();
        threadQueryBuilder.where()
                .eq("account", getParams().getMailboxContext().getProfile().getLogin()).and()
                .in("_id", keySet.toArray());
        return threadQueryBuilder;
    }

    /**
     * For each moved thread with no target-folder representation, creates one from its grouped
     * messages with message, unread and flagged counts set to 0. The moved counts stay in
     * counterChanges, which request later passes to updateThreadCounters. The thread row is then
     * reloaded and written back.
     */
    private void createRepresentations(Map<String, List<MailMessage>> groupByThread) throws SQLException {
        Dao<MailThread, Object> daoMailThread = getDao(MailThread.class);
        Dao<MailThreadRepresentation, Object> daoMailThreadRepresentation = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThread, Object> existingThreadsQueryBuilder = buildNotExistingThreadQuery(daoMailThread, groupByThread.keySet());
        List<MailThread> notExistingThreads = existingThreadsQueryBuilder.query();
        for (MailThread thread : notExistingThreads) {
            MailThreadRepresentation representation = new MailThreadRepresentation(thread, groupByThread.get(thread.getId()));
            representation.setMessagesCount(0);
            representation.setUnreadCount(0);
            representation.setFlaggedCount(0);
            daoMailThreadRepresentation.create(representation);
            daoMailThread.refresh(thread);
            daoMailThread.update(thread);
        }
    }

    /**
     * Messages without a thread id are left out. Example: a and b in T1, c in T2 and d with no
     * thread give {T1: [a, b], T2: [c]}, with each list in descending _id order as queried.
     */
    private Map<String, List<MailMessage>> groupByThread(Dao<MailMessage, Integer> daoMyMail) throws SQLException {
        List<MailMessage> mailMessages = queryMessages(daoMyMail);
        Map<String, List<MailMessage>> groupByThread = new HashMap<String, List<MailMessage>>();
        for (MailMessage mailMessage : mailMessages) {
            if (mailMessage.getMailThreadId() != null) {
                List<MailMessage> mailMessagesInThread = groupByThread.get(mailMessage.getMailThreadId());
                if (null == mailMessagesInThread) {
                    mailMessagesInThread = new ArrayList<MailMessage>();
                    groupByThread.put(mailMessage.getMailThreadId(), mailMessagesInThread);
                }
                mailMessagesInThread.add(mailMessage);
            }
        }
        return groupByThread;
    }

    /**
     * Combines a raw condition with the account and id filters. %d writes mFolderId as a decimal
     * into the SQL text, so for folder 7 the condition reads NOT EXISTS (SELECT * FROM
     * mail_thread_representation WHERE mail_thread_representation.folder_id = 7 AND mail_thread.id
     * = mail_thread_representation.mail_thread).
     */
    private QueryBuilder<MailThread, Object> buildNotExistingThreadQuery(Dao<MailThread, Object> daoMailThread, Collection<String> keySet) throws SQLException {
        // threads that have no representation in the target folder yet
        final String query = String.format(
                "NOT EXISTS (SELECT * FROM %s WHERE %s.%s = %d AND %s.%s = %s.%s)",
                "mail_thread_representation",
                "mail_thread_representation",
                "folder_id",
                getParams().mFolderId,
                "mail_thread",
                "id",
                "mail_thread_representation",
                "mail_thread"
        );

        QueryBuilder<MailThread, Object> existingThreadsQueryBuilder = daoMailThread.queryBuilder();
        existingThreadsQueryBuilder.where()
                .eq("account", getParams().getMailboxContext().getProfile().getLogin()).and()
                .raw(query).and()
                .in("_id", keySet);
        return existingThreadsQueryBuilder;
    }

    /**
     * Newest _id first; deleteOutdatedMessages, moveMessages and groupByThread each call this
     * afresh.
     */
    private List<MailMessage> queryMessages(Dao<MailMessage, Integer> daoMailMessage) throws SQLException {
        QueryBuilder<MailMessage, Integer> queryBuilder = buildMessageQuery(daoMailMessage);
        return queryBuilder.orderBy("_id", false).query();
    }

    private QueryBuilder<MailMessage, Integer> buildMessageQuery(Dao<MailMessage, Integer> daoMailMessage) throws SQLException {
        QueryBuilder<MailMessage, Integer> queryBuilder = daoMailMessage.queryBuilder();
        applyMessageFilter(queryBuilder.where());
        return queryBuilder;
    }

    /**
     * Returns the Where so callers can chain more conditions, such as the mFolder check in the
     * move and bitmask updates.
     */
    private Where<MailMessage, Integer> applyMessageFilter(Where<MailMessage, Integer> where) throws SQLException {
        return where
                .in("_id", (Object[]) getParams().mMessages)
                .and()
                .eq("account", getParams().getMailboxContext().getProfile().getLogin());
    }

    /**
     * Moves one unit from the old to the new folder for the message's thread in each matching
     * counter; an unread, flagged message moves 1 in all three, and a read, unflagged one moves 1
     * only in the message count.
     */
    private void addCounters(CounterChanges counterChanges, MailMessage mailMessage, long oldFolderId, long newFolderId) {
        if (mailMessage.isUnread()) {
            counterChanges.getUnreadChanges().move(mailMessage.getMailThreadId(), oldFolderId, newFolderId, 1);
        }
        if (mailMessage.isFlagged()) {
            counterChanges.getFlaggedChanges().move(mailMessage.getMailThreadId(), oldFolderId, newFolderId, 1);
        }
        counterChanges.getMessagesCountChanges().move(mailMessage.getMailThreadId(), oldFolderId, newFolderId, 1);
    }

    /**
     * The undo snapshot and the UPDATE share the filter plus mFolder unequal to the target, so
     * only rows that really change are saved and written; returns the updated-row count.
     */
    private int moveMessagesToFolder(Dao<MailMessage, Integer> daoMailMessage) throws SQLException {
        final long folderId = getParams().mFolderId;
        QueryBuilder<MailMessage, Integer> messageQueryBuilder = daoMailMessage.queryBuilder();
        applyMessageFilter(messageQueryBuilder.where()).and().ne("mFolder", folderId);
        saveUndo("mail_message", MailMessage.class, messageQueryBuilder);

        UpdateBuilder<MailMessage, Integer> updateBuilder = daoMailMessage.updateBuilder();
        applyMessageFilter(updateBuilder.where()).and().ne("mFolder", folderId);
        updateBuilder.updateColumnValue("mFolder", folderId);
        return updateBuilder.update();
    }

    /**
     * Runs two UPDATEs over one shared condition: the first writes the expression that
     * buildBitExpression builds for mBitIndex, and the second writes the buildBitsExpression
     * result for the other two of bits 2, 4 and 8, marked false. The undo query is given the same
     * condition before either runs. Returns the sum of both row counts.
     */
    private int updateChangesBitmask(Dao<MailMessage, Integer> daoMailMessage) throws SQLException {
        int clearBitMask = getParams().mBitIndex;
        String setMaskSubstituteQuery = BaseThreadsAndMailsDbCmd.buildBitExpression("changes", clearBitMask, true);

        final long folderId = getParams().mFolderId;
        UpdateBuilder<MailMessage, Integer> updateBuilder = daoMailMessage.updateBuilder();
        QueryBuilder<MailMessage, Integer> messageQueryBuilder = daoMailMessage.queryBuilder();
        Where<MailMessage, Integer> where = applyMessageFilter(updateBuilder.where()).and().ne("mFolder", folderId);
        updateBuilder.updateColumnExpression("changes", setMaskSubstituteQuery);
        updateBuilder.setWhere(where);
        messageQueryBuilder.setWhere(where);
        saveUndo("mail_message", MailMessage.class, messageQueryBuilder);

        int primaryUpdatedRows = updateBuilder.update();
        // reset clears the builder, so the condition is set again before the second expression.
        updateBuilder.reset();
        updateBuilder.setWhere(where);

        // the other change bits are cleared
        Map<Integer, Boolean> bitsToClearMap = new HashMap<Integer, Boolean>();
        switch (clearBitMask) {
            // Example: mBitIndex 4 puts 2 and 8 in the map; an index other than 2, 4 or 8 leaves
            // it empty.
            case 2:
                bitsToClearMap.put(4, false);
                bitsToClearMap.put(8, false);
                break;
            case 4:
                bitsToClearMap.put(2, false);
                bitsToClearMap.put(8, false);
                break;
            case 8:
                bitsToClearMap.put(2, false);
                bitsToClearMap.put(4, false);
                break;
            default:
        }
        String clearMaskExpression = buildBitsExpression("changes", bitsToClearMap);
        updateBuilder.updateColumnExpression("changes", clearMaskExpression);
        int secondaryUpdatedRows = updateBuilder.update();
        int totalUpdatedRows = primaryUpdatedRows + secondaryUpdatedRows;
        return totalUpdatedRows;
    }

    /**
     * The constructor that takes clearBitMask turns on the bitmask step; the one without it sets
     * bit index 0 and skips that step.
     */
    public static class Params extends BaseParams {
        /*package*/ final long mFolderId;
        /*package*/ final String[] mMessages;
        /*package*/ final int mBitIndex;
        final boolean mNeedUpdateBitmask;

        private Params(MailboxContext mailboxContext, long folderId, boolean needUpdateBitmask, int bitIndex, String[] messages) {
            super(mailboxContext);
            mFolderId = folderId;
            // The ids are copied, and this copy is what deleteOutdatedMessages may reorder.
            mMessages = Arrays.copyOf(messages, messages.length);
            mBitIndex = bitIndex;
            mNeedUpdateBitmask = needUpdateBitmask;
        }

        public Params(MailboxContext mailboxContext, long folderId, int clearBitMask, String[] messages) {
            this(mailboxContext, folderId, true, clearBitMask, messages);

        }
        public Params(MailboxContext mailboxContext, long folderId, String[] messages) {
            this(mailboxContext, folderId, false, 0, messages);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Params)) return false;
            if (!super.equals(o)) return false;

            Params params = (Params) o;

            if (mBitIndex != params.mBitIndex) return false;
            if (mFolderId != params.mFolderId) return false;
            if (!Arrays.equals(mMessages, params.mMessages)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = super.hashCode();
            // Folds the long's high 32 bits into the low ones before mixing, as Long.hashCode
            // does.
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            result = 31 * result + (mMessages != null ? Arrays.hashCode(mMessages) : 0);
            result = 31 * result + mBitIndex;
            return result;
        }

        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("folderId=")
                    .append(mFolderId)
                    .append(" messages=")
                    .append(Arrays.toString(mMessages));

            return builder.toString();
        }
    }

    /**
     * Routes CounterUpdater's DAO lookups and undo snapshots through this command, so its undo
     * entries join the move's own.
     */
    private class MoveDaoCallbacks implements CounterUpdater.DaoCallback {
        @Override
        public <T> Dao<T, Integer> getDao(Class<T> daoEntityClass) {
            return UpdateMailMessageMove.this.getDao(daoEntityClass);
        }

        @Override
        public <V> void saveUndo(String tableName, Class<V> daoMailMessage, QueryBuilder<V, ?> messageQueryBuilder) throws SQLException {
            UpdateMailMessageMove.this.saveUndo(tableName, daoMailMessage, messageQueryBuilder);
        }
    }
}
