/*
 * Copies two values in the default shared preferences to new keys and leaves the database and the
 * old keys untouched. The run count is copied as-is, with 0 when unset. The boolean "plate
 * showing" flag becomes a shown count.
 */
package ru.pelraro.mailbox.content.migration;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.sql.SQLException;

public class From89To90 extends MigrationWithContext implements Migration {

    protected From89To90(Context context) {
        super(context);
    }

    @Override
    public void migrate(SQLiteDatabase db) throws SQLException {
        SharedPreferences defPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        int runs = defPrefs.getInt("runs_count_after_update", 0);
        defPrefs.edit()
                .putInt("runs_count_after_update_imm", runs)
                .apply();
        // A true flag becomes 1. A false or missing flag becomes 0.
        int timesShown = defPrefs.getBoolean("threads_plate_is_showing", false) ? 1 : 0;
        defPrefs.edit()
                .putInt("threads_plate_secret_prefs_key_times_shown", timesShown)
                .apply();
    }
}
