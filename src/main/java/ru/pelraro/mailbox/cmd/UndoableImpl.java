/*
 * Undo support backed by a TableCollection. Once a holder is set, undo replays it through
 * UndoDbCmd for the given type, and flush discards it. Listeners, guarded by a lock, hear when the
 * undo becomes ready, when it runs and when it is cancelled.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.database.TableCollection;
import ru.pelraro.mailbox.cmd.database.UndoDbCmd;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "UndoableImpl")
public class UndoableImpl<T> implements Undoable {

    public static final Log log = Log.getLog(UndoableImpl.class);

    private final List<UndoPreparedListener> listeners;

    private final Lock lock;

    private final Class<T> type;

    private TableCollection undoHolder;

    private final Context context;

    public UndoableImpl(Context context, Class<T> type) {
        this.type = type;
        listeners = new ArrayList<UndoPreparedListener>();
        lock = new ReentrantLock();
        this.context = context;
    }

    /**
     * Null holders are ignored, so a later null cannot erase a prepared undo. Listeners are
     * notified only if some are already registered.
     */
    public void setUndoHolder(TableCollection undoHolder) {
        if(undoHolder != null) {
            this.undoHolder = undoHolder;
            if(!listeners.isEmpty()) {
                notifyPrepared();
            }
        }
    }

    private void notifyPrepared() {
        try {
            lock.lock();
            // Walks from the last listener to the first, so the most recently added one hears
            // first. A listener that removes itself during the loop does not shift the ones still
            // to be visited.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onUndoPrepared();
            }
        } finally {
            lock.unlock();
        }
    }

    private void notifyCancelled() {
        try {
            lock.lock();
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onUndoCancelled();
            }
        } finally {
            lock.unlock();
        }
    }

    private void notifyRun() {
        try {
            lock.lock();
            for (int i = listeners.size() - 1; i >= 0; i--) {
                listeners.get(i).onUndoRun(context);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void undo() {
        log.d("Undo executed");
        // Without a holder, undo does nothing. With one, listeners are told before the database
        // command is started with the context's arbiter.
        if(undoHolder != null) {
            notifyRun();
            new UndoDbCmd<T>(context, type, undoHolder).execute(ArbiterProvider.getArbiter(context));
        }
    }

    @Override
    public void flush() {
        log.d("Undo flushed");
        // The holder is dropped before listeners hear of the cancellation, and all listeners are
        // then removed. This instance can undo or notify again only after a new holder and new
        // listeners are set.
        undoHolder = null;
        if(!listeners.isEmpty()) {
            notifyCancelled();
            clear();
        }
    }

    @Override
    public void addListener(UndoPreparedListener listener) {
        try {
            lock.lock();
            // Null and already registered listeners are ignored, so each listener is notified once
            // per event.
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void removeListener(UndoPreparedListener listener) {
        try {
            lock.lock();
            listeners.remove(listener);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void clear() {
        try {
            lock.lock();
            listeners.clear();
        } finally {
            lock.unlock();
        }
    }
}
