/*
 * Selects stored advertising content: the request params write their conditions onto the where
 * clause, reaching other tables through a DAO provider, then the rows pass through the filter. The
 * response holds the filtered list, its size and its first element as the item.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Selects stored advertising content matching the request params, passes it through the filter
 * and answers with the first item left (null when none).
 */
public abstract class SelectAdsContentCommand<T extends AdvertisingContent<T>> extends DatabaseCommand<BannerRequestParams, T, Long> {

    private final CollectionFilter<T> mFilter;

    public SelectAdsContentCommand(Context context, Class<T> clazz, BannerRequestParams params, CollectionFilter<T> filter) {
        super(context, clazz, params);
        mFilter = filter;
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, Long> request(Dao<T, Long> dao) throws SQLException {
        // Lets the params build conditions over other entity tables using the command's own DAO
        // lookup.
        BannerRequestParams.BannerDaoProvider daoProvider = new BannerRequestParams.BannerDaoProvider() {
            @Override
            public <E, ID> Dao<E, ID> getDao(Class<E> clazz) {
                return SelectAdsContentCommand.this.getDao(clazz);
            }
        };
        QueryBuilder<T, Long> builder = dao.queryBuilder();
        Where<T, Long> where = builder.where();
        getParams().applyTo(daoProvider, where);
        // The rows reach the filter in a new ArrayList; what it returns is copied again so the
        // first element can be taken by index.
        Collection<T> found = mFilter.filterCollection(new ArrayList<>(where.query()));
        List<T> list = new ArrayList<>(found);
        // The filter's order decides which element is the item; an empty result gives null.
        T item = list.isEmpty() ? null : list.get(0);
        return new AsyncDbHandler.CommonResponse<>(list, list.size(), item, null, null);
    }
}
