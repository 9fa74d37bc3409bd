/*
 * Reads at most one row of the advertising parameters table, with no filter or ordering. With
 * several rows, the database picks which one comes first.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Reads the stored advertising parameters; the item is null when none are stored yet.
 */
public class GetAdsParametersCommand extends DatabaseCommand<Void, AdvertisingParameters, Integer> {

    public GetAdsParametersCommand(Context context) {
        super(context, AdvertisingParameters.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingParameters, Integer> request(Dao<AdvertisingParameters, Integer> dao) throws SQLException {
        AdvertisingParameters params = dao.queryBuilder().queryForFirst();
        // The count is 1 when a row was found and 0 otherwise.
        return new AsyncDbHandler.CommonResponse<>(params, params == null ? 0 : 1);
    }
}
