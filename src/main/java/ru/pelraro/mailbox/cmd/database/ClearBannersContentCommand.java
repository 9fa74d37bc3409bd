/*
 * Removes stored ad data for a set of ad locations, clearing four dependent tables before the
 * content rows they hang off. Each child table is filtered through a subquery over the content ids
 * of those locations, so the content rows must still exist while the children are deleted. Only
 * the final content delete's count is reported.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.AdsMailCategoryEntity;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdsWhitelistEntity;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;

/**
 * Deletes the banners content of the given locations together with its banners, statistics,
 * whitelist and categories. The count is the number of content rows deleted.
 */
public class ClearBannersContentCommand extends DatabaseCommand<ClearBannersContentCommand.Params, BannersContent, Long> {

    public ClearBannersContentCommand(Context context, Params params) {
        super(context, BannersContent.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<BannersContent, Long> request(Dao<BannersContent, Long> dao) throws SQLException {
        List<Advertising.Location> locations = getParams().getLocations();
        // Children are deleted first: once the content rows are gone, the id subquery finds
        // nothing and these rows would stay behind.
        deleteChildren(dao, AdvertisingBanner.class, AdvertisingBanner.COL_NAME_CONTENT, locations);
        deleteChildren(dao, AdsStatistic.class, AdsStatistic.COL_NAME_CONTENT_ID, locations);
        deleteChildren(dao, AdsWhitelistEntity.class, AdsWhitelistEntity.COL_NAME_CONTENT, locations);
        deleteChildren(dao, AdsMailCategoryEntity.class, AdsMailCategoryEntity.COL_NAME_CONTENT, locations);
        DeleteBuilder<BannersContent, Long> delete = dao.deleteBuilder();
        delete.where().in(BannersContent.COL_NAME_LOCATION, locations);
        return new AsyncDbHandler.CommonResponse<>(delete.delete());
    }

    private <E> void deleteChildren(Dao<BannersContent, Long> contentDao, Class<E> clazz, String column,
                                    List<Advertising.Location> locations) throws SQLException {
        // Built fresh for each child table and not run here; it becomes the IN subquery of the
        // delete below, so the database evaluates it at delete time.
        QueryBuilder<BannersContent, Long> contentIds = contentDao.queryBuilder().selectColumns("id");
        contentIds.where().in(BannersContent.COL_NAME_LOCATION, locations);
        Dao<E, Object> dao = getDao(clazz);
        DeleteBuilder<E, Object> delete = dao.deleteBuilder();
        delete.where().in(column, contentIds);
        delete.delete();
    }

    public static class Params {
        private final List<Advertising.Location> mLocations;

        public Params(Advertising.Location... locations) {
            // The array is cloned before wrapping, so later writes to the caller's array do not
            // change the stored locations; the resulting list has a fixed size.
            mLocations = Arrays.asList(locations.clone());
        }

        public List<Advertising.Location> getLocations() {
            return mLocations;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            // Order counts: Params(A, B) is not equal to Params(B, A), since List equality
            // compares element by element.
            return mLocations.equals(((Params) o).mLocations);
        }

        @Override
        public int hashCode() {
            return mLocations.hashCode();
        }
    }
}
