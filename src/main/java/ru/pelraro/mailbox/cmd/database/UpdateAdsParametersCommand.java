package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Replaces the stored advertising parameters by the received ttl, refreshed now; only one row is
 * kept. The item of the response is the stored parameters.
 */
public class UpdateAdsParametersCommand extends DatabaseCommand<AdvertisingParameters, AdvertisingParameters, Integer> {

    public UpdateAdsParametersCommand(Context context, AdvertisingParameters params) {
        super(context, AdvertisingParameters.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingParameters, Integer> request(Dao<AdvertisingParameters, Integer> dao) throws SQLException {
        DeleteBuilder<AdvertisingParameters, Integer> delete = dao.deleteBuilder();
        delete.delete();
        AdvertisingParameters params = new AdvertisingParameters(getParams().getTtl(), System.currentTimeMillis());
        dao.create(params);
        return new AsyncDbHandler.CommonResponse<>(params, 1);
    }
}
