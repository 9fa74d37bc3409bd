/*
 * Queries the filter rows for one login and sorts them with Filter's own comparison, then returns
 * the list and its size.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;

/**
 * Reads the stored filters of one account, in the filters' own order.
 */
public class GetFiltersCommand extends DatabaseCommand<String, Filter, Integer> {

    public GetFiltersCommand(Context context, String login) {
        super(context, Filter.class, login);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
        List<Filter> filters = dao.queryBuilder().where().eq(Filter.COL_NAME_ACCOUNT, getParams()).query();
        // The in-memory sort relies on Filter being Comparable. An account with no filters gives
        // an empty list and a count of 0.
        Collections.sort(filters);
        return new AsyncDbHandler.CommonResponse<>(filters, filters.size());
    }
}
