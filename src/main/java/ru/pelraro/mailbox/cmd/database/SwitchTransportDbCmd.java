/*
 * Clears the profile's data through ClearProfileDataCommand.request, then updates the profile row
 * itself. It returns the cleared count plus the number of rows updated.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SwitchTransportDbCmd extends ClearProfileDataCommand {

    public SwitchTransportDbCmd(Context context, MailboxProfile profile) {
        super(context, profile);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        final AsyncDbHandler.CommonResponse<MailboxProfile, String> clearResponse = super.request(dao);
        // A null or failed clear response is returned unchanged, and the profile row is not
        // updated.
        if (clearResponse == null || clearResponse.isFailed()) {
            return clearResponse;
        }

        // Writes the MailboxProfile held as params back to its row once the clearing has
        // succeeded.
        final int res = dao.update(getParams());
        return new AsyncDbHandler.CommonResponse<>(clearResponse.getCount() + res);
    }
}
