/*
 * Fans each undo callback out to a fixed list of listeners. The list is copied at construction,
 * and each callback loops over that copy in order. An exception thrown by one listener stops the
 * listeners after it.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes every undo event to each of its listeners, in order.
 */
public class UndoPreparedCompositeListener implements UndoPreparedListener {
    /**
     * The class is Serializable through UndoPreparedListener, and serializing it also serializes
     * the ArrayList of listeners it holds.
     */
    private static final long serialVersionUID = 1L;

    private final ArrayList<UndoPreparedListener> mListeners;

    public UndoPreparedCompositeListener(List<UndoPreparedListener> listeners) {
        // A copy is taken, so later changes to the caller's list do not reach this composite.
        mListeners = new ArrayList<>(listeners);
    }

    @Override
    public void onUndoPrepared() {
        for (UndoPreparedListener listener : mListeners) {
            listener.onUndoPrepared();
        }
    }

    @Override
    public void onUndoCancelled() {
        for (UndoPreparedListener listener : mListeners) {
            listener.onUndoCancelled();
        }
    }

    @Override
    public void onUndoRun(@NonNull Context context) {
        for (UndoPreparedListener listener : mListeners) {
            listener.onUndoRun(context);
        }
    }
}
