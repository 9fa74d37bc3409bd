/*
 * Adapts the generic DbMergerDelegate to the mail messages of one account. The untyped overrides
 * cast their arguments and forward to typed methods. Ranges are selected by `_id` between a top
 * and a bottom edge, filtered by the subclass's getBaseWhere and the account. Range loads also
 * record affectedIds, the messages whose thread representation has pending changes, and
 * updateChangedElement leaves those untouched. Most deletions skip messages with pending local
 * folder changes, and mergeMessage keeps local-only fields and pending edits when server data
 * replaces a stored row.
 */
package ru.pelraro.mailbox.cmd.database;

import android.text.TextUtils;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.utils.CollectionHelpers;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MailsMerger", logLevel = Level.V)
public abstract class MailsMergerDelegate extends DbMergerDelegate {
    private static final Log log = Log.getLog(MailsMergerDelegate.class);

    /**
     * The overrides down to prepareCorrespondingRangeQuery only cast to MailMessage or String and
     * delegate; an argument of another runtime type fails with ClassCastException.
     */
    @Override
    public Object getBottomEdge() {
        return getBottomEdgeId();
    }

    @Override
    public List getCorrespondingRange(Object topEdge, Object bottomEdge) {
        return loadRange((String) topEdge, (String) bottomEdge);
    }

    @Override
    public List getCorrespondingRange(Identifier topEdge, Identifier bottomEdge, List newData) {
        return loadCorrespondingRange((MailMessage) topEdge, (MailMessage) bottomEdge, newData);
    }

    @Override
    public Object getId(Identifier data) {
        return messageId((MailMessage) data);
    }

    @Override
    public Object getTopEdge() {
        return getTopEdgeId();
    }

    @Override
    public boolean hasElement(Identifier data) {
        return containsMessage((MailMessage) data);
    }

    @Override
    public void mapFrom(Object from, Object to) {
        mergeMessage((MailMessage) from, (MailMessage) to);
    }

    @Override
    public void onElementAdded(Identifier data, int folderId) {
        addElement((MailMessage) data, folderId);
    }

    @Override
    public void onElementChanged(Identifier to, Identifier from, int folderId) {
        updateChangedElement((MailMessage) to, (MailMessage) from, folderId);
    }

    @Override
    public int removeBottom(Identifier edge) {
        return removeBottomMessage((MailMessage) edge);
    }

    @Override
    public int removeBottomById(Object edge) {
        return removeBottomFromId((String) edge);
    }

    @Override
    public int removeDelta(Object topEdge, Object bottomEdge, boolean includeTopEdge) {
        return removeDeltaRange((String) topEdge, (String) bottomEdge, includeTopEdge);
    }

    @Override
    public int removeTop(Identifier edge) {
        return removeTopMessage((MailMessage) edge);
    }

    @Override
    public int removeTopById(Object edge) {
        return removeTopFromId((String) edge);
    }

    @Override
    protected PreparedQuery prepareCorrespondingRangeQuery(QueryBuilder builder, Identifier topEdge, Identifier bottomEdge, List newData) throws SQLException {
        return buildRangeQuery(builder, (MailMessage) topEdge, (MailMessage) bottomEdge, (List<MailMessage>) newData);
    }

    private final Dao<MailThreadRepresentation, Integer> threadRepresentationDao;
    private final Dao<MailThread, Integer> threadDao;
    private final String account;
    private final Dao<MailMessageContent, Integer> contentDao;
    private final String topEdgeId;
    private final String bottomEdgeId;
    /**
     * Starts empty, so every change is applied until a range load fills it. Each call to loadRange
     * or a successful loadCorrespondingRange replaces the whole set rather than adding to it.
     */
    private Set<String> affectedIds = new HashSet<>();

    public MailsMergerDelegate(Dao<MailMessage, Integer> dao, Dao<MailMessageContent, Integer> contentDao,
                               Dao<MailThreadRepresentation, Integer> threadRepresentationDao, Dao<MailThread, Integer> threadDao,
                               String account, String topEdgeId, String bottomEdgeId) {
        super(dao);
        this.threadRepresentationDao = threadRepresentationDao;
        this.threadDao = threadDao;
        this.account = account;
        this.contentDao = contentDao;
        this.topEdgeId = topEdgeId;
        this.bottomEdgeId = bottomEdgeId;
    }

    public String getAccount() {
        return account;
    }

    /**
     * Subclasses supply the folder-specific condition. Its statement text is embedded raw into
     * several queries, so it must stand on its own as SQL.
     */
    abstract Where<MailMessage, Integer> getBaseWhere() throws SQLException;

    protected PreparedQuery<MailMessage> buildRangeQuery(QueryBuilder<MailMessage, Integer> qb, MailMessage topEdge, MailMessage bottomEdge, List<MailMessage> newData) throws SQLException {
        // newData is ignored; only the two edge ids bound the query.
        return buildRangeQueryByIds(qb, topEdge.getId(), bottomEdge.getId());
    }

    protected PreparedQuery<MailMessage> buildRangeQueryByIds(QueryBuilder<MailMessage, Integer> qb, String topEdgeId, String bottomEdgeId) throws SQLException {
        // Both bounds are inclusive and the top edge is the upper one. Rows come largest `_id`
        // first, with the base condition and account always applied.
        return qb.orderBy("_id", false).where()
                .raw(getBaseWhere().getStatement())
                .and()
                .eq("account", account)
                .and()
                .le("_id", topEdgeId)
                .and()
                .ge("_id", bottomEdgeId)
                .prepare();
    }

    public List<MailMessage> loadCorrespondingRange(MailMessage topEdge, MailMessage bottomEdge, List<MailMessage> range) {
        // affectedIds is recomputed from the stored rows in the range, before any change callbacks
        // for that range arrive.
        final List<MailMessage> correspondingRange = super.getCorrespondingRange(topEdge, bottomEdge, range);
        affectedIds = findAffectedIds(correspondingRange);
        return correspondingRange;
    }

    // ids of messages whose thread representation has pending local changes; these are not merged
    private Set<String> findAffectedIds(List<MailMessage> correspondingRange) {
        // Builds three nested queries: message ids in the range for which EXISTS a representation
        // with nonzero changes, for which in turn EXISTS a thread whose id equals the
        // representation's mail_thread and whose _id equals the message's mail_thread_id.
        final String betaColumn = "mail_thread_representation";
        final String betaIdColumn = "mail_thread";
        final String alphaColumn = "mail_thread";
        final String alphaIdColumn = "id";
        final String messagesAlphaColumn = "mail_message";
        final String messagesAlphaIdColumn = "mail_thread_id";

        HashSet<String> ids = new HashSet<>();
        try {
            QueryBuilder<MailThread, Integer> alphaQuery = threadDao.queryBuilder();
            alphaQuery.where().raw(String.format("%s.%s = `%s`.`%s`", alphaColumn, alphaIdColumn, betaColumn, betaIdColumn)).and()
                    .raw(String.format("%s.%s = `%s`.`%s`", alphaColumn, "_id", messagesAlphaColumn, messagesAlphaIdColumn));

            QueryBuilder<MailThreadRepresentation, Integer> betaQuery = threadRepresentationDao.queryBuilder();
            betaQuery.where().ne("changes", 0).and().exists(alphaQuery);

            final GenericRawResults<String[]> result = getDao().queryBuilder().selectColumns("_id").where()
                    .in("_id", MailMessage.extractIds(correspondingRange)).and().exists(betaQuery).queryRaw();
            try {
                for (String[] row : result) {
                    ids.add(row[0]);
                }
            } finally {
                // Raw results hold an open cursor; closing in finally releases it even if reading
                // a row throws.
                result.close();
            }
            if (!ids.isEmpty()) {
                log.d("Mails with ids " + ids + " will not be merged");
            }
        } catch (Exception e) {
            // Any failure is only logged, and the ids gathered so far are returned, possibly none,
            // so the merge then treats those messages as unaffected.
            log.e("Cannot select affected mails ids", e);
        }
        return ids;
    }

    @Override
    public long getWholeDatasetSize() {
        try {
            // Counts rows matching the base condition and account; on SQL failure it falls back to
            // the parent's size.
            return getDao().queryBuilder().where().raw(getBaseWhere().getStatement()).and().eq("account", account).countOf();
        } catch (SQLException e) {
            log.e("Unable to query dataset", e);
            return super.getWholeDatasetSize();
        }
    }

    /**
     * Produces "changes & 16 != 16", true only when that bit is clear. For example, changes 20 (16
     * + 4) gives 20 & 16 = 16, so the row is excluded; bit4Clause and bit256Clause work the same
     * with their masks.
     */
    protected String bit16Clause() throws SQLException {
        final int mask = 16;
        final Where<MailMessage, Integer> where = getDao().queryBuilder().where();
        where.raw("changes" + " & " + mask + " != " + mask);
        return where.getStatement();
    }

    protected String bit4Clause() throws SQLException {
        final int mask = 4;
        final Where<MailMessage, Integer> where = getDao().queryBuilder().where();
        where.raw("changes" + " & " + mask + " != " + mask);
        return where.getStatement();
    }

    protected String bit256Clause() throws SQLException {
        final int mask = 256;
        final Where<MailMessage, Integer> where = getDao().queryBuilder().where();
        where.raw("changes" + " & " + mask + " != " + mask);
        return where.getStatement();
    }

    protected Where<MailMessage, Integer> buildBaseWhere(QueryBuilder<MailMessage, Integer> qb) throws SQLException {
        // Rows with any of the mask values 16, 4 or 256 set in changes are never selected here, so
        // the removals built on this condition never delete them.
        return qb.where()
                .raw(getBaseWhere().getStatement())
                .and()
                .raw(bit16Clause())
                .and()
                .raw(bit4Clause())
                .and()
                .raw(bit256Clause())
                .and()
                .eq("account", account);
    }

    /**
     * Deletes every base-matching row with _id above the edge; a null edge deletes all of them. No
     * hasFolderChanges filter is applied here.
     */
    public int removeTopMessage(MailMessage topEdge) {
        try {
            log.d("removeTop element: " + topEdge);
            final QueryBuilder<MailMessage, Integer> qb = getDao().queryBuilder();
            final Where<MailMessage, Integer> where = buildBaseWhere(qb);
            if (topEdge != null) {
                where.and().gt("_id", topEdge.getId());
            }
            final List<MailMessage> messages = where.query();
            return deleteMessages(messages);
        } catch (SQLException e) {
            log.e("Unable to remove top", e);
            return 0;
        }
    }

    /**
     * Deletes all base-matching rows except those with pending folder changes.
     */
    protected int removeAllMatching() {
        try {
            log.d("removeAll() selection:" + getBaseWhere().getStatement());
            final QueryBuilder<MailMessage, Integer> qb = getDao().queryBuilder();
            final Where<MailMessage, Integer> mailMessageWhere = buildBaseWhere(qb);
            final List<MailMessage> messages = mailMessageWhere.query();
            List<MailMessage> messagesToDelete = new ArrayList<>();
            for (MailMessage message : messages) {
                if (!hasFolderChanges(message)) {
                    messagesToDelete.add(message);
                }
            }
            return deleteMessages(messagesToDelete);
        } catch (SQLException e) {
            log.e("Unable to remove all", e);
        }
        return 0;
    }

    public int removeBottomMessage(MailMessage bottomEdge) {
        try {
            log.d("removeBottom element: " + bottomEdge);
            final QueryBuilder<MailMessage, Integer> qb = getDao().queryBuilder();
            final Where<MailMessage, Integer> mailMessageWhere = buildBaseWhere(qb.orderBy("_id", false));
            // The lt condition appended here stays on mailMessageWhere, so the query below only
            // returns ids under the edge; a null edge leaves all base-matching rows.
            if (bottomEdge != null) {
                mailMessageWhere.and().lt("_id", bottomEdge.getId()).query();
            }

            List<MailMessage> messages = mailMessageWhere.query();

            List<MailMessage> messagesToDelete = new ArrayList<>();
            for (MailMessage message : messages) {
                if (!hasFolderChanges(message)) {
                    messagesToDelete.add(message);
                }
            }
            return deleteMessages(messagesToDelete);
        } catch (SQLException e) {
            log.e("Unable to remove bottom", e);
            return 0;
        }
    }

    protected int deleteMessages(List<MailMessage> messages) throws SQLException {
        // Deletes in batches of 2500. For example, 6000 messages become three delete calls of
        // 2500, 2500 and 1000, and the returned count is the sum. An empty list issues no delete.
        int count = 0;
        if (!messages.isEmpty()) {
            List<List<MailMessage>> partition = CollectionHelpers.partition(messages, 2500);
            for (List<MailMessage> mailMessages : partition) {
                count += getDao().delete(mailMessages);
            }
        }
        return count;
    }

    public boolean containsMessage(MailMessage message) {
        log.v("hasElement " + message);
        // Matches on both _id and account, so the same id under another account is not found; an
        // SQL failure reports false.
        try {
            return getDao().queryBuilder()
                    .where()
                    .eq("_id", message.getId())
                    .and()
                    .eq("account", account)
                    .query().size() != 0;
        } catch (SQLException e) {
            log.e("Unable to query element", e);
            return false;
        }
    }

    @Override
    public void onElementsDeleted(List removedData, int folderId) {
        // Only ids without pending folder changes are deleted, and only rows of this account.
        ArrayList<Object> removedDataIds = new ArrayList<>();
        for (MailMessage data : ((List<MailMessage>) removedData)) {
            if (!hasFolderChanges(data)) {
                log.v("hasMoveLocalChanges id=" + data.getId());
                removedDataIds.add(data.getId());
            }
            log.d("onElementsDeleted: " + data);
        }
        try {
            log.d("onElementsDeleted : " + Arrays.toString(removedData.toArray()));
            log.d("onElementsDeleted filtered: " + Arrays.toString(removedDataIds.toArray()));
            deleteMessages(getDao().queryBuilder().where().in("_id", removedDataIds)
                    .and().eq("account", account).query());
            // Grows by the full input size, including messages kept back by the filter.
            mRemoved += removedData.size();
        } catch (SQLException e) {
            log.e("Unable to delete messages", e);
        }
    }

    // true if the message has pending local changes of bits 2, 4 or 8
    protected boolean hasFolderChanges(MailMessage message) {
        // A zero bitmask returns false without building a ChangesBitmask.
        if (message.getLocalChangesBitmask() != 0) {
            final ChangesBitmask bits = new ChangesBitmask.Builder(message.getLocalChangesBitmask()).build();
            return bits.getBit(2)
                    || bits.getBit(4)
                    || bits.getBit(8);
        }
        return false;
    }

    public void updateChangedElement(MailMessage from, MailMessage to, int folderId) {
        log.d("onElementChanged new: " + from);
        log.d("onElementChanged old: " + to);
        // Messages whose thread representation has pending changes keep their stored state; for
        // all others the parent's change handling runs.
        if (!affectedIds.contains(from.getId())) {
            super.onElementChanged(from, to, folderId);
        }
    }

    public void mergeMessage(MailMessage updated, MailMessage source) {
        // Values are captured before mapFrom and some are put back afterwards. hasContent and
        // generatedId are always restored. Thread id and snippet are restored only when the update
        // leaves them null or empty; for example, a stored snippet "abc" survives an update with
        // an empty snippet. Pending local edits are reapplied when the saved bitmask is nonzero.
        boolean hasContent = source.hasContent();
        int generatedId = source.getGeneratedId();
        String mailThreadId = source.getMailThreadId();
        String snippet = source.getSnippet();
        LocalChanges localChanges = new LocalChanges(source.getLocalChangesBitmask(), source.getFolderId(),
                source.isFlagged(), source.isUnread());
        source.mapFrom(updated, source);
        source.setHasContent(hasContent);
        source.setGeneratedId(generatedId);
        if (source.getMailThreadId() == null) {
            source.setMailThreadId(mailThreadId);
        }
        if (TextUtils.isEmpty(source.getSnippet())) {
            source.setSnippet(snippet);
        }
        if (localChanges.getChangesBitmask() != 0) {
            restoreLocalChanges(source, localChanges);
        }
    }

    private void restoreLocalChanges(MailMessage message, LocalChanges changes) {
        log.d("saveLocalChanges");
        // The bitmask itself is always restored, and each field is reapplied only when its bit
        // marks a pending edit: bit 0 for unread, bit 1 for flagged, and bits 2, 4 or 8 for the
        // folder.
        message.setLocalChangesBitmask(changes.getChangesBitmask());
        final ChangesBitmask bits = new ChangesBitmask.Builder(changes.getChangesBitmask()).build();
        if (bits.getBit(0)) {
            message.setUnread(changes.isUnread());
        }
        if (bits.getBit(1)) {
            message.setFlagged(changes.isFlagged());
        }
        if (bits.getBit(2)
                || bits.getBit(4)
                || bits.getBit(8)) {
            log.d("saveLocalChanges ChangesBitmask.SPAM_NOSPAM_BIT_INDEX) || bits.getBit(ChangesBitmask.MOVE_BIT_INDEX || bits.getBit(ChangesBitmask.UNSUBSCRIBE_BIT_INDEX)");
            message.setFolderId(changes.getFolderId());
        }
    }

    public void addElement(MailMessage message, int folderId) {
        try {
            // hasContent reflects whether a content row for this id and account is already stored.
            message.setHasContent(hasStoredContent(message));
            getDao().create(message);
            // Counted only after a successful create; the update fallback below does not count as
            // added.
            mAdded++;
            log.d("onElementAdded : " + message);
        } catch (SQLException e) {
            String msg = "unable to insert " + message + ", element.getId ==" + message.getId() + ",account = " + message.getAccountName();
            log.v(msg, e);
            // A failed insert falls back to updating only when a row with this id and account
            // already exists; otherwise the message is dropped after logging.
            if (containsMessage(message)) {
                updateExisting(message, folderId);
            }
        }
    }

    @Override
    public ContentMerger.Range getRangeType() {
        // ID ranges are used only when both edge ids were given to the constructor; otherwise
        // ranges are resolved from entities.
        return bottomEdgeId != null && topEdgeId != null ? ContentMerger.Range.ID : ContentMerger.Range.ENTITY;
    }

    public int removeTopFromId(String id) {
        try {
            final QueryBuilder<MailMessage, Integer> qb = getDao().queryBuilder();
            final Where<MailMessage, Integer> where = buildBaseWhere(qb);
            // Deletes base-matching rows with _id above the id, with no folder-change filter.
            return deleteMessages(where.and().gt("_id", id).query());
        } catch (SQLException e) {
            log.e("Unable to remove top", e);
            return 0;
        }
    }

    public int removeBottomFromId(String id) {
        try {
            final QueryBuilder<MailMessage, Integer> qb = getDao().queryBuilder();
            final Where<MailMessage, Integer> where = buildBaseWhere(qb.orderBy("_id", false));
            // Rows below the id are deleted unless they have pending folder changes.
            List<MailMessage> messages = where.and().lt("_id", id).query();
            List<MailMessage> messagesToDelete = new ArrayList<>();
            for (MailMessage message : messages) {
                if (!hasFolderChanges(message)) {
                    messagesToDelete.add(message);
                }
            }
            return deleteMessages(messagesToDelete);
        } catch (SQLException e) {
            log.e("Unable to remove bottom", e);
            return 0;
        }
    }

    public int removeDeltaRange(String topEdgeId, String bottomEdgeId, boolean newer) {
        try {
            List<MailMessage> messagesToDelete = new ArrayList<>();
            final QueryBuilder<MailMessage, Integer> qb = getDao().queryBuilder();
            // Only the base condition and account apply here, not the bit clauses, so the
            // hasFolderChanges check is the sole filter. The bottom edge is always included.
            final Where<MailMessage, Integer> where = qb.orderBy("_id", false).where()
                    .raw(getBaseWhere().getStatement()).and().eq("account", account).and().ge("_id", bottomEdgeId);
            // When the flag is true, the top edge is included (bottom..top); when false, it is
            // excluded.
            if (newer) {
                where.and().le("_id", topEdgeId);
            } else {
                where.and().lt("_id", topEdgeId);
            }
            for (MailMessage message : where.query()) {
                if (!hasFolderChanges(message)) {
                    messagesToDelete.add(message);
                }
            }
            return deleteMessages(messagesToDelete);
        } catch (SQLException e) {
            log.e("Unable to remove delta", e);
            return 0;
        }
    }

    public String messageId(MailMessage message) {
        return message.getId();
    }

    public List<MailMessage> loadRange(String topEdgeId, String bottomEdgeId) {
        try {
            final QueryBuilder<MailMessage, Integer> qb = getDao().queryBuilder();
            final PreparedQuery<MailMessage> query = buildRangeQueryByIds(qb, topEdgeId, bottomEdgeId);
            // On success affectedIds is recomputed for these rows. On SQL failure an empty list is
            // returned and affectedIds keeps its previous contents.
            final List<MailMessage> messages = getDao().query(query);
            affectedIds = findAffectedIds(messages);
            return messages;
        } catch (SQLException e) {
            log.e("Cant get corresponding range", e);
        }
        return Collections.emptyList();
    }

    public String getTopEdgeId() {
        return topEdgeId;
    }

    public String getBottomEdgeId() {
        return bottomEdgeId;
    }

    private boolean hasStoredContent(MailMessage message) throws SQLException {
        // Only the id column is selected, which is enough to test whether a row exists.
        final List<MailMessageContent> stored = contentDao.queryBuilder().selectColumns("id")
                .where().eq("_id", message.getId())
                .and().eq("account", account).query();
        return stored != null && !stored.isEmpty();
    }

    private void updateExisting(MailMessage message, int folderId) {
        try {
            // The stored row is passed as the old element, so the affectedIds rule still applies
            // to this fallback.
            MailMessage update = (MailMessage) getDao().queryBuilder().where().eq("_id", message.getId()).and()
                    .eq("account", account).queryForFirst();
            if (update != null) {
                log.d("Updating message with local changes: " + update.getLocalChangesBitmask() + " to changes: " + message.getLocalChangesBitmask());
                updateChangedElement(message, update, folderId);
            }
        } catch (SQLException e) {
            String msg = "unable to update " + message + ", element.getId ==" + message.getId() + ",account = " + message.getAccountName();
            log.e(msg, e);
        }
    }

    /**
     * Snapshot of locally editable state taken before mapFrom, so restoreLocalChanges can reapply
     * pending edits.
     */
    private static class LocalChanges {
        private final int changesBitmask;
        private final long folderId;
        private final boolean flagged;
        private final boolean unread;

        public LocalChanges(int changesBitmask, long folderId, boolean flagged, boolean unread) {
            this.changesBitmask = changesBitmask;
            this.folderId = folderId;
            this.flagged = flagged;
            this.unread = unread;
        }

        public int getChangesBitmask() {
            return changesBitmask;
        }

        public long getFolderId() {
            return folderId;
        }

        public boolean isFlagged() {
            return flagged;
        }

        public boolean isUnread() {
            return unread;
        }
    }

}
