/*
 * Issues a single delete by primary key through the profile DAO.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Deletes the stored row of a mailbox profile, found by its login.
 */
public class DeleteProfileCommand extends DatabaseCommand<MailboxProfile, MailboxProfile, String> {

    public DeleteProfileCommand(Context context, MailboxProfile profile) {
        super(context, MailboxProfile.class, profile);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        // The login is the id of the profile table; the count is the number of rows deleted, 0
        // when no profile has that login.
        return new AsyncDbHandler.CommonResponse<>(dao.deleteById(getParams().getLogin()));
    }
}
