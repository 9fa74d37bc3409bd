/*
 * Checks the mail database held by MailContentProvider's SqliteHelper. A new database must be at
 * version 185 with a table for every entity. An upgrade with a migration path must add tables and
 * columns and keep rows, while one without a path rebuilds every table empty. It also checks that
 * column defaults load as expected and that cleanup removes attachments of messages that are gone.
 * Each test reaches the helper through OrmContentProvider by the provider's authority.
 */
package ru.pelraro.mailbox.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTableConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.content.migration.BasicCleaner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MailDatabaseTest {

    @Before
    public void setUp() {
        // The provider of this test's application, not one kept from an earlier test.
        Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
    }

    /**
     * Returns the helper for the provider registered in setUp, so it must only be called after
     * setUp.
     */
    private static SqliteHelper helper() {
        return (SqliteHelper) OrmContentProvider.getDataBaseHelper(RuntimeEnvironment.getApplication(),
                MailContentProvider.AUTHORITY);
    }

    /**
     * Returns the row count of a raw query; the cursor is closed even when getCount throws.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        Cursor c = db.rawQuery(sql, args);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void newDatabaseHasEveryTableAtCurrentVersion() throws Exception {
        SqliteHelper helper = helper();
        SQLiteDatabase db = helper.getWritableDatabase();
        // A new database is created directly at version 185.
        assertEquals(185, db.getVersion());
        for (Class<?> entity : SqliteHelper.getEntities()) {
            // Table names come from the ORM's own naming rules for each entity class, so the check
            // follows any table name an entity declares.
            String table = DatabaseTableConfig.extractTableName(helper.getConnectionSource().getDatabaseType(), entity);
            // Expects exactly one sqlite_master row for each table.
            assertEquals(table, 1, count(db, "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", table));
        }
    }

    @Test
    public void upgradeRunsMigrationsOnItsPathAndKeepsRows() throws Exception {
        SqliteHelper helper = helper();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Puts back an older shape of the schema: no smart_reply table, and a notification table
        // without the later columns, holding one row that should survive.
        db.execSQL("DROP TABLE smart_reply");
        db.execSQL("DROP TABLE notification");
        db.execSQL("CREATE TABLE notification (message_id VARCHAR PRIMARY KEY, profile_id VARCHAR, subject VARCHAR)");
        db.execSQL("INSERT INTO notification (message_id, profile_id, subject) VALUES (?, ?, ?)",
                new Object[]{"m1", "a@mail.ru", "Hello"});

        // Runs only the step from 179 to 180, on the open database.
        helper.onUpgrade(db, helper.getConnectionSource(), 179, 180);

        assertEquals(1, count(db, "SELECT name FROM sqlite_master WHERE name = ?", "smart_reply"));
        // The old row must still be there, with 0 in both added columns.
        assertEquals(1, count(db, "SELECT subject FROM notification WHERE message_id = ? AND reply_selected = 0"
                + " AND request_executed_counter = 0", "m1"));
    }

    @Test
    public void upgradeWithoutMigrationPathRebuildsEveryTable() throws Exception {
        SqliteHelper helper = helper();
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("DROP TABLE smart_reply");
        db.execSQL("INSERT INTO mail_message (_id, account) VALUES (?, ?)", new Object[]{"1", "a@mail.ru"});
        // Sets version 120 with one row and a missing table. Closing the helper makes the next
        // open go through the upgrade.
        db.setVersion(120);
        helper.close();

        // Reopening upgrades from 120 to 185. With no migration path from 120, every table is
        // recreated: smart_reply comes back and mail_message is left empty.
        SQLiteDatabase reopened = OrmContentProvider.reopenDatabase(RuntimeEnvironment.getApplication(),
                MailContentProvider.AUTHORITY).getWritableDatabase();

        assertEquals(185, reopened.getVersion());
        assertEquals(1, count(reopened, "SELECT name FROM sqlite_master WHERE name = ?", "smart_reply"));
        assertEquals(0, count(reopened, "SELECT _id FROM mail_message"));
    }

    @Test
    public void aQueuedLetterStoredWithTheDefaultTransactionCategoryLoadsWithNoCategories() throws Exception {
        SqliteHelper helper = helper();
        // Only id and account are given, so every other column takes its default value.
        helper.getWritableDatabase().execSQL("INSERT INTO send_message_persist_parameters (id, account) VALUES (1, 'a@mail.ru')");

        Dao<SendMessagePersistParamsImpl, Long> queue = helper.getDao(SendMessagePersistParamsImpl.class);
        SendMessagePersistParamsImpl queued = queue.queryForId(1L);

        // The default stored in the transaction category column must load as NO_CATEGORIES.
        assertEquals(MailItemTransactionCategory.NO_CATEGORIES, queued.getTransactionCategory());
    }

    @Test
    public void cleanUpDropsAttachmentsOfMessagesNoLongerKept() throws Exception {
        SQLiteDatabase db = helper().getWritableDatabase();
        // This attachment refers to message content 7, which has no row in the new database.
        db.execSQL("INSERT INTO mails_attachments (_id, account, mMessageContent_id) VALUES ('a1', 'a@mail.ru', 7)");

        // cleanUp works on the raw SQLiteDatabase, outside the ORM.
        new BasicCleaner().cleanUp(db);

        assertEquals(0, count(db, "SELECT _id FROM mails_attachments"));
    }
}
