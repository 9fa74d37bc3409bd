package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

/**
 * Trims cached rows before an upgrade, so the migrations have less to copy.
 */
public interface Cleaner {
    void cleanUp(SQLiteDatabase db) throws SQLException;
}
