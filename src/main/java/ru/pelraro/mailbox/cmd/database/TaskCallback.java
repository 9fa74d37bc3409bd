/*
 * Listener that is also told when its task starts and finishes.
 */
package ru.pelraro.mailbox.cmd.database;

public interface TaskCallback<T> extends Subscribable.Listener<T> {

    void onStart();
    void onFinish();

}
