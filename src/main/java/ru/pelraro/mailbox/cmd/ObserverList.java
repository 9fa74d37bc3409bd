/*
 * Keeps progress listeners in a copy-on-write list and calls each one with a value, in the order
 * they were added.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plain Observable: listeners may be added or removed while a notification runs.
 */
public class ObserverList<T> implements Observable<T> {
    private final List<ProgressListener<T>> mObservers = new CopyOnWriteArrayList<>();

    @Override
    public void addObserver(ProgressListener<T> listener) {
        mObservers.add(listener);
    }

    @Override
    public void removeObserver(ProgressListener<T> listener) {
        mObservers.remove(listener);
    }

    @Override
    public List<ProgressListener<T>> getObservers() {
        // The live list is returned, so changes made through it change the registered listeners.
        return mObservers;
    }

    @Override
    public void notifyObservers(T value) {
        // The loop walks a snapshot, so listeners added or removed meanwhile do not affect this
        // pass.
        for (ProgressListener<T> listener : mObservers) {
            listener.updateProgress(value);
        }
    }
}
