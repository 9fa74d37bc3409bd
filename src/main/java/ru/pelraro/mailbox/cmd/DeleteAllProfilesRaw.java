/*
 * Clears the profile table with one SQL statement through the DAO's executeRaw. The number of rows
 * affected is returned inside a CommonResponse.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Deletes every profile row with one plain statement, without loading the profiles.
 */
public class DeleteAllProfilesRaw extends DatabaseCommand<Void, MailboxProfile, String> {

    /**
     * Passes null as the command's params, since the statement needs none.
     */
    public DeleteAllProfilesRaw(Context context) {
        super(context, MailboxProfile.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        return new AsyncDbHandler.CommonResponse<>(dao.executeRaw("DELETE FROM " + MailboxProfile.TABLE_NAME));
    }
}
