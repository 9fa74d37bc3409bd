/*
 * Renames prefetched attachment files on storage so that the part after the hash prefix uses
 * FileUtils.formatFileName. It does this for three tables in turn: mail attachments, attachment
 * links and cloud attachments. Each table gets a bridge subclass built on an
 * AttachMigrationContext that names the table, its file-name column and its column pointing at the
 * message row. For every row, the bridge computes the hash prefix, and the message's _id, account
 * and sender are read from mail_message_content to locate the directory. The file "<hash><name>"
 * is then renamed to "<hash><formatted name>". The database is only read.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.io.File;
import java.sql.SQLException;

import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.FileUtils;

@LogConfig(logLevel = Level.D, logTag = "From78To79")
public class From78To79 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.getLog(From78To79.class);

    protected From78To79(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        // Each pass only reads a table and renames files, so one pass does not change what the
        // next one sees in the database.
        migrateMailAttachments(db);
        migrateAttachLinks(db);
        migrateCloudAttaches(db);
    }

    private void migrateMailAttachments(SQLiteDatabase db) {
        AttachMigrationContext context = createMailAttachMigrationContext();
        AttachMigrationBridgeBase mailAttachMigration = new MailAttachMigration(context);
        migrateAttachmentInternal(mailAttachMigration, db);
    }

    private void migrateAttachLinks(SQLiteDatabase db) {
        AttachMigrationContext context = createAttachLinkNigrationContext();
        AttachMigrationBridgeBase attachLinkMigration = new AttachLinkMigration(context);
        migrateAttachmentInternal(attachLinkMigration, db);
    }

    private void migrateCloudAttaches(SQLiteDatabase db) {
        AttachMigrationContext context = createCloudAttachMigrationContext();
        AttachMigrationBridgeBase cloudAttachMigration = new CloudAttachMigration(context);
        migrateAttachmentInternal(cloudAttachMigration, db);
    }

    /**
     * SELECT * is used so that every column read by the bridge's hash and name getters is present.
     * On an empty table moveToFirst is false and nothing happens. The cursor is closed in finally
     * even if a row throws.
     */
    private void migrateAttachmentInternal(AttachMigrationBridgeBase bridge, SQLiteDatabase db) {
        String sql = "SELECT * FROM " + bridge.getTable() + " ; ";
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    updatePrefetchedAttach(bridge, db, cursor);
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private AttachMigrationContext createCloudAttachMigrationContext() {
        return new AttachMigrationContext.Builder()
                .fromTable("mails_cloud_attachments")
                .withAttachNameColumn("file_name")
                .withMsgForeignKeyColumn("messageContent")
                .build();
    }

    private AttachMigrationContext createAttachLinkNigrationContext() {
        return new AttachMigrationContext.Builder()
                .fromTable("mais_attachlinks")
                .withAttachNameColumn("name")
                .withMsgForeignKeyColumn("messageContent_id")
                .build();
    }

    /**
     * The three tables name their message-row column differently, so each context supplies its own
     * column name for getMsgContentId.
     */
    private AttachMigrationContext createMailAttachMigrationContext() {
        return new AttachMigrationContext.Builder()
                .fromTable("mais_attachments")
                .withAttachNameColumn("name")
                .withMsgForeignKeyColumn("mMessageContent_id")
                .build();
    }

    /**
     * If no message row matches msgDbId, the message id, account and sender passed on are all
     * null. A storage-unavailable failure is only logged, and the loop moves on to the next row.
     */
    private void updatePrefetchedAttach(AttachMigrationBridgeBase bridge, SQLiteDatabase db, Cursor cursor) {
        int oldHashToFind = bridge.calcAttachHashcode(cursor);
        String fileName = bridge.getFilename(cursor);
        long msgDbId = bridge.getMsgContentId(cursor);

        Pair<String, Pair<String, String>> msgData = bridge.getMsgFields(db, msgDbId);
        String msgId = msgData.first;
        String account = msgData.second.first;
        String from = msgData.second.second;

        try {
            updatePrefetchedAttachInternal(oldHashToFind, fileName, msgId, account, from);
        } catch (ExternalStorageUnavailableException e) {
            LOG.d("error file update");
        }
    }

    /**
     * The old name is the decimal hash followed by the raw file name. For example, hash -12345 and
     * name "a.pdf" give "-12345a.pdf". When the directory is null or the file is absent, nothing
     * happens. A failed renameTo is only logged and leaves the file as it was.
     */
    private void updatePrefetchedAttachInternal(int oldHashToFind, String fileName, String messageId, String account, String emailSendFrom) throws ExternalStorageUnavailableException {
        Context context = getContext();
        File prefetchedAttachDir = AttachPrefetchMigrationUtils.getPrefetchAttachDir(context, account, emailSendFrom, messageId);
        if (prefetchedAttachDir != null) {
            File file = new File(prefetchedAttachDir, oldHashToFind + fileName);
            if (file.exists()) {
                File fileToSave = new File(prefetchedAttachDir, oldHashToFind + FileUtils.formatFileName(fileName));
                boolean result = file.renameTo(fileToSave);
                LOG.d("result renaming : " + result);
            }
        }
    }

    private static class CloudAttachMigration extends AttachMigrationBridgeBase {

        private CloudAttachMigration(AttachMigrationContext context) {
            super(context);
        }

        @Override
        int calcAttachHashcode(Cursor cursor) {
            return calcCloudAttachesHashCode(cursor);
        }

        /**
         * The fields are folded in a fixed order with multiplier 31, and the result is the
         * file-name prefix. Changing the fields or their order changes the prefix, and then the
         * existing file is not found. Example: file_name "a" (hash 97) with the other values null
         * or hashing to 0 gives 97, then 3007, then 93217, then 2889727.
         */
        private int calcCloudAttachesHashCode(Cursor cursor) {
            int result = 0;
            String fileName = getString(cursor, "file_name");
            result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
            String contentType = getString(cursor, "content_type");
            result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
            Long size = getLong(cursor, "size");
            result = 31 * result + (size != null ? size.hashCode() : 0);
            String downloadLink = getString(cursor, "download_link");
            result = 31 * result + (downloadLink != null ? downloadLink.hashCode() : 0);

            return result;
        }
    }

    private static class AttachLinkMigration extends AttachMigrationBridgeBase {

        private AttachLinkMigration(AttachMigrationContext context) {
            super(context);
        }

        @Override
        int calcAttachHashcode(Cursor cursor) {
            return calcAttachLinksHashCode(cursor);
        }

        /**
         * Same fold as the cloud variant, but it reads the `name` column instead of `file_name`.
         */
        private int calcAttachLinksHashCode(Cursor cursor) {
            int result = 0;
            String name = getString(cursor, "name");
            result = 31 * result + (name != null ? name.hashCode() : 0);
            String contentType = getString(cursor, "content_type");
            result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
            Long size = getLong(cursor, "size");
            result = 31 * result + (size != null ? size.hashCode() : 0);
            String downloadLink = getString(cursor, "download_link");
            result = 31 * result + (downloadLink != null ? downloadLink.hashCode() : 0);

            return result;
        }
    }

    private static class MailAttachMigration extends AttachMigrationBridgeBase {

        private MailAttachMigration(AttachMigrationContext context) {
            super(context);
        }

        @Override
        int calcAttachHashcode(Cursor cursor) {
            return calcMailAttachHashCode(cursor);
        }

        /**
         * Here size is read as a string. original_body_len is folded by XOR-ing its high and low
         * 32 bits, as Long.hashCode does. Example: 4294967297 (2^32 + 1) XOR 1 gives 2^32, which
         * casts to int 0.
         */
        public int calcMailAttachHashCode(Cursor cursor) {
            int result = 0;
            String id = getString(cursor, "_id");
            result = 31 * result + (id != null ? id.hashCode() : 0);
            String account = getString(cursor, "account");
            result = 31 * result + (account != null ? account.hashCode() : 0);
            String name = getString(cursor, "name");
            result = 31 * result + (name != null ? name.hashCode() : 0);
            String size = getString(cursor, "size");
            result = 31 * result + (size != null ? size.hashCode() : 0);
            String urlName = getString(cursor, "url_name");
            result = 31 * result + (urlName != null ? urlName.hashCode() : 0);
            String contentType = getString(cursor, "content_type");
            result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
            String host = getString(cursor, "host");
            result = 31 * result + (host != null ? host.hashCode() : 0);
            long originalLen = getLong(cursor, "original_body_len");
            result = 31 * result + (int) (originalLen ^ (originalLen >>> 32));
            return result;
        }
    }

    /**
     * An immutable holder for the per-table names that the bridge reads with. It is created only
     * through Builder.
     */
    static class AttachMigrationContext {
        private final String migrationTable;
        private final String attachNameColumn;
        private final String msgContentForeignKeyColumn;

        private AttachMigrationContext(String migrationTable, String attachNameColumn, String msgContentForeignKeyColumn) {
            this.migrationTable = migrationTable;
            this.attachNameColumn = attachNameColumn;
            this.msgContentForeignKeyColumn = msgContentForeignKeyColumn;
        }

        public String getMigrationTable() {
            return migrationTable;
        }

        public String getAttachNameColumn() {
            return attachNameColumn;
        }

        public String getMsgForeignKeyColumn() {
            return msgContentForeignKeyColumn;
        }

        /**
         * An unset setter leaves its field null. build() does no checks, so a missing name only
         * shows up when a query or column lookup uses it.
         */
        static class Builder {
            private String migrationTable;
            private String attachNameColumn;
            private String msgContentForeignKeyColumn;

            Builder fromTable(String migrationTable) {
                this.migrationTable = migrationTable;
                return this;
            }

            Builder withAttachNameColumn(String attachNameColumn) {
                this.attachNameColumn = attachNameColumn;
                return this;
            }

            Builder withMsgForeignKeyColumn(String msgContentForeignKeyColumn) {
                this.msgContentForeignKeyColumn = msgContentForeignKeyColumn;
                return this;
            }

            AttachMigrationContext build() {
                return new AttachMigrationContext(migrationTable, attachNameColumn, msgContentForeignKeyColumn);
            }
        }
    }

    /**
     * Reads one row of an attachment table by column name, using the names from its context.
     * Subclasses supply only the hash computation.
     */
    abstract static class AttachMigrationBridgeBase {
        private final AttachMigrationContext mMigrationContext;

        AttachMigrationBridgeBase(AttachMigrationContext mMigrationContext) {
            this.mMigrationContext = mMigrationContext;
        }

        /**
         * getColumnIndex returns -1 for a name that is not in the result set. That index goes
         * straight to the cursor getter; getLong and getString below do the same.
         */
        protected static int getInt(Cursor cursor, String colName) {
                int colIndex = cursor.getColumnIndex(colName);
                return cursor.getInt(colIndex);
        }

        String getFilename(Cursor cursor) {
            return getString(cursor, mMigrationContext.getAttachNameColumn());
        }

        long getMsgContentId(Cursor cursor) {
            return getLong(cursor, mMigrationContext.getMsgForeignKeyColumn());
        }

        String getTable() {
            return mMigrationContext.getMigrationTable();
        }

        /**
         * Looks up the message row by its `id` primary key. The result is packed as first =
         * message _id, second.first = account and second.second = sender. When no row matches, all
         * three stay null. `from` is quoted because it is an SQL keyword, and it is read back
         * under the plain name "from".
         */
        Pair<String, Pair<String, String>> getMsgFields(SQLiteDatabase db, long msgDbId) {
            String messageId = null;
            String account = null;
            String from = null;
            Cursor msgCursor = null;

            String [] columnsToReturn = new String[]{"_id", "account", "`from`"};
            try {
                msgCursor = db.query("mail_message_content",
                        columnsToReturn,
                        "id = ?", new String[]{String.valueOf(msgDbId)},
                        null, null, null
                );
                if (msgCursor.moveToFirst()) {
                    messageId = getString(msgCursor, "_id");
                    account = getString(msgCursor, "account");
                    from = getString(msgCursor, "from");
                }
            } finally {
                if (msgCursor != null) {
                    msgCursor.close();
                }
            }

            return new Pair<>(messageId, new Pair<>(account, from));
        }

        protected static long getLong(Cursor cursor, String colName) {
            int colIndex = cursor.getColumnIndex(colName);
            return cursor.getLong(colIndex);
        }

        /**
         * Only the value 1 counts as true. Any other integer, including 2, gives false.
         */
        protected static boolean getBool(Cursor cursor, String colName) {
            return getInt(cursor, colName) == 1;
        }

        protected static String getString(Cursor cursor, String colName) {
            int colIndex = cursor.getColumnIndex(colName);
            return cursor.getString(colIndex);
        }

        abstract int calcAttachHashcode(Cursor cursor);
    }
}
