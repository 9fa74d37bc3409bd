package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;

/**
 * Reads one stored filter of an account by its server id; the params hold the filter id and the
 * account. The item is null when there is no such filter.
 */
public class GetFilterCommand extends DatabaseCommand<CommandParams<String>, Filter, Integer> {

    public GetFilterCommand(Context context, CommandParams<String> params) {
        super(context, Filter.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<Filter, Integer> request(Dao<Filter, Integer> dao) throws SQLException {
        Filter filter = dao.queryBuilder().where()
                .eq(Filter._ID, getParams().getParams())
                .and().eq(Filter.COL_NAME_ACCOUNT, getParams().getAccount())
                .queryForFirst();
        return new AsyncDbHandler.CommonResponse<>(filter, filter == null ? 0 : 1);
    }
}
