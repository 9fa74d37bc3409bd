/*
 * Keeps handlers keyed by class. For a given banner holder it runs every handler whose key class
 * the holder is an instance of, not only the most specific one.
 */
package ru.pelraro.fragments.adapter;

import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public abstract class ClassDispatcher<T> {

    /**
     * The comparator ranks a supertype before any of its subtypes and returns 0 only for the same
     * class.
     */
    private final SortedMap<Class<?>, T> handlers = new TreeMap<>(new Comparator<Class<?>>() {
        @Override
        public int compare(Class<?> lhs, Class<?> rhs) {
            // The equality check comes before the supertype check, so a class compared with itself
            // returns 0.
            if (lhs == rhs) return 0;
            else if (lhs.isAssignableFrom(rhs)) return -1;
            return 1;
        }
    });

    protected abstract void handle(BannersAdapter.BannerHolder banner, T handler);

    public void dispatch(BannersAdapter.BannerHolder banner) {
        for (Map.Entry<Class<?>, T> handler : handlers.entrySet()) {
            if (handler.getKey().isAssignableFrom(banner.getClass())) {
                handle(banner, handler.getValue());
            }
        }
    }

    protected void putBinder(Class<?> clazz, T impl) {
        handlers.put(clazz, impl);
    }

}
