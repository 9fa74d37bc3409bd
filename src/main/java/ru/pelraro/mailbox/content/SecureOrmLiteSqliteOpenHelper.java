package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SecureOrmLiteSqliteOpenHelper")
public abstract class SecureOrmLiteSqliteOpenHelper extends CachedDaoSqliteOpenHelper {

    private static final String PREFS_NAME = "vacuum_log";
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long VACUUM_PERIOD_MS = 24L * 60L * 60L * 1000L;

    private static final Log LOG = Log.getLog(SecureOrmLiteSqliteOpenHelper.class);

    private final SharedPreferences mSharedPreferences;

    public SecureOrmLiteSqliteOpenHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
        mSharedPreferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        setPragma(db, "journal_mode", "delete");
        setPragma(db, "secure_delete", "true");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        checkVacuum(db);
    }

    private void setPragma(SQLiteDatabase db, String key, String value) {
        try {
            runRawQuery(db, String.format("PRAGMA %s = %s", key, value));
            LOG.i(String.format("Pragma %s set to %s for %s", key, value, db.getPath()));
        } catch (SQLiteException e) {
            String format = String.format("Pragma %s cannot be set to %s for %s due to exception", key, value, db.getPath());
            LOG.e(format, e);
        }
    }

    private void checkVacuum(SQLiteDatabase db) {
        if (!db.isReadOnly() && isItTimeToPerformVacuum(db)) {
            performVacuum(db);
        } else {
            LOG.i(String.format("Vacuum in %s cancelled.", db.getPath()));
        }
    }

    /**
     * The timestamp is written in finally, so a failed VACUUM is not retried on every open but
     * waits another full period.
     */
    private void performVacuum(SQLiteDatabase db) {
        String path = db.getPath();
        long startTime = System.currentTimeMillis();
        LOG.i(String.format("Vacuum started in %s", path));
        try {
            runRawQuery(db, "VACUUM");
            float time = (System.currentTimeMillis() - startTime) / 1000f;
            LOG.i(String.format("Vacuum in %s complete. Total execution time: %f seconds", path, time));
        } catch (SQLiteException e) {
            LOG.i(String.format("Vacuum in %s failed with exception %s", path, e));
        } finally {
            markVacuumAsDone(db);
        }
    }

    /**
     * A missing entry reads as 0. In that case the current time is stored and false is returned,
     * so a new database is never vacuumed on its first open. Example: last vacuum at T and a
     * reopen at T+86,400,000 ms gives a difference equal to the period, so the check returns true.
     */
    private boolean isItTimeToPerformVacuum(SQLiteDatabase db) {
        long lastVacuum = mSharedPreferences.getLong(getEncodedDbName(db), 0);
        if (lastVacuum == 0) {
            markVacuumAsDone(db);
            return false;
        }
        return System.currentTimeMillis() - lastVacuum >= VACUUM_PERIOD_MS;
    }

    private void markVacuumAsDone(SQLiteDatabase db) {
        mSharedPreferences.edit().putLong(getEncodedDbName(db), System.currentTimeMillis()).apply();
    }

    private String getEncodedDbName(SQLiteDatabase db) {
        return Uri.encode(db.getPath());
    }

    /**
     * Moving the cursor to its first row makes the statement actually execute. The cursor is
     * closed afterwards even if that step throws.
     */
    private void runRawQuery(SQLiteDatabase db, String query) {
        Cursor c = db.rawQuery(query, null);
        try {
            c.moveToFirst();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }
}
