package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * An action that may ask to be run again: each {@link #tryAgain()} reruns it after a pause on the
 * main thread, up to {@link #MAX_ATTEMPTS} runs in all, unless its executor cancels it first.
 */
public class AttemptingTask {

    static final int MAX_ATTEMPTS = 10;
    static final long RETRY_DELAY_MS = 3000L;

    private final Action mAction;
    private final Handler mHandler;
    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            runAttempt();
        }
    };
    private int mAttempts;
    private boolean mCancelled;

    AttemptingTask(Action action, Handler handler) {
        mAction = action;
        mHandler = handler;
    }

    void runAttempt() {
        if (!mCancelled) {
            mAttempts++;
            mAction.doAction(this);
        }
    }

    public void tryAgain() {
        if (!mCancelled && mAttempts < MAX_ATTEMPTS) {
            mHandler.postDelayed(mRunnable, RETRY_DELAY_MS);
        }
    }

    public int getAttempts() {
        return mAttempts;
    }

    void cancel() {
        mCancelled = true;
        mHandler.removeCallbacks(mRunnable);
    }

    public interface Action {
        void doAction(AttemptingTask task);
    }

    /**
     * Starts tasks and cancels all of them at once, e.g. when their owner is released.
     */
    public static class Executor {

        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final List<AttemptingTask> mTasks = new ArrayList<>();

        public void runTask(Action action) {
            AttemptingTask task = new AttemptingTask(action, mHandler);
            mTasks.add(task);
            task.runAttempt();
        }

        public void cancelAllTasks() {
            for (AttemptingTask task : mTasks) {
                task.cancel();
            }
            mTasks.clear();
        }
    }
}
