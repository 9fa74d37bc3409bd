package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * One step of the schema upgrade, run inside the helper's upgrade transaction.
 */
public interface Migration {
    void migrate(SQLiteDatabase db) throws SQLException;
}
