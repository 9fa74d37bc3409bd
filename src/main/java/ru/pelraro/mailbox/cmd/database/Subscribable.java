/*
 * Lets one listener subscribe to insertions, changes and additions of items of type T.
 */
package ru.pelraro.mailbox.cmd.database;

public interface Subscribable<T> {

    void subscribe(Listener<T> listener);

    interface Listener<T> {

        void onInserted(T item, InsertPosition position);

        void onChanged(T oldItem, T newItem);

        void onAdded(T item);

    }
}
