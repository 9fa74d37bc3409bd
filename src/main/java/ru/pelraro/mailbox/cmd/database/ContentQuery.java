/*
 * Loads one entity with a chosen column set, then fills its large text columns through repeated
 * raw substr queries keyed by the row id. The table, id column and content column names are
 * escaped by the database type, while start, length and id go in as bound arguments.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

/**
 * Reads the first row the where matches with only the given columns, then reads each content
 * column in pieces of CHUNK_LENGTH characters, so a large body never has to fit in one cursor
 * window, and hands it to its column.
 */
public class ContentQuery<T, ID> {

    /**
     * 524,288 characters per read; substr counts characters of text, not bytes.
     */
    static final int CHUNK_LENGTH = 512 * 1024;

    private final Dao<T, ID> mDao;
    private final String mTableName;
    private final List<? extends ContentColumn<T>> mContentColumns;
    private final List<String> mColumns;
    private final Where<T, ID> mWhere;

    public ContentQuery(Dao<T, ID> dao, String tableName, List<? extends ContentColumn<T>> contentColumns,
                        List<String> columns, Where<T, ID> where) {
        mDao = dao;
        mTableName = tableName;
        mContentColumns = contentColumns;
        mColumns = columns;
        mWhere = where;
    }

    /**
     * Null when no row matches.
     */
    public T execute() throws SQLException {
        QueryBuilder<T, ID> query = mDao.queryBuilder();
        query.selectColumns(mColumns);
        query.setWhere(mWhere);
        T item = query.queryForFirst();
        if (item == null) {
            return null;
        }
        // The id of the loaded row keys every chunk query, so the selected columns must leave it
        // readable by extractId.
        String id = String.valueOf(mDao.extractId(item));
        String idColumn = mDao.getTableInfo().getIdField().getColumnName();
        for (ContentColumn<T> column : mContentColumns) {
            column.setToContent(item, readColumn(column.getColumnName(), idColumn, id));
        }
        return item;
    }

    private String readColumn(String column, String idColumn, String id) throws SQLException {
        String sql = "SELECT substr(" + escape(column) + ", ?, ?) FROM " + escape(mTableName)
                + " WHERE " + escape(idColumn) + " = ?";
        StringBuilder value = null;
        // SQLite's substr is 1-based, so the first chunk starts at 1, not 0.
        long start = 1;
        while (true) {
            String chunk = readChunk(sql, start, id);
            if (chunk == null) {
                break;
            }
            if (value == null) {
                value = new StringBuilder(chunk.length());
            }
            value.append(chunk);
            // A chunk shorter than CHUNK_LENGTH is the last one: 1,200,000 characters are read as
            // 524,288, 524,288 and 151,424. At exactly 1,048,576 characters, a third read returns
            // an empty string, which also ends the loop.
            if (chunk.length() < CHUNK_LENGTH) {
                break;
            }
            start += CHUNK_LENGTH;
        }
        // Null when the column is null or the row is gone before the first chunk; otherwise the
        // joined chunks.
        return value == null ? null : value.toString();
    }

    private String readChunk(String sql, long start, String id) throws SQLException {
        GenericRawResults<String[]> results = mDao.queryRaw(sql, String.valueOf(start), String.valueOf(CHUNK_LENGTH), id);
        try {
            String[] row = results.getFirstResult();
            return row == null ? null : row[0];
        } finally {
            try {
                results.close();
            } catch (Exception ignored) {
                // the rows are read already
            }
        }
    }

    /**
     * Quotes the name the way the connection's database type does, since names cannot be bound as
     * ? arguments.
     */
    private String escape(String name) {
        StringBuilder sb = new StringBuilder();
        mDao.getConnectionSource().getDatabaseType().appendEscapedEntityName(sb, name);
        return sb.toString();
    }

    /**
     * A column read apart from the rest, and where its value goes.
     */
    public interface ContentColumn<T> {
        String getColumnName();

        void setToContent(T content, String item);
    }
}
