/*
 * Migrates the schema from version 179 to 180. It first creates the smart_reply table, then adds
 * three columns to the notification table. Each statement runs directly on the given database.
 */
package ru.pelraro.mailbox.content.migration

import android.database.sqlite.SQLiteDatabase

import java.sql.SQLException

class From179To180 : Migration {
    @Throws(SQLException::class)
    override fun migrate(database: SQLiteDatabase) {
        createSmartReplies(database)
        addNewPushField(database)
    }

    private fun createSmartReplies(db: SQLiteDatabase) {
        // IF NOT EXISTS lets this step pass when smart_reply already exists; _id autoincrements,
        // and the other columns are nullable text.
        db.execSQL("CREATE TABLE IF NOT EXISTS `smart_reply` (" +
                "`account` VARCHAR , " +
                "`smart_reply_content` VARCHAR , " +
                "`message_id` VARCHAR , " +
                "`_id` INTEGER PRIMARY KEY AUTOINCREMENT" +
                ") ")
    }

    private fun addNewPushField(db: SQLiteDatabase) {
        // Existing notification rows get 0 in each new column through the column default.
        db.execSQL("ALTER TABLE notification ADD COLUMN reply_selected BOOLEAN default 0;")
        db.execSQL("ALTER TABLE notification ADD COLUMN last_request_time BOOLEAN default 0;")
        db.execSQL("ALTER TABLE notification ADD COLUMN request_executed_counter BOOLEAN default 0;")
    }
}
