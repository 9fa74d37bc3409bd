package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.StatementBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Keeps the DAO and the builder between {@link #open} and {@link #execute}; subclasses say which
 * builder they need and what running it means.
 */
public abstract class QueryDaoSourceImpl<T, ID, B extends StatementBuilder<T, ID>> implements QueryDaoSource<T, ID, B> {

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

    protected abstract B createBuilder(Dao<T, ID> dao) throws SQLException;

    protected abstract AsyncDbHandler.CommonResponse<T, ID> execute(Dao<T, ID> dao, B builder) throws SQLException;
}
