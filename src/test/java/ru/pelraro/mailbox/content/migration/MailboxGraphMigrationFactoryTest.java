/*
 * Runs migrations from MailboxGraphMigrationFactory on an in-memory SQLite database under
 * Robolectric. There are three cases: an upgrade whose banner data must survive, a same-version
 * request that must complete, and a downgrade with no path.
 */
package ru.pelraro.mailbox.content.migration;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MailboxGraphMigrationFactoryTest {

    private SQLiteDatabase mDb;

    @Before
    public void setUp() {
        // create(null) opens a new in-memory database for each test, and tearDown closes it.
        mDb = SQLiteDatabase.create(null);
    }

    @After
    public void tearDown() {
        mDb.close();
    }

    @Test
    public void upgradeAlongPathKeepsAdvertisingRows() throws Exception {
        // Builds the tables from the statements declared in From84To85, then inserts a single
        // banner row with id 7.
        mDb.execSQL(From84To85.CREATE_TABLE_BANNERS_STATEMENT);
        mDb.execSQL(From84To85.CREATE_TABLE_ADVERTISING_SETTINGS);
        mDb.execSQL(From84To85.CREATE_TABLE_CONTENT_STATEMENT);
        mDb.execSQL(From84To85.CREATE_TABLE_BANNERS_STATS_STATEMENT);
        mDb.execSQL(From84To85.CREATE_TABLE_BANNERS_MEDIATION_STATEMENT);
        mDb.execSQL("INSERT INTO advertising_banners (id, can_be_closed, type, close_timestamp, content) VALUES (7, 1, 'TEASER', 0, 3)");

        // createMigration finds the steps from 84 to 85, and migrate applies them to this
        // database.
        new MailboxGraphMigrationFactory(RuntimeEnvironment.getApplication()).createMigration(84, 85).migrate(mDb);

        Cursor c = mDb.rawQuery("SELECT type, content FROM advertising_banners WHERE id = ?", new String[]{"7"});
        try {
            // The row survives with its type and content unchanged.
            assertTrue(c.moveToFirst());
            assertEquals("TEASER", c.getString(0));
            assertEquals(3, c.getLong(1));
        } finally {
            c.close();
        }
        Cursor old = mDb.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[]{"advertising_banners_old"});
        try {
            // No table of this name is left in sqlite_master after the upgrade.
            assertEquals(0, old.getCount());
        } finally {
            old.close();
        }
    }

    @Test
    public void sameVersionNeedsNoStep() throws Exception {
        // Runs on an empty database and only has to complete without throwing.
        new MailboxGraphMigrationFactory(RuntimeEnvironment.getApplication()).createMigration(185, 185).migrate(mDb);
    }

    @Test(expected = DirectedAcyclicGraph.PathNotFoundException.class)
    public void versionsWithoutPathAreRejected() {
        // The exception comes from createMigration itself, before any migrate call.
        new MailboxGraphMigrationFactory(RuntimeEnvironment.getApplication()).createMigration(85, 60);
    }
}
