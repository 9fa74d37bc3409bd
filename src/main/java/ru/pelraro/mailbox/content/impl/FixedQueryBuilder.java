/*
 * Query builder that keeps its own copy of the row limit and prepares statements as
 * FixedMappedPreparedStmt. The limit is stored both here and in the superclass, and reset clears
 * both. prepareStatement builds the SQL text while collecting argument holders, then takes each
 * argument's field type. After checking that the statement type is allowed, it creates the fixed
 * mapped statement.
 */
package ru.pelraro.mailbox.content.impl;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.mapped.MappedPreparedStmt;
import com.j256.ormlite.table.TableInfo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FixedQueryBuilder<T, ID> extends QueryBuilder<T, ID> {

    private Long limit = null;

    public FixedQueryBuilder(DatabaseType databaseType, TableInfo<T, ID> tableInfo, Dao<T, ID> dao) {
        super(databaseType, tableInfo, dao);
    }

    @Override
    public void reset() {
        super.reset();
        // Clears the local copy after the superclass reset, so a reused builder starts with no
        // limit.
        limit = null;
    }

    @Override
    public QueryBuilder<T, ID> limit(Long aLimit) {
        super.limit(aLimit);
        // Keeps the value locally as well; returns this builder so calls can be chained.
        limit = aLimit;
        return this;
    }

    @Override
    public PreparedQuery<T> prepare() throws SQLException {
        return super.prepare();
    }

    @Override
    protected MappedPreparedStmt<T, ID> prepareStatement(Long limit, boolean cacheStore) throws SQLException {
        List<ArgumentHolder> selectArgList = new ArrayList<ArgumentHolder>();
        String statement = buildStatementString(selectArgList);
        ArgumentHolder[] selectArgs = selectArgList.toArray(new ArgumentHolder[selectArgList.size()]);
        FieldType[] resultFieldTypes = getResultFieldTypes();
        // One field type per collected argument, in the same order as the argument holders.
        FieldType[] fieldTypes = new FieldType[selectArgList.size()];
        for (int i = 0; i < selectArgs.length; i++) {
            fieldTypes[i] = selectArgs[i].getFieldType();
        }
        if (!type.isOkForStatementBuilder()) {
            throw new IllegalStateException("Building a statement from a " + type + " statement is not allowed");
        }

        // The limit is passed only when the database cannot express LIMIT in SQL; otherwise null
        // is passed, since the SQL text already holds it.
        return new FixedMappedPreparedStmt<T, ID>(dao, tableInfo, statement, fieldTypes, resultFieldTypes, selectArgs, databaseType
                .isLimitSqlSupported() ? null : limit, type, cacheStore);
    }
}
