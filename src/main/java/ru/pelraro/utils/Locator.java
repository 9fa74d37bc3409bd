package ru.pelraro.utils;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import ru.pelraro.ApplicationComponents;

/**
 * The application's service locator. The set-up steps register each service under its type;
 * everyone else locates it through the application context.
 */
public class Locator {

    private final ConcurrentHashMap<Class<?>, Object> mServices = new ConcurrentHashMap<>();

    /**
     * Works for any context whose application implements ApplicationComponents.
     */
    public static Locator from(Context context) {
        return ((ApplicationComponents) context.getApplicationContext()).getLocator();
    }

    /**
     * A later registration under the same type replaces the earlier one.
     */
    public void register(Class<?> type, Object service) {
        if (!type.isInstance(service)) {
            throw new IllegalArgumentException(service + " is not a " + type.getName());
        }
        mServices.put(type, service);
    }

    /**
     * Throws IllegalStateException naming the type when nothing is registered under it.
     */
    public <T> T locate(Class<T> type) {
        Object service = mServices.get(type);
        if (service == null) {
            throw new IllegalStateException("No service registered for " + type.getName());
        }
        return type.cast(service);
    }
}
