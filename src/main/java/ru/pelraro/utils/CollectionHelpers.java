package ru.pelraro.utils;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.content.Identifier;

/**
 * Collection helpers that commons-collections lacks.
 */
public class CollectionHelpers {

    private CollectionHelpers() {
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return collection != null && !collection.isEmpty();
    }

    /**
     * A new list: the items of the first collection, then those of the second.
     */
    public static <T> List<T> combine(Collection<? extends T> first, Collection<? extends T> second) {
        List<T> result = new ArrayList<>(first);
        result.addAll(second);
        return result;
    }

    /**
     * Consecutive chunks of at most size items; the last one may be shorter.
     */
    public static <T> List<List<T>> partition(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        for (int from = 0; from < list.size(); from += size) {
            result.add(new ArrayList<>(list.subList(from, Math.min(from + size, list.size()))));
        }
        return result;
    }

    /**
     * first: the items the predicate accepts; second: the rest. Order is kept.
     */
    public static <T> Pair<Collection<T>, Collection<T>> partition(Collection<T> items, ItemPredicate<T> predicate) {
        Collection<T> accepted = new ArrayList<>();
        Collection<T> rejected = new ArrayList<>();
        for (T item : items) {
            (predicate.test(item) ? accepted : rejected).add(item);
        }
        return new Pair<>(accepted, rejected);
    }

    /**
     * Overlapping windows of windowSize items, one step apart: [1, 0, 5] with 2 gives [1, 0] and
     * [0, 5]. Fewer items than windowSize give no window.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> List<List<T>> split(List<T> list, int windowSize, Class<? extends List> listType) {
        List<List<T>> result = new ArrayList<>();
        for (int from = 0; from + windowSize <= list.size(); from++) {
            List<T> window;
            try {
                window = listType.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create " + listType.getName(), e);
            }
            window.addAll(list.subList(from, from + windowSize));
            result.add(window);
        }
        return result;
    }

    /**
     * Groups the mapped values by the mapped keys, keeping the order of first appearance.
     */
    public static <T, K, V> Map<K, List<V>> groupBy(Collection<T> items, KeyValueMapper<T, K, V> mapper) {
        Map<K, List<V>> result = new LinkedHashMap<>();
        for (T item : items) {
            K key = mapper.getKey(item);
            List<V> values = result.get(key);
            if (values == null) {
                values = new ArrayList<>();
                result.put(key, values);
            }
            values.add(mapper.getValue(item));
        }
        return result;
    }

    public static String[] toIds(Collection<? extends Identifier<?>> items) {
        String[] ids = new String[items.size()];
        int i = 0;
        for (Identifier<?> item : items) {
            ids[i++] = String.valueOf(item.getId());
        }
        return ids;
    }

    public interface ItemPredicate<T> {
        boolean test(T item);
    }

    public interface KeyValueMapper<T, K, V> {
        K getKey(T value);

        V getValue(T value);
    }
}
