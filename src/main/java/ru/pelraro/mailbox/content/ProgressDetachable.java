/*
 * Relays progress reports from any thread to onProgressUpdate on the main looper, but only while a
 * target is attached. updateProgress removes any still-queued update before posting the new one,
 * so only the latest pending value gets delivered. onAttach and onDetach swap the target, and
 * updates handled while detached are dropped rather than kept.
 */
package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.Serializable;

import ru.pelraro.mailbox.cmd.ProgressListener;

public abstract class ProgressDetachable<V, T> extends Handler implements Serializable, ProgressListener<T>, Detachable<V> {
    private static final int PROGRESS = 1;
    private static final long serialVersionUID = -6980638825227485495L;

    @SuppressWarnings("NonSerializableFieldInSerializableClass")
    private transient V mProgressTarget;

    public ProgressDetachable(V callback) {
        super(Looper.getMainLooper());
        mProgressTarget = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // A message handled while no target is attached is discarded, and a later attach does not
        // replay it.
        if (msg.what == PROGRESS && mProgressTarget != null) {
            @SuppressWarnings("unchecked")
            T progress = (T) msg.obj;
            onProgressUpdate(progress);
        }
    }

    @Override
    public void updateProgress(T progress) {
        if (hasMessages(PROGRESS)) {
            removeMessages(PROGRESS);
        }
        sendMessage(obtainMessage(PROGRESS, progress));
    }

    protected abstract void onProgressUpdate(T progress);

    @Override
    public void onDetach() {
        mProgressTarget = null;
    }

    @Override
    public void onAttach(V target) {
        mProgressTarget = target;
    }

    protected V getProgressTarget() {
        return mProgressTarget;
    }

    @Override
    public boolean isEmpty() {
        return getProgressTarget() == null;
    }
}
