/*
 * Copies a bounded subset of mail data from one SQLite database into another by attaching the
 * source file to the destination connection as "source" and running one INSERT ... SELECT per
 * ORMLite entity table. transfer first copies the entities outside the mutable set, either whole
 * or filtered by the source's account ids. It then copies messages and thread representations per
 * account and folder, capped at a row limit. Last it copies contents, smart replies, attachments
 * and threads whose keys match rows already in the destination. Ids are read with queries, joined
 * into comma lists and spliced into WHERE clauses, interruption is polled between steps, and any
 * exception ends the run as a failed result.
 */
package ru.pelraro.mailbox.content.update;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.table.DatabaseTableConfig;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachPersistInfo;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.RemovedAttachedFileIndex;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SmartReply;
import ru.pelraro.mailbox.content.SqliteDatabases;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;

@LogConfig(
        logTag = "TransferImpl",
        logLevel = Level.D
)
public class TransferImpl implements Transfer<TransferResult, SqliteHelper> {

    /**
     * Default cap on rows per account-folder pair when copying messages and thread
     * representations; with 2 accounts of 3 folders each, up to 6 × 100 = 600 messages can be
     * copied.
     */
    public static final int LIMIT_DEFAULT = 100;

    private static final Log LOG = Log.getLog(TransferImpl.class);
    /**
     * Entities copied by transferMailMessages with filters tied to the copied messages; the
     * constructor removes them from its set, so the generic pass never copies them.
     */
    private static final Set<Class<?>> MUTABLE_ENTITIES = new LinkedHashSet<Class<?>>();
    /**
     * Maps an entity class to its filter for the generic pass; any class not listed falls back to
     * WhereClause.EMPTY, and its whole source table is copied.
     */
    private static final Map<Class<?>, WhereClause> SPECIAL_ENTITIES = new HashMap<Class<?>, WhereClause>();

    /**
     * Entities handled by the generic pass, in the iteration order of the set given to the
     * constructor.
     */
    private final List<Class<?>> immutableEntities;
    private final int mLimit;

    static {
        MUTABLE_ENTITIES.add(MailMessage.class);
        MUTABLE_ENTITIES.add(MailMessageContent.class);
        MUTABLE_ENTITIES.add(MailThread.class);
        MUTABLE_ENTITIES.add(MailThreadRepresentation.class);
        MUTABLE_ENTITIES.add(Attach.class);
        MUTABLE_ENTITIES.add(AttachLink.class);
        MUTABLE_ENTITIES.add(AttachCloud.class);
        MUTABLE_ENTITIES.add(AttachCloudStock.class);
        MUTABLE_ENTITIES.add(AttachMoney.class);
        MUTABLE_ENTITIES.add(SmartReply.class);

        SPECIAL_ENTITIES.put(MailBoxFolder.class, WhereClause.FOR_ACCOUNTS);
        SPECIAL_ENTITIES.put(PushFilterEntity.class, WhereClause.FOR_ACCOUNTS);
        SPECIAL_ENTITIES.put(PushFilterActionEntity.class, WhereClause.FOR_PUSH_FILTERS);
        SPECIAL_ENTITIES.put(Filter.class, WhereClause.FOR_ACCOUNTS);
        SPECIAL_ENTITIES.put(FilterCondition.class, WhereClause.FOR_FILTER_CONDITIONS);
        SPECIAL_ENTITIES.put(SendMessagePersistParamsImpl.class, WhereClause.FOR_ACCOUNTS);
        SPECIAL_ENTITIES.put(NewMailPush.class, WhereClause.FOR_NEW_PUSH);
        SPECIAL_ENTITIES.put(AttachPersistInfo.class, WhereClause.FOR_SEND_ATTACH_INFO);
        SPECIAL_ENTITIES.put(
                RemovedAttachedFileIndex.class, WhereClause.FOR_SEND_REMOVE_ATTACH_INDEX
        );
    }

    /**
     * Uses LIMIT_DEFAULT as the per-folder row cap.
     */
    public TransferImpl(Set<Class<?>> entities) {
        this(LIMIT_DEFAULT, entities);
    }

    /**
     * A limit of 0 or less adds no LIMIT clause, so every matching message and thread
     * representation is copied.
     */
    TransferImpl(int limit, Set<Class<?>> entities) {
        mLimit = limit;
        // Copies into a new list, so the removal below leaves the caller's set unchanged.
        immutableEntities = new ArrayList<Class<?>>(entities);
        immutableEntities.removeAll(MUTABLE_ENTITIES);
    }

    @Override
    public TransferResult transfer(SqliteHelper from, SqliteHelper to,
                                   ShrinkTerminationCondition condition) {
        // Attaches the source file before any copy, since every INSERT reads from source.`table`.
        prepareDbForTransfer(from, to);
        try {
            // transferImmutableEntities returns Ok or throws, so the message step runs only when
            // the generic pass finished.
            TransferResult result = transferImmutableEntities(from, to, condition);
            if (TransferResult.isOk(result)) {
                result = transferMailMessages(from, to, condition);
            }
            return result;
        } catch (Exception e) {
            LOG.w("Transfer failed: ", e);
            return new TransferResult.Failed(e);
        } finally {
            // Runs on success and failure alike, so the destination is always detached from source
            // and its durability settings are restored.
            restoreDestinationDbSettings(to);
        }
    }

    /**
     * Opens the source helper's database, then on the destination turns off synchronous writes,
     * keeps the rollback journal in memory for the bulk inserts, and attaches the source file
     * under the schema name source that createSql reads from.
     */
    private void prepareDbForTransfer(SqliteHelper from, SqliteHelper to) {
        // Built from the source helper's context and database name, then spliced between single
        // quotes into the ATTACH statement.
        final String dbPath =
                from.getApplicationContext().getDatabasePath(from.getDatabaseName()).getAbsolutePath();
        from.getReadableDatabase();
        if (to != null) {
            final SQLiteDatabase database = to.getWritableDatabase();
            database.execSQL("PRAGMA synchronous = OFF");
            database.rawQuery("PRAGMA journal_mode = MEMORY", null).close();
            database.execSQL("ATTACH DATABASE '" + dbPath + "' AS source");
        }
    }

    /**
     * Undoes prepareDbForTransfer: detaches source, then restores full synchronous writes and the
     * DELETE journal mode.
     */
    private void restoreDestinationDbSettings(SqliteHelper to) {
        if (to != null) {
            final SQLiteDatabase database = to.getWritableDatabase();
            database.execSQL("DETACH source");
            database.execSQL("PRAGMA synchronous = ON");
            database.rawQuery("PRAGMA journal_mode = DELETE", null).close();
        }
    }

    /**
     * Works in two phases: first it reads from the source the id list each entity's filter needs,
     * then it runs one INSERT ... SELECT per entity inside a single destination transaction. All
     * id reads finish before that transaction begins.
     */
    private TransferResult transferImmutableEntities(
            SqliteHelper from, SqliteHelper to, ShrinkTerminationCondition condition)
            throws TransferException, InterruptedException {
        Map<Class<?>, String> whereClauses = new HashMap<Class<?>, String>();
        // Account ids come double-quoted and comma-joined, so accounts a and b give "a", "b";
        // extractEntityIds closes the cursor.
        String accountIds = extractEntityIds(getMailboxes(from), EntityIdConverter.STRING_CONVERTER);
        for (Class<?> entity : immutableEntities) {
            LOG.d("Transfer immutable entity " + entity);
            checkInterruption(condition);
            WhereClause whereClause = getWhereClause(entity);
            // EMPTY yields null here, and its formulate ignores the value, so the entity's whole
            // table is copied.
            String whereIdentifiers = whereClause.prepareWhereIdentifiers(from, accountIds);
            whereClauses.put(entity, whereIdentifiers);
        }

        SQLiteDatabase database = to.getWritableDatabase();
        database.beginTransaction();
        try {
            // Iterates a HashMap, so the copy order is not the order of immutableEntities.
            for (Map.Entry<Class<?>, String> entry : whereClauses.entrySet()) {
                Class<?> entity = entry.getKey();
                checkInterruption(condition);
                WhereClause whereClause = getWhereClause(entity);
                basicTransfer(entity, to, whereClause.formulate(entry.getValue()), OrderBy.NONE, 0);
            }
            // Committed only when every entity was copied; a failing INSERT throws
            // TransferException and endTransaction rolls back all of them.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return new TransferResult.Ok();
    }

    private WhereClause getWhereClause(Class<?> entity) {
        WhereClause whereClause = WhereClause.EMPTY;
        if (SPECIAL_ENTITIES.containsKey(entity)) {
            whereClause = SPECIAL_ENTITIES.get(entity);
        }
        return whereClause;
    }

    /**
     * Throws when the condition says to stop; transfer turns that into a Failed result.
     */
    private void checkInterruption(ShrinkTerminationCondition condition) throws InterruptedException {
        if (!condition.shouldContinueShrink()) {
            throw new InterruptedException();
        }
    }

    /**
     * Copies messages and thread representations per source account and folder, then copies
     * dependent rows keyed by ids read back from the destination, so only children of copied rows
     * are selected. The order matters: content ids exist only after contents are copied, and
     * thread ids only after the representations.
     */
    private TransferResult transferMailMessages(
            SqliteHelper from, SqliteHelper to, ShrinkTerminationCondition condition)
            throws SQLException, TransferException, InterruptedException {
        final Cursor accountsCursor = getMailboxes(from);
        final SQLiteDatabase database = to.getWritableDatabase();

        List<String> whereClauses = new ArrayList<String>();
        List<String> threadTableWhereClauses = new ArrayList<String>();
        // Builds one clause pair per folder; an account with no folders adds none.
        while (accountsCursor.moveToNext()) {
            checkInterruption(condition);
            String account = accountsCursor.getString(0);
            Cursor folderIds = getMailFolders(from, account);
            while (folderIds.moveToNext()) {
                final long folderId = folderIds.getLong(0);
                whereClauses.add(getMailMessageWhereClause(account, folderId));
                threadTableWhereClauses.add(
                        getMailThreadRepresentationWhereClause(from, account, folderId));
            }
            folderIds.close();
        }
        accountsCursor.close();

        database.beginTransaction();
        try {
            checkInterruption(condition);
            // Each clause runs as its own INSERT with LIMIT mLimit, so the cap is per folder: the
            // newest mLimit messages by _id in each folder.
            transferWithWhereBatch(MailMessage.class, to, whereClauses, OrderBy.desc("_id"), mLimit);
            checkInterruption(condition);
            // Representations are capped per folder as well, highest last value first.
            transferWithWhereBatch(MailThreadRepresentation.class, to, threadTableWhereClauses,
                    OrderBy.desc("last"), mLimit);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }

        checkInterruption(condition);
        // Read back from the destination and grouped per quoted account, so contents and smart
        // replies match only the messages that were copied.
        Map<String, String> messagesAccountsIds = getMailMessagesGroupedIds(to);
        // Contents and smart replies are copied outside an explicit transaction, so each of their
        // INSERTs commits on its own.
        transferMailMessageContent(to, messagesAccountsIds);
        // Read after the content copy so the attachment filters see exactly the copied contents.
        String contentIds = getMailMessageContentIds(to);
        String mailThreadIds = getThreadRepresentationThreadIds(to);

        transferSmartReplies(to, messagesAccountsIds);

        database.beginTransaction();
        try {
            checkInterruption(condition);
            // All attachment kinds and threads commit together or not at all.
            transferAttach(to, contentIds);
            transferAttachLink(to, contentIds);
            transferAttachMoney(to, contentIds);
            transferAttachCloud(to, contentIds);
            transferAttachCloudStock(to, contentIds);
            transferMailThreads(to, mailThreadIds);
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return new TransferResult.Ok();
    }

    /**
     * Runs one INSERT per clause with the same ordering and limit, so the limit applies to each
     * clause separately.
     */
    private <T> void transferWithWhereBatch(Class<T> entity, SqliteHelper to,
                                            List<String> whereClauses, OrderBy orderBy,
                                            int limit) throws TransferException {
        for (String clause : whereClauses) {
            basicTransfer(entity, to, clause, orderBy, limit);
        }
    }

    /**
     * Copies threads referenced by a copied representation; an empty id list gives id IN (), which
     * SQLite accepts and matches no rows.
     */
    private void transferMailThreads(SqliteHelper to, String mailThreadIds) throws TransferException {
        basicTransfer(MailThread.class, to, buildWhereClause("id IN (" + mailThreadIds + ")"),
                OrderBy.NONE, 0);
    }

    /**
     * Reads the destination, so only representations already copied contribute thread ids.
     */
    private String getThreadRepresentationThreadIds(SqliteHelper helper) {
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT mail_thread FROM mail_thread_representation", null
        );
        return extractEntityIds(cursor, EntityIdConverter.INT_CONVERTER);
    }

    /**
     * Example: folder 4 with account thread ids 10 and 11 gives WHERE (folder_id = 4) AND
     * (mail_thread IN (10, 11)).
     */
    private String getMailThreadRepresentationWhereClause(SqliteHelper helper, String accountId, long folderId)
            throws TransferException {
        String mailThreadIds = getMailThreadIds(helper, accountId);
        return buildWhereClause("folder_id = " + folderId, "mail_thread IN (" + mailThreadIds + ")");
    }

    /**
     * Reads the source's mail_thread table for one account, with the account bound as a query
     * argument.
     */
    private String getMailThreadIds(SqliteHelper helper, String accountId) {
        Cursor mailThreadCursor = helper.getReadableDatabase().rawQuery(
                "SELECT id FROM mail_thread WHERE account = ?", new String[]{accountId}
        );
        return extractEntityIds(mailThreadCursor, EntityIdConverter.INT_CONVERTER);
    }

    /**
     * Example: account a and folder 4 give WHERE (account = "a") AND (mFolder = 4); the account is
     * quoted here because it comes raw from the cursor.
     */
    private String getMailMessageWhereClause(String accountId, long folderId) {
        return buildWhereClause("account = \"" + accountId + "\"", "mFolder = " + folderId);
    }

    /**
     * Keys already carry quotes from KEY_STRING_CONVERTER and are spliced as they are, one INSERT
     * per account. Example: key "a" with ids "5", "7" gives WHERE (account = "a") AND (_id IN
     * ("5", "7")).
     */
    private void transferMailMessageContent(SqliteHelper to, Map<String, String> accountsIds)
            throws TransferException {
        for (Map.Entry<String, String> accountIds : accountsIds.entrySet()) {
            String ids = "_id IN (" + accountIds.getValue() + ")";
            String accountId = accountIds.getKey();
            basicTransfer(MailMessageContent.class, to, buildWhereClause(
                    "account = " + accountId, ids), OrderBy.NONE, 0);
        }
    }

    private void transferAttach(SqliteHelper to, String contentIds) throws TransferException {
        basicTransfer(Attach.class, to, buildWhereClause(
                "mMessageContent_id IN (" + contentIds + ")"), OrderBy.NONE, 0);
    }

    /**
     * Uses the same per-account message id lists as the content copy, matched against message_id.
     */
    private void transferSmartReplies(SqliteHelper to, Map<String, String> accountsIds)
            throws TransferException {
        for (Map.Entry<String, String> accountIds : accountsIds.entrySet()) {
            String ids = "message_id IN (" + accountIds.getValue() + ")";
            String accountId = accountIds.getKey();
            basicTransfer(SmartReply.class, to, buildWhereClause(
                    "account = " + accountId, ids), OrderBy.NONE, 0);
        }
    }

    /**
     * Link, cloud and cloud-stock rows each name their content key column differently, which is
     * why each kind has its own method.
     */
    private void transferAttachLink(SqliteHelper to, String contentIds) throws TransferException {
        basicTransfer(AttachLink.class, to, buildWhereClause(
                "messageContent_id IN (" + contentIds + ")"), OrderBy.NONE, 0);
    }

    private void transferAttachCloud(SqliteHelper to, String contentIds) throws TransferException {
        basicTransfer(AttachCloud.class, to, buildWhereClause(
                "messageContent IN (" + contentIds + ")"), OrderBy.NONE, 0);
    }

    private void transferAttachCloudStock(SqliteHelper to, String contentIds)
            throws TransferException {
        basicTransfer(AttachCloudStock.class, to, buildWhereClause(
                "messageContent IN (" + contentIds + ")"), OrderBy.NONE, 0);
    }

    /**
     * Rows with a null message_content are copied too; buildWhereClause's parentheses keep the OR
     * inside one condition.
     */
    private void transferAttachMoney(SqliteHelper to, String contentIds) throws TransferException {
        basicTransfer(AttachMoney.class, to, buildWhereClause(
                "message_content IN (" + contentIds + ") OR message_content IS NULL"),
                OrderBy.NONE, 0);
    }

    /**
     * Reads the destination, so the list holds only contents copied in this run plus any already
     * there.
     */
    private String getMailMessageContentIds(SqliteHelper helper) {
        Cursor contentCursor = helper.getReadableDatabase().rawQuery(
                "SELECT id FROM mail_message_content", null
        );
        return extractEntityIds(contentCursor, EntityIdConverter.INT_CONVERTER);
    }

    /**
     * Column 0 is the id and column 1 the account, matching the two converters below.
     */
    private Map<String, String> getMailMessagesGroupedIds(SqliteHelper to) {
        Cursor messagesCursor = to.getReadableDatabase().rawQuery(
                "SELECT _id, account FROM mail_message", null
        );
        return extractEntityIdsGrouped(
                messagesCursor,
                EntityIdConverter.KEY_STRING_CONVERTER,
                EntityIdConverter.STRING_CONVERTER
        );
    }

    /**
     * Groups ids by key, joining each group with ", ". Example: rows (5, a), (7, a), (9, b) give
     * key "a" mapped to "5", "7" and key "b" mapped to "9", all quoted. An empty cursor gives an
     * empty map.
     */
    private static Map<String, String> extractEntityIdsGrouped(Cursor cursor,
                                                               EntityIdConverter keyConverter,
                                                               EntityIdConverter idConverter) {
        Map<String, StringBuilder> entityIdsMap = new HashMap<String, StringBuilder>();
        if (cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                addId(entityIdsMap, keyConverter.convertToString(cursor),
                        idConverter.convertToString(cursor));
            }
        }
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, StringBuilder> entry : entityIdsMap.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toString());
        }
        return result;
    }

    /**
     * The first id starts the builder; later ids follow a comma and space.
     */
    private static void addId(Map<String, StringBuilder> map, String key, String id) {
        StringBuilder builder = map.get(key);
        if (builder == null) {
            map.put(key, new StringBuilder(id));
        } else {
            builder.append(", ").append(id);
        }
    }

    /**
     * Joins column values with ", " and closes the cursor; ids 3, 8 and 12 give "3, 8, 12", and an
     * empty cursor gives an empty string.
     */
    private static String extractEntityIds(Cursor cursor, EntityIdConverter converter) {
        StringBuilder transferBuilder = new StringBuilder();
        if (cursor.getCount() > 0) {
            cursor.moveToNext();
            transferBuilder.append(converter.convertToString(cursor));
            while (cursor.moveToNext()) {
                transferBuilder.append(", ");
                transferBuilder.append(converter.convertToString(cursor));
            }
        }
        cursor.close();
        return transferBuilder.toString();
    }

    /**
     * The caller owns the cursor: transferImmutableEntities hands it to extractEntityIds, which
     * closes it, and transferMailMessages closes it itself.
     */
    private Cursor getMailboxes(SqliteHelper from) {
        return from.getReadableDatabase().rawQuery("SELECT _id FROM accounts", null);
    }

    private Cursor getMailFolders(SqliteHelper helper, String account) {
        return helper.getReadableDatabase().rawQuery(
                "SELECT _id FROM folder WHERE account = ?", new String[]{account});
    }

    /**
     * Wraps each condition in parentheses and joins them with AND: ("a = 1", "b = 2") gives WHERE
     * (a = 1) AND (b = 2), and no conditions give an empty string.
     */
    private String buildWhereClause(String... conditions) {
        StringBuilder whereStmt = new StringBuilder();
        if (conditions.length > 0) {
            whereStmt.append("WHERE (");
            whereStmt.append(conditions[0]);
            whereStmt.append(")");

            for (int i = 1; i < conditions.length; i++) {
                whereStmt.append(" AND (");
                whereStmt.append(conditions[i]);
                whereStmt.append(")");
            }
        }
        return whereStmt.toString();
    }

    /**
     * Resolves the entity's table name through ORMLite with the destination's database type,
     * builds the INSERT ... SELECT and runs it on the destination; any exception, from name lookup
     * or SQL, is wrapped with the entity class.
     */
    private <T> void basicTransfer(Class<T> entity, SqliteHelper to, String where,
                                   OrderBy orderBy, int limit) throws TransferException {
        SQLiteDatabase writableDatabase = to.getWritableDatabase();
        try {
            String tableName = DatabaseTableConfig.<T>extractTableName(to.getConnectionSource().getDatabaseType(), entity);
            String sql = createSql(writableDatabase, tableName, where, orderBy, limit);
            writableDatabase.execSQL(sql);
        } catch (Exception e) {
            throw new TransferException(entity, e);
        }
    }

    private String createSql(SQLiteDatabase database, String tableName, String where,
                             OrderBy orderBy, int limit) {
        Set<String> tableColumns = SqliteDatabases.getTableColumns(database, tableName);
        // Both column lists come from the destination table, so a column that exists only in the
        // source is dropped and one that exists only in the destination is left to its default.
        // The statement fails if the destination has a column the source lacks. The names are
        // quoted, as a column may be named like a keyword ("to", "from" in the send queue).
        String columns = "`" + TextUtils.join("`, `", tableColumns) + "`";
        // Example: table folder, WHERE account IN ("a"), OrderBy.desc("_id") and limit 100 give
        // INSERT INTO `folder` (cols) SELECT cols FROM source.`folder` WHERE account IN ("a")
        // ORDER BY _id DESC LIMIT 100; limit 0 adds no LIMIT.
        return "INSERT INTO `" + tableName + "` (" + columns + ") "
                + "SELECT " + columns + " "
                + "FROM source.`" + tableName + "` " + where
                + " " + orderBy.formulate() + (limit > 0 ? " LIMIT " + limit : "");
    }

    /**
     * Renders an optional ORDER BY suffix for createSql; NONE renders nothing.
     */
    private static class OrderBy {

        static final OrderBy NONE = new OrderBy("", Sort.NONE);
        private final String mColumnName;
        private final Sort mSort;

        static OrderBy asc(String columnName) {
            return new OrderBy(columnName, Sort.ASC);
        }

        static OrderBy desc(String columnName) {
            return new OrderBy(columnName, Sort.DESC);
        }

        private enum Sort {
            ASC,
            DESC,
            NONE
        }

        String formulate() {
            // desc("last") gives ORDER BY last DESC; the column name goes in unquoted.
            return mSort != Sort.NONE ? "ORDER BY " + mColumnName + " " + mSort.name() : "";
        }

        private OrderBy(String columnName, Sort sort) {
            mColumnName = columnName;
            mSort = sort;
        }
    }

    /**
     * Turns the cursor's current row into one literal of an IN list; each converter reads a fixed
     * column.
     */
    private interface EntityIdConverter {
        String convertToString(Cursor cursor);

        EntityIdConverter INT_CONVERTER = new EntityIdConverter() {
            @Override
            public String convertToString(Cursor cursor) {
                return Integer.toString(cursor.getInt(0));
            }
        };

        EntityIdConverter STRING_CONVERTER = new EntityIdConverter() {
            @Override
            public String convertToString(Cursor cursor) {
                // Wraps column 0 in double quotes, so a gives "a".
                return "\"" + cursor.getString(0) + "\"";
            }
        };

        EntityIdConverter LONG_CONVERTER = new EntityIdConverter() {
            @Override
            public String convertToString(Cursor cursor) {
                return Long.toString(cursor.getLong(0));
            }
        };

        EntityIdConverter KEY_STRING_CONVERTER = new EntityIdConverter() {
            @Override
            public String convertToString(Cursor cursor) {
                // Reads column 1, used as the grouping key when column 0 holds the id.
                return "\"" + cursor.getString(1) + "\"";
            }
        };
    }

    /**
     * Each constant filters one generic-pass entity in two steps: prepareWhereIdentifiers reads
     * from the source the id list the filter needs, and formulate splices that list into a WHERE
     * clause on the child table's key column.
     */
    private enum WhereClause {
        EMPTY {

            @Override
            String formulate(String ids) {
                return "";
            }

            @Override
            String prepareWhereIdentifiers(SqliteHelper helper, String accountIds) {
                return null;
            }
        },
        FOR_ACCOUNTS {
            @Override
            String formulate(String ids) {
                return "WHERE account IN (" + ids + ")";
            }

            @Override
            String prepareWhereIdentifiers(SqliteHelper helper, String accountIds) {
                // The quoted account list is already in the form the IN list needs.
                return accountIds;
            }
        },
        FOR_PUSH_FILTERS {
            @Override
            String prepareWhereIdentifiers(SqliteHelper helper, String accountIds) {
                // Push filter item ids are read as longs and stay unquoted.
                Cursor cursor = selectIdsIfAccountExists(helper, "push_filter_item",
                        "_id", "account", accountIds);
                return extractEntityIds(cursor, EntityIdConverter.LONG_CONVERTER);
            }

            @Override
            String formulate(String ids) {
                return "WHERE item_id IN ( " + ids + ")";
            }
        },
        FOR_FILTER_CONDITIONS {
            @Override
            String prepareWhereIdentifiers(SqliteHelper helper, String accountIds) {
                // Filter ids are double-quoted as strings.
                Cursor cursor = selectIdsIfAccountExists(helper, "filters_table",
                        "_id", "account", accountIds);
                return extractEntityIds(cursor, EntityIdConverter.STRING_CONVERTER);
            }

            @Override
            String formulate(String ids) {
                return "WHERE filter_id IN ( " + ids + ")";
            }
        },

        FOR_NEW_PUSH {
            @Override
            String prepareWhereIdentifiers(SqliteHelper helper, String accountIds) {
                // Covers every source message of the accounts, not only those later kept by the
                // per-folder limit.
                Cursor cursor = selectIdsIfAccountExists(helper, "mail_message",
                        "_id", "account", accountIds);
                return extractEntityIds(cursor, EntityIdConverter.STRING_CONVERTER);
            }

            @Override
            String formulate(String ids) {
                return "WHERE message_id IN ( " + ids + ")";
            }
        },

        FOR_SEND_ATTACH_INFO {
            @Override
            String prepareWhereIdentifiers(SqliteHelper helper, String accountIds) {
                // Both send-queue child entities filter on the same parent ids from
                // send_message_persist_parameters.
                Cursor cursor = selectIdsIfAccountExists(helper, "send_message_persist_parameters",
                        "id", "account", accountIds);

                return extractEntityIds(cursor, EntityIdConverter.LONG_CONVERTER);
            }

            @Override
            String formulate(String ids) {
                return "WHERE send_params_id IN ( " + ids + ")";
            }
        },

        FOR_SEND_REMOVE_ATTACH_INDEX {
            @Override
            String prepareWhereIdentifiers(SqliteHelper helper, String accountIds) {
                Cursor cursor = selectIdsIfAccountExists(helper, "send_message_persist_parameters",
                        "id", "account", accountIds);

                return extractEntityIds(cursor, EntityIdConverter.LONG_CONVERTER);
            }

            @Override
            String formulate(String ids) {
                return "WHERE send_params_id IN ( " + ids + ")";
            }
        };

        /**
         * Example: push_filter_item, _id, account and "a" give SELECT _id FROM push_filter_item
         * WHERE account IN ("a"); the caller closes the cursor, here through extractEntityIds.
         */
        protected Cursor selectIdsIfAccountExists(SqliteHelper helper, String table,
                                                  String id, String accountColumn, String accountIds) {
            return helper.getReadableDatabase().rawQuery(
                    "SELECT " + id + " FROM " + table + " WHERE " + accountColumn + " IN (" + accountIds + ")", null);
        }

        abstract String formulate(String ids);

        abstract String prepareWhereIdentifiers(SqliteHelper helper, String accountIds);
    }

}
