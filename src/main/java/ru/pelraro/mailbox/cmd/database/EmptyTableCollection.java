package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Undo data of one change: the tables it touched and, per table, the rows as they were before.
 * It starts empty; an empty collection restores nothing.
 */
public class EmptyTableCollection implements TableCollection {

    private final Context mContext;
    private final Map<TableInfo2<?>, List<Object>> mTables = new LinkedHashMap<TableInfo2<?>, List<Object>>();

    public EmptyTableCollection(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    @Override
    public synchronized void release() {
        mTables.clear();
    }

    @Override
    public synchronized void register(TableInfo2<?> tableInfo) {
        if (!mTables.containsKey(tableInfo)) {
            mTables.put(tableInfo, new ArrayList<Object>());
        }
    }

    /**
     * A row saved twice for one table is kept once, in its first (oldest) state.
     */
    synchronized <V> void saveRows(String tableName, Class<V> clazz, List<V> rows) {
        TableInfo2<V> tableInfo = new TableInfo2<V>(clazz, tableName, new String[0], new String[0]);
        register(tableInfo);
        List<Object> saved = mTables.get(tableInfo);
        for (V row : rows) {
            if (!saved.contains(row)) {
                saved.add(row);
            }
        }
    }

    /**
     * Takes over the rows another holder saved; a row kept already stays in its older state.
     */
    public void addAll(TableCollection other) {
        if (!(other instanceof EmptyTableCollection) || other == this) {
            return;
        }
        EmptyTableCollection holder = (EmptyTableCollection) other;
        CloseableIterator2<TableInfo2<?>> it = holder.openIterator(false);
        try {
            while (it.hasNext()) {
                TableInfo2<?> tableInfo = it.next();
                List<Object> rows = holder.getRows(tableInfo);
                synchronized (this) {
                    register(tableInfo);
                    List<Object> saved = mTables.get(tableInfo);
                    for (Object row : rows) {
                        if (!saved.contains(row)) {
                            saved.add(row);
                        }
                    }
                }
            }
        } finally {
            it.close();
        }
    }

    synchronized List<Object> getRows(TableInfo2<?> tableInfo) {
        List<Object> rows = mTables.get(tableInfo);
        return rows == null ? Collections.emptyList() : new ArrayList<Object>(rows);
    }

    @Override
    public synchronized CloseableIterator2<TableInfo2<?>> openIterator(boolean runInParallel) {
        final Iterator<TableInfo2<?>> iterator = new ArrayList<TableInfo2<?>>(mTables.keySet()).iterator();
        return new CloseableIterator2<TableInfo2<?>>() {
            @Override
            public void close() {
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public TableInfo2<?> next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
