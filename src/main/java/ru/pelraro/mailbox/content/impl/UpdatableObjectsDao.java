package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * DAO whose queries go through {@link FixedQueryBuilder}: rows already in the object cache are
 * handed out as the cached instances, which updates then change in place, and foreign fields
 * pointing back at the parent get the parent itself.
 */
public class UpdatableObjectsDao<T, ID> extends BaseDaoImpl<T, ID> {

    public UpdatableObjectsDao(ConnectionSource connectionSource, Class<T> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    @Override
    public QueryBuilder<T, ID> queryBuilder() {
        checkForInitialized();
        return new FixedQueryBuilder<T, ID>(databaseType, tableInfo, this);
    }
}
