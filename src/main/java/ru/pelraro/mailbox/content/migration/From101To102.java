/*
 * Schema migration that adds can_unsubscribe to mail_message_content and download_link to
 * mails_attachments. It fills download links, renames prefetched attachment files from their old
 * hash name to a new hash name, and fills missing byte sizes from the old size column. It then
 * rebuilds mails_attachments without its old columns. The Context from MigrationWithContext is
 * used to locate the external attachment cache.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.io.File;
import java.sql.SQLException;

import ru.pelraro.mailbox.content.ExternalStorageUnavailableException;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.FileUtils;

public class From101To102 extends MigrationWithContext implements Migration {

    private static final Log LOG = Log.getLog(From101To102.class);

    protected From101To102(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        LOG.v("migration From101To102 started");
        // Existing rows receive the default 0.
        db.execSQL("ALTER TABLE 'mail_message_content' ADD COLUMN can_unsubscribe INTEGER DEFAULT 0;");
        db.execSQL("ALTER TABLE 'mails_attachments' ADD COLUMN download_link VARCHAR;");
        migrateAttachLinks(db);
        // Files are renamed after links are filled so the new hash includes download_link, before
        // sizes are filled so the old hash reads the stored original_body_len, and before
        // deleteColumns drops size, url_name and host that the old hash still needs.
        migrateAttachmentInternal(new MailAttachMigration(createMailAttachMigrationContext()), db);
        migrateAttachSizes(db);
        deleteColumns(db);
        LOG.v("migration From101To102 finished successfully");
    }

    private void migrateAttachSizes(SQLiteDatabase db) {
        LOG.v("attach size migration started");
        // The text size is cast to an integer and multiplied by 1024, so '12' becomes 12288. Rows
        // that already have a nonzero length keep it.
        db.execSQL("UPDATE 'mails_attachments' SET original_body_len = " +
                "(CAST(size AS INTEGER) * 1024) WHERE original_body_len = 0");
        LOG.v("attach size migration finished");
    }

    /**
     * For each named column, requires that it is non-null and not blank after trim. For ("host",
     * "name") the result is WHERE `host` IS NOT NULL and trim(`host`)!='' and `name` IS NOT NULL
     * and trim(`name`)!='' followed by a trailing space. At least one column must be passed.
     */
    private String getAttachWithLinksWhere(String... columns) {
        StringBuilder sb = new StringBuilder();
        sb.append("WHERE");
        for (String column : columns) {
            sb.append(" `");
            sb.append(column);
            sb.append("` IS NOT NULL and trim(`");
            sb.append(column);
            sb.append("`)!=\'\' and");
        }
        // drop the trailing "and"
        sb.delete(sb.length() - 3, sb.length());
        return sb.toString();
    }

    private void migrateAttachLinks(SQLiteDatabase db) {
        LOG.v("attach link migration started");
        // Rows that fail the WHERE clause keep download_link NULL, and that NULL then adds 0 to
        // their new hash.
        db.execSQL("UPDATE `mails_attachments` SET download_link = " +
                "'https://' || `host` || '/cgi-bin/readmsg/' || `name` || " +
                "'?' || 'id=' || `_id` || '&mode=attachment&notype=1' " +
                getAttachWithLinksWhere("host", "name", "_id")
        );
        LOG.v("attach link migration finished");
    }

    private void migrateAttachmentInternal(AttachMigrationBridgeBase bridge, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // new_body_len uses the same rule that migrateAttachSizes later stores. As a result,
            // the renamed file's hash matches the length the row will have after this migration.
            cursor = db.rawQuery("SELECT *, CASE WHEN original_body_len = 0 THEN (CAST(size AS INTEGER) * 1024) " +
                    "ELSE original_body_len END AS new_body_len FROM " + bridge.getTable() + " ; ", null);

            // An empty table gives no first row, so no files are touched.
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

    private void updatePrefetchedAttach(AttachMigrationBridgeBase bridge, SQLiteDatabase db, Cursor cursor) {
        String attachName = bridge.getFilename(cursor);
        // The pair's values are passed on as msgId, login and from, in that order.
        Pair<String, Pair<String, String>> msgFieldsPair = bridge.getMsgFields(db, bridge.getMsgContentId(cursor));
        String ext = FileUtils.getFileExtension(attachName);

        try {
            updatePrefetchedAttachInternal(bridge.calcAttachHashcode(cursor), bridge.calcActualHashCode(cursor), ext,
                    msgFieldsPair.first, msgFieldsPair.second.first, msgFieldsPair.second.second);
        } catch (ExternalStorageUnavailableException e) {
            LOG.d("error file update");
        }
    }

    private void updatePrefetchedAttachInternal(int origHash, int newHash, String ext, String msgId, String login, String from) throws ExternalStorageUnavailableException {
        File storageDir = AttachPrefetchMigrationUtils.getPrefetchAttachDir(getContext(), login, from, msgId);
        // With no usable external cache, the file is left under its old name.
        if (storageDir != null) {
            File orignalAttach = new File(storageDir, origHash + ext);
            if (orignalAttach.exists()) {
                File newAttach = new File(storageDir, newHash + ext);
                // A failed rename is only logged, so that file keeps its old hash name.
                boolean result = orignalAttach.renameTo(newAttach);
                LOG.d("result renaming : " + String.valueOf(result));
            }
        }
    }

    private From78To79.AttachMigrationContext createMailAttachMigrationContext() {
        // Tells the base bridge which table to read and which columns hold the attachment name and
        // the message content key.
        return new From78To79.AttachMigrationContext.Builder()
                .fromTable("mails_attachments")
                .withAttachNameColumn("name")
                .withMsgForeignKeyColumn("mMessageContent_id")
                .build();
    }

    /**
     * Rebuilds the table, because this path removes columns by copy: it creates a table with only
     * the kept columns, copies rows into it, drops the original and renames the copy. The size,
     * url_name and host columns are not listed, so they disappear.
     */
    private void deleteColumns(SQLiteDatabase db) {
        LOG.v("column deleting started");
        String tempTable = "mails_attachments" + "_andmail_4004";
        db.execSQL("CREATE TABLE IF NOT EXISTS `" + tempTable + "` (`id` INTEGER PRIMARY KEY AUTOINCREMENT " +
                ", `account` VARCHAR , `original_body_len` BIGINT , `content_type` VARCHAR , `name` VARCHAR , `download_link` VARCHAR , `mMessageContent_id` INTEGER " +
                ", `_id` VARCHAR , `show_thumbnail` SMALLINT , `cid` VARCHAR , `disposition` VARCHAR , `times_downloaded` INTEGER" +
                " , `times_requested` INTEGER " +
                ", UNIQUE (`account`,`_id`) ) ");

        // The same list is used for INSERT and SELECT, so columns match by position.
        String fields = fieldsList();
        String copyStatement = "INSERT INTO " + tempTable + " (" + fields + ") SELECT " + fields
                + " FROM mails_attachments;";
        LOG.v("coping data from current table mails_attachments to temp table " + tempTable + " with sql statement: " + copyStatement);
        db.execSQL(copyStatement);
        LOG.v(new StringBuilder().append("table deleting").append("mails_attachments").toString());
        db.execSQL("DROP TABLE " + "mails_attachments" + ";");
        LOG.v("rename " +  tempTable + " to mails_attachments");
        db.execSQL("ALTER TABLE " + tempTable + " RENAME TO " + "mails_attachments" + ";");
        LOG.v("column deleted finished");
    }

    private String fieldsList() {
        return "`id`, `account`, `original_body_len`, `content_type`, `name`, `download_link`, `mMessageContent_id`, `_id`, `show_thumbnail`, `cid`, `disposition`, `times_downloaded`" +
                ", `times_requested`";
    }

    private static class MailAttachMigration extends AttachMigrationBridgeBase {

        private MailAttachMigration(From78To79.AttachMigrationContext context) {
            super(context);
        }

        /**
         * Recomputes the file name hash from the old column set, combining fields in this exact
         * order with a multiplier of 31. A null string adds 0. Any change of field or order would
         * produce a different number, and the old file would not be found.
         */
        public int calcOldMailAttachHashCode(Cursor cursor) {
            int result;
            long temp;
            String $id = getString(cursor, "_id");
            result = $id != null ? $id.hashCode() : 0;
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
            temp = getLong(cursor, "original_body_len");
            // Folds the long into an int by XORing its high and low 32 bits, as Long.hashCode
            // does.
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }

        /**
         * The new hash drops size, url_name and host, uses new_body_len instead of the stored
         * length, and appends download_link last.
         */
        public int calcActualMailAttachHashCode(Cursor cursor) {
            int result;
            long temp;
            String $id = getString(cursor, "_id");
            result = $id != null ? $id.hashCode() : 0;
            String account = getString(cursor, "account");
            result = 31 * result + (account != null ? account.hashCode() : 0);
            String name = getString(cursor, "name");
            result = 31 * result + (name != null ? name.hashCode() : 0);
            String contentType = getString(cursor, "content_type");
            result = 31 * result + (contentType != null ? contentType.hashCode() : 0);
            temp = getLong(cursor, "new_body_len");
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            String downloadLink = getString(cursor, "download_link");
            result = 31 * result + (downloadLink != null ? downloadLink.hashCode() : 0);
            return result;
        }

        @Override
        int calcActualHashCode(Cursor cursor) {
            return calcActualMailAttachHashCode(cursor);
        }

        @Override
        int calcAttachHashcode(Cursor cursor) {
            return calcOldMailAttachHashCode(cursor);
        }

    }

    /**
     * Extends the From78To79 bridge with the hook that computes the post-migration hash.
     */
    private static abstract class AttachMigrationBridgeBase extends From78To79.AttachMigrationBridgeBase {

        AttachMigrationBridgeBase(From78To79.AttachMigrationContext migrationContext) {
            super(migrationContext);
        }

        abstract int calcActualHashCode(Cursor cursor);

    }
}
