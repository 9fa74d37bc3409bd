package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Interstitial;

/**
 * Drops all stored advertising: the stored parameters, the interstitials and the banners content of
 * every location, so the next request goes to the server. The count is the number of parameter
 * rows deleted.
 */
public class ClearAdsContentCommand extends DatabaseCommand<Void, AdvertisingParameters, Integer> {

    public ClearAdsContentCommand(Context context) {
        super(context, AdvertisingParameters.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingParameters, Integer> request(Dao<AdvertisingParameters, Integer> dao) throws SQLException {
        int count = dao.deleteBuilder().delete();
        Dao<Interstitial, Long> interstitialDao = getDao(Interstitial.class);
        interstitialDao.deleteBuilder().delete();
        Dao<BannersContent, Long> contentDao = getDao(BannersContent.class);
        new ClearBannersContentCommand(getContext(),
                new ClearBannersContentCommand.Params(Advertising.Location.values())).request(contentDao);
        return new AsyncDbHandler.CommonResponse<>(count);
    }
}
