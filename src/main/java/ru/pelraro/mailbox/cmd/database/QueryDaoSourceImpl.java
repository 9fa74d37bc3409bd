package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Keeps the DAO and the builder between {@link #open} and {@link #execute}. By itself it runs a
 * plain query and answers with the rows found; subclasses may use another builder or outcome.
 */
public class QueryDaoSourceImpl<T, ID, B extends StatementBuilder<T, ID>> implements QueryDaoSource<T, ID, B> {

    private Dao<T, ID> mDao;
    private B mBuilder;

    @Override
    public void open(Dao<T, ID> dao) throws SQLException {
        mDao = dao;
        mBuilder = createBuilder(dao);
    }

    @Override
    public B getQueryBuilder() {
        if (mBuilder == null) {
            throw new IllegalStateException("open() was not called");
        }
        return mBuilder;
    }

    protected Dao<T, ID> getDao() {
        return mDao;
    }

    @Override
    public AsyncDbHandler.CommonResponse<T, ID> execute() throws SQLException {
        return execute(mDao, getQueryBuilder());
    }

    @SuppressWarnings("unchecked")
    protected B createBuilder(Dao<T, ID> dao) throws SQLException {
        return (B) dao.queryBuilder();
    }

    @SuppressWarnings("unchecked")
    protected AsyncDbHandler.CommonResponse<T, ID> execute(Dao<T, ID> dao, B builder) throws SQLException {
        return new AsyncDbHandler.CommonResponse<>(((QueryBuilder<T, ID>) builder).query());
    }
}
