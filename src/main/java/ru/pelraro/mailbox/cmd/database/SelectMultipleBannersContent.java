/*
 * Returns all BannersContent rows matching a filter that BannerRequestParams.applyTo writes into
 * the query's where clause. applyTo also receives an adapter through which it can obtain DAOs for
 * other entity classes.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SelectMultipleBannersContent")
public class SelectMultipleBannersContent extends DatabaseCommand<BannerRequestParams, BannersContent, Integer> {

    private final static Log log = Log.getLog(SelectMultipleBannersContent.class);

    public SelectMultipleBannersContent(Context context, BannerRequestParams params) {
        super(context, BannersContent.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<BannersContent, Integer> request(Dao<BannersContent, Integer> dao)
            throws SQLException {

        // Forwards every getDao call to this command's own getDao, so the params object can reach
        // other tables without holding a reference to the command.
        BannerRequestParams.BannerDaoProvider bannerDaoProvider = new BannerRequestParams.BannerDaoProvider() {
            @Override
            public <T, ID> Dao<T, ID> getDao(Class<T> clazz) {
                return SelectMultipleBannersContent.this.getDao(clazz);
            }
        };

        final QueryBuilder<BannersContent, Integer> builder = dao.queryBuilder();
        final Where<BannersContent, Integer> where = builder.where();

        // Must run before where.query(), since applyTo adds its conditions to this same where
        // clause.
        getParams().applyTo(bannerDaoProvider, where);

        return new AsyncDbHandler.CommonResponse<>(where.query());
    }


}
