package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;

/**
 * Stores the server's filter list of an account like MergeFolders does for folders; the
 * conditions of every written filter are replaced by the received ones.
 */
public class MergeFilters extends MergeChunkToDb<MergeChunkToDb.Params<Filter>, Filter, Integer> {

    public MergeFilters(Context context, MergeChunkToDb.Params<Filter> params) {
        super(context, Filter.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
        String account = getParams().getAccount();
        // Conditions are read before the write, because a created or refreshed row may replace the
        // collection.
        List<Collection<FilterCondition>> conditions = new ArrayList<>();
        for (Filter filter : getParams().getData()) {
            filter.setAccountName(account);
            conditions.add(new ArrayList<>(filter.getConditions()));
        }
        // Conditions of filters that are deleted or rewritten are dropped first.
        Dao<FilterCondition, Integer> conditionDao = getDao(FilterCondition.class);
        DeleteBuilder<FilterCondition, Integer> delete = conditionDao.deleteBuilder();
        delete.where().in(FilterCondition.COL_NAME_FILTER,
                dao.queryBuilder().selectColumns("id").where().eq(Filter.COL_NAME_ACCOUNT, account).queryBuilder());
        delete.delete();

        List<Filter> filters = mergeAccountRows(dao, getParams().getData(), account,
                Filter._ID, Filter.COL_NAME_ACCOUNT, true);
        for (int i = 0; i < filters.size(); i++) {
            Filter filter = filters.get(i);
            Collection<FilterCondition> saved = new ArrayList<>();
            for (FilterCondition condition : conditions.get(i)) {
                FilterCondition newCondition = new FilterCondition(condition.getName(), condition.getValue(), filter);
                conditionDao.create(newCondition);
                saved.add(newCondition);
            }
            filter.setConditions(saved);
        }
        return new AsyncDbHandler.CommonResponse<>(filters, filters.size(), new MergeResult(true));
    }
}
