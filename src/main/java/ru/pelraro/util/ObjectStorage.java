package ru.pelraro.util;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Hands objects between screens of one process by a number that fits in an intent extra
 * ("extra_undo", "extra_mail_view_transition"). Only the latest objects are kept.
 */
public class ObjectStorage {

    static final int CAPACITY = 32;

    private static final ObjectStorage INSTANCE = new ObjectStorage();

    private final Map<Integer, Object> mObjects = new LinkedHashMap<Integer, Object>(16, 0.75f, false) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<Integer, Object> eldest) {
            return size() > CAPACITY;
        }
    };
    private int mNextId = 1;

    public static ObjectStorage from(Context context) {
        return INSTANCE;
    }

    public synchronized Integer register(Object object) {
        int id = mNextId++;
        mObjects.put(id, object);
        return id;
    }

    @Nullable
    public synchronized Object get(int id) {
        return mObjects.get(id);
    }
}
