/*
 * Saves one profile, inserting a new row or overwriting the row that has the same string primary
 * key.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Stores the profile data of one login, replacing the row stored for it before.
 */
public class InsertUserProfileDataCommand extends DatabaseCommand<UserProfileData, UserProfileData, String> {

    public InsertUserProfileDataCommand(Context context, UserProfileData data) {
        super(context, UserProfileData.class, data);
    }

    @Override
    public AsyncDbHandler.CommonResponse<UserProfileData, String> request(Dao<UserProfileData, String> dao) throws SQLException {
        // createOrUpdate inserts when the id is null or no row has it, and otherwise updates the
        // existing row.
        Dao.CreateOrUpdateStatus status = dao.createOrUpdate(getParams());
        // The count is the number of lines changed by whichever of the two ran, normally 1.
        return new AsyncDbHandler.CommonResponse<>(getParams(), status.getNumLinesChanged());
    }
}
