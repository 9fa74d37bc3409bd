/*
 * Reads the whole tracking URL table with no condition and answers with all rows and their count;
 * the Void params are not read.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Returns every stored tracking URL that still has to be requested.
 */
public class SelectAllTrackingUrlsCommand extends DatabaseCommand<Void, AdvertisingUrl, Integer> {

    public SelectAllTrackingUrlsCommand(Context context, Void params) {
        super(context, AdvertisingUrl.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        // An empty table gives an empty list and a count of zero.
        List<AdvertisingUrl> urls = dao.queryForAll();
        return new AsyncDbHandler.CommonResponse<>(urls, urls.size());
    }
}
