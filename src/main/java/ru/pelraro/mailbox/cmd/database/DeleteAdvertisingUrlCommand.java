/*
 * Deletes the advertising URL entity given as the parameter through the dao and returns the
 * affected row count. SQLException and IllegalStateException are caught and returned inside the
 * response instead of being thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "DeleteAdvertisingUrlCommand", logLevel = Level.D)
public class DeleteAdvertisingUrlCommand extends DatabaseCommand<AdvertisingUrl, AdvertisingUrl, Integer> {

    public DeleteAdvertisingUrlCommand(Context context, AdvertisingUrl advertisingUrl) {
        super(context, AdvertisingUrl.class, advertisingUrl);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        try {
            // Despite its name, this holds the number of rows that dao.delete reports, not an id.
            final int id = dao.delete(getParams());
            return new AsyncDbHandler.CommonResponse<>(id);
        } catch (SQLException | IllegalStateException e) {
            return new AsyncDbHandler.CommonResponse<>(e);
        }
    }
}
