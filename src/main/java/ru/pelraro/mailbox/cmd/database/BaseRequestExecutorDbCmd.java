package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * A database command whose statement is built and run by a {@link QueryDaoSource}; the command
 * itself only supplies the where clause.
 */
public abstract class BaseRequestExecutorDbCmd<P, T, ID, B extends StatementBuilder<T, ID>> extends DatabaseCommand<P, T, ID> {

    private final QueryDaoSource<T, ID, B> mQueryDaoSource;

    public BaseRequestExecutorDbCmd(Context context, Class<T> clazz, P params, QueryDaoSource<T, ID, B> queryDaoSource) {
        super(context, clazz, params);
        mQueryDaoSource = queryDaoSource;
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> request(Dao<T, ID> dao) throws SQLException {
        mQueryDaoSource.open(dao);
        // where() of the source's builder puts the clause on that builder
        getWhere();
        return mQueryDaoSource.execute();
    }

    protected abstract Where<T, ID> getWhere() throws SQLException;
}
