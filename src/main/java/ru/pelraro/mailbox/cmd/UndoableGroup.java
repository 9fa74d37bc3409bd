/*
 * Combines undoables into one. addUndoable stores each member and attaches a MemberListener, which
 * forwards the member's prepared and cancelled events to the group. Prepared events are counted
 * under the lock on mUndoables. When the count reaches the member count and no cancel has been
 * seen, the group's listeners get onUndoPrepared. The first cancel notifies them once. Listeners
 * are always called outside the lock.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Several undoables acting as one: it is prepared once every member is prepared, and undo or
 * flush reach every member. A member's cancel cancels the group.
 */
public class UndoableGroup implements Undoable {
    private final Context mContext;
    private final List<Undoable> mUndoables = new ArrayList<>();
    private final List<UndoPreparedListener> mListeners = new CopyOnWriteArrayList<>();
    /**
     * This counts prepared events, not distinct members, and it is compared with the member count
     * at that moment. For example, with two members, the second prepared event gives 2 == 2 and
     * fires.
     */
    private int mPrepared;
    private boolean mCancelled;

    public UndoableGroup(Context context) {
        mContext = context.getApplicationContext();
    }

    public void addUndoable(Undoable undoable) {
        synchronized (mUndoables) {
            mUndoables.add(undoable);
        }
        // The member is added to the list before its listener is attached, so any prepared event
        // it sends is compared against a size that already includes it.
        undoable.addListener(new MemberListener());
    }

    private void onMemberPrepared() {
        boolean all;
        synchronized (mUndoables) {
            mPrepared++;
            all = !mCancelled && mPrepared == mUndoables.size();
        }
        if (all) {
            for (UndoPreparedListener listener : mListeners) {
                listener.onUndoPrepared();
            }
        }
    }

    private void onMemberCancelled() {
        synchronized (mUndoables) {
            // Only the first cancel notifies; later cancels return here.
            if (mCancelled) {
                return;
            }
            mCancelled = true;
        }
        for (UndoPreparedListener listener : mListeners) {
            listener.onUndoCancelled();
        }
    }

    private List<Undoable> members() {
        synchronized (mUndoables) {
            // A snapshot is taken, so undo and flush call the members without holding the lock.
            return new ArrayList<>(mUndoables);
        }
    }

    @Override
    public void undo() {
        // The group's listeners hear onUndoRun before any member is undone.
        for (UndoPreparedListener listener : mListeners) {
            listener.onUndoRun(mContext);
        }
        for (Undoable undoable : members()) {
            undoable.undo();
        }
    }

    @Override
    public void flush() {
        for (Undoable undoable : members()) {
            undoable.flush();
        }
    }

    @Override
    public void addListener(UndoPreparedListener listener) {
        // Null and duplicate listeners are ignored. The copy-on-write list allows adding or
        // removing listeners while a notification loop is running.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    @Override
    public void removeListener(UndoPreparedListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void clear() {
        // Only listeners are cleared; the members stay in the group.
        mListeners.clear();
    }

    private class MemberListener implements UndoPreparedListener {
        private static final long serialVersionUID = 1L;

        @Override
        public void onUndoPrepared() {
            onMemberPrepared();
        }

        @Override
        public void onUndoCancelled() {
            onMemberCancelled();
        }

        /**
         * Left empty, because the group's own undo notifies its listeners itself.
         */
        @Override
        public void onUndoRun(@NonNull Context context) {
        }
    }
}
