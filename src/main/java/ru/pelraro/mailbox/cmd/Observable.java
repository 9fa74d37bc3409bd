/*
 * Contract for holding progress listeners and pushing one value of type T to them.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;

/**
 * Holds progress listeners and notifies them.
 */
public interface Observable<T> {

    void addObserver(ProgressListener<T> listener);

    void removeObserver(ProgressListener<T> listener);

    List<ProgressListener<T>> getObservers();

    void notifyObservers(T value);
}
