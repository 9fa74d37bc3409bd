/*
 * Holds the last value seen for one named event and passes a new value to a listener only when it
 * differs from the stored one. The descriptor supplies the hash, equality, copy and log text.
 * update compares the new value, stores the descriptor's copy and calls the Updater. updateCached
 * replays the stored value to another listener. clear resets the field, so the next update is
 * always forwarded.
 */
package ru.pelraro.mailbox.content.eventcache;

import ru.pelraro.mailbox.content.eventcache.descriptor.BaseFieldDescriptor;
import ru.pelraro.mailbox.content.eventcache.descriptor.FieldDescriptor;
import ru.pelraro.util.log.Log;

public class CacheField<T, L> {

    private final String mName;
    private final FieldDescriptor<T> mDescriptor;
    private final Updater<T, L> mUpdater;

    private T mValue;
    private int mHashCode;
    /**
     * False until the first update and again after clear; while false, updateCached sends nothing
     * and update skips the comparison.
     */
    private boolean mIsInitialized;

    public CacheField(final String name, final Updater<T, L> updater) {
        mName = name;
        mDescriptor = new BaseFieldDescriptor<T>();
        mUpdater = updater;
    }

    public CacheField(final String name, final FieldDescriptor<T> descriptor, final Updater<T, L> updater) {
        mName = name;
        mDescriptor = descriptor;
        mUpdater = updater;
    }

    public boolean update(Log log, L listener, T newValue) {
        final int hashCode = mDescriptor.hashCode(newValue);

        if (!mIsInitialized) {
            mIsInitialized = true;
            updateValue(log, listener, newValue, hashCode);
            return true;
        }

        // The stored hash is checked first as a cheap filter, and equals runs only when the hashes
        // match, so equal hashes alone never suppress a notification.
        if (mHashCode == hashCode && mDescriptor.equals(mValue, newValue)) {
            log.d("Value of " + mName + " is the same. Listener won't be notified.");
            return false;
        }

        updateValue(log, listener, newValue, hashCode);
        return true;
    }

    public void updateCached(Log log, L newListener) {
        if (mIsInitialized) {
            log.d("Notify listener of cached value: " + mName + " = " + mDescriptor.string(mValue));
            mUpdater.update(newListener, mValue);
        }
    }

    private void updateValue(Log log, L newListener, T newValue, int key) {
        // The descriptor's copy, not newValue itself, is what gets stored, compared against later
        // and handed to the Updater.
        mValue = mDescriptor.copy(newValue);
        this.mHashCode = key;

        log.d("Value of " + mName + " is changed. Notify listener: " +
                mName + " = " + mDescriptor.string(mValue));
        mUpdater.update(newListener, mValue);
    }

    public void clear(Log log) {
        log.d("Value of " + mName + " is cleared");
        mIsInitialized = false;
        mValue = null;
        mHashCode = 0;
    }
}
