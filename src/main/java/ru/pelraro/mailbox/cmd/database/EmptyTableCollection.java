/*
 * Keeps saved rows grouped by table key, in first-registration order. saveRows and addAll add
 * rows, getRows and openIterator hand out copies, and release empties the map. The map is touched
 * only under the instance lock.
 */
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
    /**
     * LinkedHashMap keeps tables in the order they were first registered, and openIterator yields
     * them in that order.
     */
    private final Map<EntityTableInfo<?>, List<Object>> mTables = new LinkedHashMap<EntityTableInfo<?>, List<Object>>();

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
    public synchronized void register(EntityTableInfo<?> tableInfo) {
        // Registering a table that is already known keeps its saved rows instead of replacing them
        // with an empty list.
        if (!mTables.containsKey(tableInfo)) {
            mTables.put(tableInfo, new ArrayList<Object>());
        }
    }

    /**
     * A row saved twice for one table is kept once, in its first (oldest) state.
     */
    synchronized <V> void saveRows(String tableName, Class<V> clazz, List<V> rows) {
        // This key has empty column arrays. Equality includes the columns, so rows saved here
        // share a list only with keys built the same way from the same class and table name.
        EntityTableInfo<V> tableInfo = new EntityTableInfo<V>(clazz, tableName, new String[0], new String[0]);
        register(tableInfo);
        List<Object> saved = mTables.get(tableInfo);
        for (V row : rows) {
            // Duplicates are judged by the row's equals, and the check is a linear scan of the
            // list.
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
        CloseableIterator<EntityTableInfo<?>> it = holder.openIterator(false);
        try {
            while (it.hasNext()) {
                EntityTableInfo<?> tableInfo = it.next();
                // The other holder's rows are copied under its own lock before this lock is taken,
                // so the two locks are never held together.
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

    synchronized List<Object> getRows(EntityTableInfo<?> tableInfo) {
        List<Object> rows = mTables.get(tableInfo);
        // A copy is returned, so callers can iterate while rows are still being added. An unknown
        // table gives an empty list.
        return rows == null ? Collections.emptyList() : new ArrayList<Object>(rows);
    }

    @Override
    public synchronized CloseableIterator<EntityTableInfo<?>> openIterator(boolean runInParallel) {
        // The keys are copied under the lock, so later registrations neither show up in nor
        // disturb this iterator.
        final Iterator<EntityTableInfo<?>> iterator = new ArrayList<EntityTableInfo<?>>(mTables.keySet()).iterator();
        return new CloseableIterator<EntityTableInfo<?>>() {
            @Override
            public void close() {
            }

            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public EntityTableInfo<?> next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
