package ru.pelraro.mailbox.cmd;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.pelraro.mailbox.arbiter.NamedThreadFactory;

/**
 * The schedulers an observer is given to: the registrar decides on which thread the observer's
 * callback runs.
 */
public final class ThreadSchedulers {

    private static final CancelCallbackRegistrar IMMEDIATE = new CancelCallbackRegistrar() {
        @Override
        public void addCancelListener(Runnable listener) {
            listener.run();
        }
    };

    private static volatile CancelCallbackRegistrar sMainThread;
    private static volatile CancelCallbackRegistrar sBackground;

    private ThreadSchedulers() {
    }

    /**
     * Runs the callback on the thread that completes the future (or at once if it is done).
     */
    public static CancelCallbackRegistrar defaultScheduler() {
        return IMMEDIATE;
    }

    /**
     * Posts the callback to the main looper.
     */
    public static CancelCallbackRegistrar mainThread() {
        if (sMainThread == null) {
            synchronized (ThreadSchedulers.class) {
                if (sMainThread == null) {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    sMainThread = new CancelCallbackRegistrar() {
                        @Override
                        public void addCancelListener(Runnable listener) {
                            handler.post(listener);
                        }
                    };
                }
            }
        }
        return sMainThread;
    }

    /**
     * Runs callbacks one after another on a background thread of their own.
     */
    public static CancelCallbackRegistrar background() {
        if (sBackground == null) {
            synchronized (ThreadSchedulers.class) {
                if (sBackground == null) {
                    final Executor executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Observers"));
                    sBackground = new CancelCallbackRegistrar() {
                        @Override
                        public void addCancelListener(Runnable listener) {
                            executor.execute(listener);
                        }
                    };
                }
            }
        }
        return sBackground;
    }
}
