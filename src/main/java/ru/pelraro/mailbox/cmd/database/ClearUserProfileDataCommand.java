/*
 * Deletes the stored user profile rows whose email column equals the email given as this command's
 * parameter and returns how many rows were removed.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;

public class ClearUserProfileDataCommand extends DatabaseCommand<String, UserProfileData, String> {

    public ClearUserProfileDataCommand(Context context, String email) {
        super(context, UserProfileData.class, email);
    }

    @Override
    public AsyncDbHandler.CommonResponse<UserProfileData, String> request(Dao<UserProfileData, String> dao) throws SQLException {
        DeleteBuilder<UserProfileData, String> deleteBuilder = dao.deleteBuilder();
        // Every row with that email is deleted, not just the first; with none, the count is 0.
        deleteBuilder.where().eq("email", getParams());
        int count = deleteBuilder.delete();
        return new AsyncDbHandler.CommonResponse<>(count);
    }

}
