/*
 * Implements ORMLite's ObjectCache so that every DAO put, remove, id change and clear is also
 * applied to the Mirror registered for that class. A class must be registered, directly or through
 * registerMirror, before put stores anything; for an unregistered class, put and remove do nothing
 * and get returns null. Every public method is synchronized on this instance, so the class maps
 * and the calls into mirrors happen under one lock. Notification locks are forwarded only to
 * mirrors that implement NotificationLockable.
 */
package ru.pelraro.mailbox.content.cache;

import com.j256.ormlite.dao.ObjectCache;

import java.util.HashMap;
import java.util.Map;

/**
 * The DAOs' object cache. Every object the DAOs cache is kept twice: in this cache, by class and
 * id, and in the in-memory cache registered for its class (a {@link Mirror}), which the app reads
 * and queries. Notification locks are passed on to the mirrors, so a batch of database work
 * notifies observers once.
 */
public class DoubledObjectCache implements ObjectCache, NotificationLockable {

    /**
     * One id-to-object map per class; the presence of a class key is what marks the class as
     * registered.
     */
    private final Map<Class<?>, Map<Object, Object>> mObjects = new HashMap<>();
    /**
     * At most one mirror per class; calling registerMirror again for the same class replaces the
     * earlier mirror.
     */
    private final Map<Class<?>, Mirror<?, ?>> mMirrors = new HashMap<>();

    /**
     * The second copy of a class's objects.
     */
    public interface Mirror<T, ID> {
        void put(ID id, T object);

        void remove(ID id);

        void clear();
    }

    /**
     * Registers the class first so later puts reach the mirror; objects already cached for the
     * class are not copied into the new mirror.
     */
    public synchronized <T, ID> void registerMirror(Class<T> clazz, Mirror<T, ID> mirror) {
        registerClass(clazz);
        mMirrors.put(clazz, mirror);
    }

    @Override
    public synchronized <T> void registerClass(Class<T> clazz) {
        // An existing map is kept, so registering a class twice does not drop its cached objects.
        if (!mObjects.containsKey(clazz)) {
            mObjects.put(clazz, new HashMap<Object, Object>());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T, ID> T get(Class<T> clazz, ID id) {
        Map<Object, Object> objects = mObjects.get(clazz);
        return objects == null ? null : (T) objects.get(id);
    }

    @Override
    public synchronized <T, ID> void put(Class<T> clazz, ID id, T data) {
        Map<Object, Object> objects = mObjects.get(clazz);
        // A put for an unregistered class is dropped, and its mirror, if any, is not told either.
        if (objects != null) {
            objects.put(id, data);
            Mirror<T, ID> mirror = getMirror(clazz);
            if (mirror != null) {
                mirror.put(id, data);
            }
        }
    }

    @Override
    public synchronized <T, ID> void remove(Class<T> clazz, ID id) {
        Map<Object, Object> objects = mObjects.get(clazz);
        if (objects != null) {
            objects.remove(id);
            Mirror<T, ID> mirror = getMirror(clazz);
            if (mirror != null) {
                mirror.remove(id);
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public synchronized <T, ID> T updateId(Class<T> clazz, ID oldId, ID newId) {
        Map<Object, Object> objects = mObjects.get(clazz);
        if (objects == null) {
            return null;
        }
        // The move happens only if oldId was cached; otherwise null is returned and neither this
        // map nor the mirror changes.
        T data = (T) objects.remove(oldId);
        if (data != null) {
            objects.put(newId, data);
            Mirror<T, ID> mirror = getMirror(clazz);
            if (mirror != null) {
                // The mirror sees a remove then a put of the same object, e.g. an object under id
                // 5 moved to 7 becomes remove(5) followed by put(7, data).
                mirror.remove(oldId);
                mirror.put(newId, data);
            }
        }
        return data;
    }

    @Override
    public synchronized <T> void clear(Class<T> clazz) {
        Map<Object, Object> objects = mObjects.get(clazz);
        if (objects != null) {
            objects.clear();
            Mirror<?, ?> mirror = mMirrors.get(clazz);
            if (mirror != null) {
                mirror.clear();
            }
        }
    }

    @Override
    public synchronized void clearAll() {
        // Iterating the key set directly works because clear only empties the inner maps and never
        // adds or removes classes.
        for (Class<?> clazz : mObjects.keySet()) {
            clear(clazz);
        }
    }

    @Override
    public synchronized <T> int size(Class<T> clazz) {
        Map<Object, Object> objects = mObjects.get(clazz);
        return objects == null ? 0 : objects.size();
    }

    @Override
    public synchronized int sizeAll() {
        int size = 0;
        // Counts only this cache's copies; objects held by mirrors are not counted.
        for (Map<Object, Object> objects : mObjects.values()) {
            size += objects.size();
        }
        return size;
    }

    @Override
    public synchronized void lockNotification() {
        // Mirrors that are not NotificationLockable, such as FoldersCache and FiltersCache, are
        // skipped.
        for (Mirror<?, ?> mirror : mMirrors.values()) {
            if (mirror instanceof NotificationLockable) {
                ((NotificationLockable) mirror).lockNotification();
            }
        }
    }

    @Override
    public synchronized void unLockNotification() {
        for (Mirror<?, ?> mirror : mMirrors.values()) {
            if (mirror instanceof NotificationLockable) {
                ((NotificationLockable) mirror).unLockNotification();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T, ID> Mirror<T, ID> getMirror(Class<T> clazz) {
        return (Mirror<T, ID>) mMirrors.get(clazz);
    }
}
