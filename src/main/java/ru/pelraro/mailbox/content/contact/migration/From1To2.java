/*
 * Upgrades the contact table from schema 1 to schema 2. It adds two columns, email_words and
 * name_words, and then fills them in for every existing row. migrate runs both ALTER statements
 * first. It then walks the table ordered by _id, derives each row's words through the Contact
 * helpers, and writes them back one row at a time. The start and finish of the run are logged even
 * when a step throws.
 */
package ru.pelraro.mailbox.content.contact.migration;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "From1To2 Contacts DB")
class From1To2 implements Migration {
	private static final Log LOG = Log.getLog(From1To2.class);

	@Override
	public void migrate(SQLiteDatabase database) throws SQLException {
		try {
			LOG.i("start migration");
			// Both columns must exist before setEmailAndNameWords runs, because each row update
			// writes to them by name.
			String[] sqlStatement = {
					"ALTER TABLE contact ADD COLUMN email_words STRING;",
					"ALTER TABLE contact ADD COLUMN name_words STRING;"};
			for (String s : sqlStatement) {
				database.execSQL(s);
			}
			setEmailAndNameWords(database);
		} finally {
			LOG.i("finish migration");
		}
	}

	/**
	 * Reads every contact row and writes its derived words back through
	 * updateContactFilteringWords. On an empty table moveToFirst returns false, so no update is
	 * made.
	 */
	private void setEmailAndNameWords(SQLiteDatabase database) {
		Cursor cursor = null;
		try {
			// Null columns, selection and grouping return every column of every row, sorted by
			// _id.
			cursor = database.query("contact", null, null, null, null, null, "_id");
			if (cursor.moveToFirst()){
				do {
					long id = cursor.getLong(cursor.getColumnIndex("_id"));
					String email = cursor.getString(cursor.getColumnIndex("email"));
					// This reads the "display_name" column, so the name words are derived from the
					// name value.
					String name = cursor.getString(cursor.getColumnIndex(Contact.COL_NAME_DISPLAY_NAME));
					updateContactFilteringWords(database, id, Contact.getEmailWords(email), Contact.getNameWords(name));
				} while (cursor.moveToNext());
			}
		} finally {
			// The cursor stays null if the query itself threw, so it is only closed once it was
			// opened, including when a row update fails.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Writes both word values into the single row with the given id.
	 */
	private void updateContactFilteringWords(SQLiteDatabase db, long id, String emailWords, String nameWords) {
		ContentValues values = new ContentValues();
		values.put("email_words", emailWords);
		values.put("name_words", nameWords);
		// The id is inlined as a quoted literal with no selection arguments; for id 7 the clause
		// reads _id='7'.
		db.update("contact", values, "_id='" + id + "'", null);
	}
}
