/*
 * Describes one entity table (its class, name, column order and key columns) and builds positional
 * SQL for it. Column names are backquoted and each value becomes a ? placeholder. Insert,
 * insert-or-replace and update statements are built on first request and cached per instance.
 * Callers must therefore bind values in the order of getColumns, and for updates bind the key
 * value last. Equality and hash use entity class, table name and columns, and ignore key columns
 * and the cached SQL.
 */
package ru.pelraro.mailbox.cmd.database;

import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EntityTableInfo<T> {

    private final Class<T> entityClass;
    private final String tableName;
    private final String[] columns;
    private final String[] keyColumns;

    private String insertOrReplaceSql;
    private String insertSql;
    private String updateSql;
    private String updateSqlKeyColumn;

    public EntityTableInfo(Class<T> entityClass, String tableName, String[] columns, String[] keyColumns) {
        this.entityClass = entityClass;
        this.keyColumns = keyColumns;
        this.tableName = tableName;
        // Columns are copied, so later changes to the caller's array cannot alter the SQL;
        // keyColumns are kept as given.
        this.columns = Arrays.copyOf(columns, columns.length);
    }

    public int indexOfColumn(String column) {
        for (int i = 0; i < columns.length; i++) {
            // Matching is exact and case-sensitive. The first match wins, and -1 means the column
            // is absent.
            if (columns[i].equals(column)) {
                return i;
            }
        }
        return -1;
    }

    public Class<T> getEntityClass() {
        return entityClass;
    }

    public String getInsertOrReplaceSql() {
        // Built on the first call and reused afterwards, since the builder never returns empty
        // text.
        if (TextUtils.isEmpty(insertOrReplaceSql)) {
            insertOrReplaceSql = buildInsertSql(tableName, columns, true);
        }
        return insertOrReplaceSql;
    }

    public String getInsertSql() {
        if (TextUtils.isEmpty(insertSql)) {
            insertSql = buildInsertSql(tableName, columns, false);
        }
        return insertSql;
    }

    /**
     * Only one update statement is cached; it is rebuilt when keyColumn differs from the key it was
     * built for.
     */
    public String getUpdateSql(String keyColumn) {
        if (TextUtils.isEmpty(updateSql) || !TextUtils.equals(updateSqlKeyColumn, keyColumn)) {
            updateSql = buildUpdateSql(tableName, columns, keyColumn);
            updateSqlKeyColumn = keyColumn;
        }
        return updateSql;
    }

    public String[] getColumns() {
        // This is the internal copy that the cached SQL was built from, so its order defines the
        // bind order.
        return columns;
    }

    public String[] getKeyColumns() {
        return keyColumns;
    }

    private String buildUpdateSql(String tableName, String[] columns, String keyColumn) {
        // keyColumn must be one of the columns. Otherwise keyIndex is -1 and columns[keyIndex]
        // throws ArrayIndexOutOfBoundsException.
        int keyIndex = indexOfColumn(keyColumn);
        StringBuilder sb = new StringBuilder();
        sb.append("update ");
        sb.append(tableName);
        sb.append(" set ");
        int counter = 0;
        for (String column : columns) {
            // For table t with columns id, a, b and key id, this gives "update t set `a` = ?, `b`
            // = ? where `id` = ?". The non-key values bind in column order, then the key.
            if (!column.equals(keyColumn)) {
                if (counter > 0) {
                    sb.append(", ");
                }
                sb.append("`").append(column).append("`").append(" = ?");
                counter++;
            }
        }
        sb.append(" where ").append("`").append(columns[keyIndex]).append("`").append(" = ?");
        return sb.toString();
    }

    private String buildInsertSql(String tableName, String[] columns, boolean insertOrReplace) {
        StringBuilder sb = new StringBuilder();
        sb.append("insert ");
        if (insertOrReplace) {
            // For table t with columns a, b, this gives "insert  or replace into t (`a`, `b`)
            // values  ( ?, ?)"; the doubled spaces do not matter to SQL.
            sb.append(" or replace ");
        }
        sb.append("into ");
        sb.append(tableName);
        sb.append(" (");
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sb.append(", ");
                values.append(", ");
            }
            sb.append("`").append(columns[i]).append("`");
            values.append("?");
        }
        sb.append(") ")
                .append(" values ")
                .append(" ( ")
                .append(values.toString())
                .append(")");

        return sb.toString();
    }

    /**
     * Keys are inserted unquoted and values as single-quoted literals, joined with AND in HashMap
     * iteration order, which is not fixed. For example, {login: o'k} with "*" gives "select * from
     * t where login = 'o''k'".
     */
    String buildSelectSql(String selectedColumns, HashMap<String, String> whereColumnsMap) {
        StringBuilder sb = new StringBuilder();

        sb.append("select ");
        sb.append(selectedColumns);
        sb.append(" from ");
        sb.append(tableName);
        sb.append(" where ");

        int i = 1;
        for (Map.Entry<String, String> whereEntry : whereColumnsMap.entrySet()) {
            if (i != 1) {
                sb.append(" AND ");
            }
            sb.append(whereEntry.getKey());
            sb.append(" = \'");
            // quotes are doubled so a value cannot end the SQL literal
            String value = whereEntry.getValue();
            // A null value is appended as the text null, so it ends up as the string literal
            // 'null'.
            sb.append(value != null ? value.replace("'", "''") : null);
            sb.append("\'");
            i++;
        }
        return sb.toString();
    }

    public String getTableName() {
        return tableName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EntityTableInfo that = (EntityTableInfo) o;

        if (!entityClass.equals(that.entityClass)) return false;
        if (!tableName.equals(that.tableName)) return false;
        return Arrays.equals(columns, that.columns);
    }

    @Override
    public int hashCode() {
        int result = entityClass.hashCode();
        result = 31 * result + tableName.hashCode();
        result = 31 * result + Arrays.hashCode(columns);
        return result;
    }
}
