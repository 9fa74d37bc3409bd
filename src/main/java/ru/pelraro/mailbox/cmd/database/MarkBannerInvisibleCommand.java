/*
 * Hides banners by writing the current time into their close timestamp column in one update. It
 * then copies that time onto the banner objects that were passed in.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Hides the given banners by storing the time they were closed. The count is the number of rows
 * updated.
 */
public class MarkBannerInvisibleCommand extends DatabaseCommand<AdvertisingBanner[], AdvertisingBanner, Integer> {

    public MarkBannerInvisibleCommand(Context context, AdvertisingBanner... banners) {
        super(context, AdvertisingBanner.class, banners);
    }

    @Override
    public AsyncDbHandler.CommonResponse<AdvertisingBanner, Integer> request(Dao<AdvertisingBanner, Integer> dao) throws SQLException {
        List<Long> ids = new ArrayList<>();
        // Calling with no banners gives an empty array, which leads to the early return below. A
        // null element throws here.
        for (AdvertisingBanner banner : getParams()) {
            ids.add(banner.getId());
        }
        // With no ids, no update statement is issued and the count is 0.
        if (ids.isEmpty()) {
            return new AsyncDbHandler.CommonResponse<>(0);
        }
        // One timestamp is used for every row, so the database and the in-memory banners get the
        // same value.
        long now = System.currentTimeMillis();
        UpdateBuilder<AdvertisingBanner, Integer> update = dao.updateBuilder();
        update.updateColumnValue(AdvertisingBanner.COL_NAME_CLOSE_TIMESTAMP, now);
        // All ids are matched in one IN clause; a banner passed twice matches its row only once.
        update.where().in("id", ids);
        int count = update.update();
        // The passed objects are updated after the database, including any whose row was not
        // found.
        for (AdvertisingBanner banner : getParams()) {
            banner.setCloseTimestamp(now);
        }
        return new AsyncDbHandler.CommonResponse<>(count);
    }
}
