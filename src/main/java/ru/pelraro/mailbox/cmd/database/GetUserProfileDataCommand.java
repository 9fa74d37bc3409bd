/*
 * Loads every row of the user profile data table, whose id type is String, with no filter or
 * order.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Reads the stored profile data of every account.
 */
public class GetUserProfileDataCommand extends DatabaseCommand<Void, UserProfileData, String> {

    public GetUserProfileDataCommand(Context context) {
        super(context, UserProfileData.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<UserProfileData, String> request(Dao<UserProfileData, String> dao) throws SQLException {
        // The list's size becomes the count. With no rows, the list is empty and the count is 0.
        List<UserProfileData> profiles = dao.queryForAll();
        return new AsyncDbHandler.CommonResponse<>(profiles, profiles.size());
    }
}
