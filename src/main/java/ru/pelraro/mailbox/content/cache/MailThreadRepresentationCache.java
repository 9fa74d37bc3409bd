/*
 * Stores thread representations by row id in one map and answers queries by scanning it. For each
 * AND field, a query builds a throwaway ListIndex from the current items, lets each of that
 * field's selectors pick lists from it, and keeps only the representations that every selector
 * matched. The survivors are sorted and then cut by offset and limit. All access is synchronized,
 * so a query works on a fixed state of the map.
 */
package ru.pelraro.mailbox.content.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * The thread representations read or written through the DAOs, by row id, queryable by account
 * and folder. A query answers the representations matching all its AND conditions, newest date
 * first (or in the query's order), cut to its offset and limit.
 */
public class MailThreadRepresentationCache implements DoubledObjectCache.Mirror<MailThreadRepresentation, Integer>,
        Queryable<MailThreadRepresentation, IndexField<?, ?>> {

    /**
     * Dates compare as epoch milliseconds with a missing date taken as 0, so undated items sort
     * last; dates of 200 and 100 come out as 200 then 100.
     */
    private static final Comparator<MailThreadRepresentation> NEWEST_FIRST = new Comparator<MailThreadRepresentation>() {
        @Override
        public int compare(MailThreadRepresentation lhs, MailThreadRepresentation rhs) {
            long left = lhs.getDate() == null ? 0 : lhs.getDate().getTime();
            long right = rhs.getDate() == null ? 0 : rhs.getDate().getTime();
            return left < right ? 1 : (left == right ? 0 : -1);
        }
    };

    /**
     * Row id to representation; the only state here, and the source of every index built for a
     * query.
     */
    private final Map<Integer, MailThreadRepresentation> mItems = new HashMap<>();

    @Override
    public synchronized void put(Integer id, MailThreadRepresentation object) {
        mItems.put(id, object);
    }

    @Override
    public synchronized void remove(Integer id) {
        mItems.remove(id);
    }

    @Override
    public synchronized void clear() {
        mItems.clear();
    }

    public synchronized MailThreadRepresentation get(Integer id) {
        return mItems.get(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized List<MailThreadRepresentation> query(Query<IndexField<?, ?>> query) {
        // Starts from every item and narrows; a query with no AND conditions returns all items,
        // sorted and paged.
        Set<MailThreadRepresentation> selected = new LinkedHashSet<>(mItems.values());
        for (Map.Entry<IndexField<?, ?>, Set<IndexSelector<?>>> entry : query.getAndParams().entrySet()) {
            Index<Object, MailThreadRepresentation> index = buildIndex(entry.getKey());
            for (IndexSelector<?> selector : entry.getValue()) {
                // Selectors on one field are intersected as well, so and(FOLDER, 1L).and(FOLDER,
                // 2L) selects nothing, since an item has only one folder id.
                Set<MailThreadRepresentation> matched = new LinkedHashSet<>();
                // The selector's key type is unknown here, so it is cast unchecked to select from
                // the Object-keyed index.
                for (List<MailThreadRepresentation> list : ((IndexSelector<Object>) selector).select(index)) {
                    matched.addAll(list);
                }
                // retainAll matches items by the equals of MailThreadRepresentation.
                selected.retainAll(matched);
            }
        }
        List<MailThreadRepresentation> result = new ArrayList<>(selected);
        Comparator<MailThreadRepresentation> order = (Comparator<MailThreadRepresentation>) query.getOrderByParams();
        // A comparator set on the query is expected to compare representations, since it is cast
        // unchecked.
        Collections.sort(result, order != null ? order : NEWEST_FIRST);
        // A negative offset counts as 0, and an offset at or past the end gives an empty list.
        int offset = Math.max(0, query.getOffset());
        if (offset >= result.size()) {
            return new ArrayList<>();
        }
        int limit = Math.max(0, query.getLimit());
        // A limit of 0 or less means no limit; with 10 items, offset 4 and limit 3 give items 4 to
        // 6, while limit 0 gives items 4 to 9.
        int end = limit == 0 ? result.size() : Math.min(result.size(), offset + limit);
        // Copied so the caller gets its own list rather than a view into the sorted result.
        return new ArrayList<>(result.subList(offset, end));
    }

    /**
     * Rebuilt on every query, so it always reflects the current map, at the cost of a full scan
     * for each AND field.
     */
    private Index<Object, MailThreadRepresentation> buildIndex(IndexField<?, ?> field) {
        ListIndex index = new ListIndex();
        for (MailThreadRepresentation representation : mItems.values()) {
            Object key = keyOf(field, representation);
            // Items whose key is null are left out, so an Equals(null) condition matches nothing.
            if (key != null) {
                index.put(key, representation);
            }
        }
        return index;
    }

    private static Object keyOf(IndexField<?, ?> field, MailThreadRepresentation representation) {
        if (field == CacheIndexField.ACCOUNT) {
            return representation.getAccountName();
        } else if (field == CacheIndexField.FOLDER) {
            return representation.getFolderId();
        }
        // Only ACCOUNT and FOLDER are supported; an AND condition on any other field throws
        // IllegalArgumentException, though only when there is at least one item to key.
        throw new IllegalArgumentException("Field is not indexed: " + field);
    }

    /**
     * A one-query index: each key maps to the representations with that key.
     */
    private static class ListIndex implements Index<Object, MailThreadRepresentation> {
        /**
         * Unlike HashMapIndex, these lists are plain ArrayLists that are neither sorted nor
         * deduplicated, and remove leaves an empty list in place.
         */
        private final Map<Object, List<MailThreadRepresentation>> mMap = new HashMap<>();

        @Override
        public MailThreadRepresentation put(Object key, MailThreadRepresentation value) {
            List<MailThreadRepresentation> list = mMap.get(key);
            if (list == null) {
                list = new ArrayList<>();
                mMap.put(key, list);
            }
            list.add(value);
            return value;
        }

        @Override
        public List<MailThreadRepresentation> get(Object key) {
            return mMap.get(key);
        }

        @Override
        public void remove(Object key, MailThreadRepresentation value) {
            List<MailThreadRepresentation> list = mMap.get(key);
            if (list != null) {
                list.remove(value);
            }
        }

        @Override
        public Set<Object> keySet() {
            return mMap.keySet();
        }

        @Override
        public Collection<? extends List<MailThreadRepresentation>> values() {
            return mMap.values();
        }

        @Override
        public Collection<? extends List<MailThreadRepresentation>> select(Object query) {
            List<MailThreadRepresentation> list = mMap.get(query);
            // Exact-key match; an absent key gives an empty collection rather than null, so the
            // selector loop in query needs no null check.
            return list == null ? Collections.<List<MailThreadRepresentation>>emptyList() : Collections.singletonList(list);
        }

        @Override
        public int size() {
            return mMap.size();
        }

        @Override
        public void clear() {
            mMap.clear();
        }

        @Override
        public Index<Object, MailThreadRepresentation> copy() {
            ListIndex copy = new ListIndex();
            for (Map.Entry<Object, List<MailThreadRepresentation>> entry : mMap.entrySet()) {
                // Each list is copied, so changing the copy does not affect this index.
                copy.mMap.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
            return copy;
        }
    }
}
