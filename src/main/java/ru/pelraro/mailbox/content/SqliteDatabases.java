package ru.pelraro.mailbox.content;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Schema look-ups on an open database.
 */
public final class SqliteDatabases {

    private SqliteDatabases() {
    }

    /**
     * The table's column names in their declared order; empty for a table that doesn't exist.
     */
    public static Set<String> getTableColumns(SQLiteDatabase database, String tableName) {
        Set<String> columns = new LinkedHashSet<>();
        Cursor cursor = database.rawQuery("PRAGMA table_info(`" + tableName + "`)", null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(nameIndex));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }
}
