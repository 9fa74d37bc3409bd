/*
 * Stores the advertising URLs of one action type as a single database command. The static factory
 * wraps the collection and action type in a Params object, and request inserts every URL through
 * the AdvertisingUrl DAO in one call.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Stores the tracking URLs of one ad action, to be called later. The count is the number of rows
 * stored.
 */
@LogConfig(logTag = "InsertAdvertisingUrlCommand", logLevel = Level.D)
public class InsertAdvertisingUrlCommand extends DatabaseCommand<InsertAdvertisingUrlCommand.Params, AdvertisingUrl, Integer> {

    private static final Log LOG = Log.getLog(InsertAdvertisingUrlCommand.class);

    /**
     * Private, so instances are made through create, which builds the Params with its own copy of
     * the URLs.
     */
    private InsertAdvertisingUrlCommand(Context context, Params params) {
        super(context, AdvertisingUrl.class, params);
    }

    public static InsertAdvertisingUrlCommand create(Context context, Collection<AdvertisingUrl> urls,
                                                     AdsStatistic.ActionType actionType) {
        return new InsertAdvertisingUrlCommand(context, new Params(urls, actionType));
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingUrl, Integer> request(Dao<AdvertisingUrl, Integer> dao) throws SQLException {
        // The action type appears only in this log line; it is not written to the rows.
        LOG.d("storing " + getParams().mUrls.size() + " urls of action " + getParams().mActionType);
        // Dao.create with a collection inserts each element and returns the total number of rows
        // inserted, which is 0 for an empty list.
        int count = dao.create(getParams().mUrls);
        // The response carries the same copied list that was inserted, so any ids generated by the
        // insert are set on these objects.
        return new AsyncDbHandler.CommonResponse<>(getParams().mUrls, count);
    }

    static class Params {
        private final List<AdvertisingUrl> mUrls;
        private final AdsStatistic.ActionType mActionType;

        Params(Collection<AdvertisingUrl> urls, AdsStatistic.ActionType actionType) {
            // The URLs are copied into a new list, so later changes to the caller's collection do
            // not alter what is stored. A null collection throws here.
            mUrls = new ArrayList<>(urls);
            mActionType = actionType;
        }
    }
}
