package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the indexes in a map by field; subclasses fill the map in their constructor and decide
 * which fields of an entity go to which index.
 */
public abstract class BaseIndexHolder<ID, T> implements IndexHolder<ID, T> {

    private final Map<IndexField<?, ?>, Index<?, ?>> mIndexMap = new LinkedHashMap<>();

    protected Map<IndexField<?, ?>, Index<?, ?>> getIndexMap() {
        return mIndexMap;
    }

    @Override
    public boolean hasIndex() {
        return !mIndexMap.isEmpty();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K> Index<K, T> getIndex(IndexField<?, ?> field) {
        return (Index<K, T>) mIndexMap.get(field);
    }

    /**
     * Files the value under the key in the field's index. A null key is not indexed.
     */
    protected void addIndexedField(IndexField<?, ?> field, Object key, T value) {
        if (key != null) {
            this.<Object>getIndex(field).put(key, value);
        }
    }

    protected void removeFromIndexField(IndexField<?, ?> field, Object key, T value) {
        if (key != null) {
            this.<Object>getIndex(field).remove(key, value);
        }
    }

    /**
     * Drops every entity with one of the ids from the field's index, whatever key it was filed
     * under.
     */
    protected void removeFromIndexFieldById(IndexField<?, ?> field, Collection<ID> ids) {
        Index<Object, T> index = getIndex(field);
        Set<ID> idSet = new HashSet<>(ids);
        for (Object key : new ArrayList<>(index.keySet())) {
            List<T> values = index.get(key);
            if (values == null) {
                continue;
            }
            for (T value : new ArrayList<>(values)) {
                if (idSet.contains(evaluate(value))) {
                    index.remove(key, value);
                }
            }
        }
    }
}
