/*
 * Loads every profile row whose settings-synced column is false, across all accounts, and returns
 * the rows with their count. The profile id type is String.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Returns the profiles whose push settings changes have not reached the server yet
 * (settings_synced is false).
 */
public class GetProfileIfActionsUnsyncedCommand extends DatabaseCommand<Void, MailboxProfile, String> {

    public GetProfileIfActionsUnsyncedCommand(Context context) {
        super(context, MailboxProfile.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        // Rows already marked synced are left out. When all are synced, the list is empty and the
        // count is 0.
        List<MailboxProfile> profiles = dao.queryBuilder().where()
                .eq(MailboxProfile.COL_NAME_SETTINGS_SYNCED, false).query();
        return new AsyncDbHandler.CommonResponse<>(profiles, profiles.size());
    }
}
