package ru.pelraro;

import android.content.Context;
import android.support.annotation.Nullable;

import com.facebook.network.connectionclass.ConnectionQuality;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import ru.pelraro.utils.Locator;

/**
 * Runs the task that fits the current connection quality (from the located
 * {@link ConnectionClassManager}): the task of the best quality the connection reaches, else the
 * "otherwise" task, else nothing. UNKNOWN reaches no quality.
 */
public class ConnectionAwareLoader<T> {

    private final Context mContext;
    /**
     * Best quality first.
     */
    private final TreeMap<ConnectionQuality, Callable<T>> mTasks;
    @Nullable
    private final Callable<T> mOtherwise;

    private ConnectionAwareLoader(Context context, TreeMap<ConnectionQuality, Callable<T>> tasks,
                                  @Nullable Callable<T> otherwise) {
        mContext = context;
        mTasks = tasks;
        mOtherwise = otherwise;
    }

    /**
     * Runs the fitting task on the calling thread and returns its result; null when no task fits.
     */
    @Nullable
    public T load() {
        Callable<T> task = selectTask(Locator.from(mContext).locate(ConnectionClassManager.class).getQuality());
        if (task == null) {
            return null;
        }
        try {
            return task.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Nullable
    Callable<T> selectTask(ConnectionQuality current) {
        if (current != ConnectionQuality.UNKNOWN) {
            for (Map.Entry<ConnectionQuality, Callable<T>> entry : mTasks.entrySet()) {
                if (current.compareTo(entry.getKey()) >= 0) {
                    return entry.getValue();
                }
            }
        }
        return mOtherwise;
    }

    public static class ConnectionAwareLoaderBuilder<T> {
        private final Context mContext;
        private final TreeMap<ConnectionQuality, Callable<T>> mTasks = new TreeMap<>(java.util.Collections.<ConnectionQuality>reverseOrder());
        private Callable<T> mOtherwise;

        public ConnectionAwareLoaderBuilder(Context context) {
            mContext = context;
        }

        /**
         * The task for connections of this quality or better.
         */
        public ConnectionAwareLoaderBuilder<T> whenQuality(ConnectionQuality quality, Callable<T> task) {
            mTasks.put(quality, task);
            return this;
        }

        public ConnectionAwareLoaderBuilder<T> otherwise(Callable<T> task) {
            mOtherwise = task;
            return this;
        }

        public ConnectionAwareLoader<T> build() {
            return new ConnectionAwareLoader<>(mContext, new TreeMap<>(mTasks), mOtherwise);
        }
    }
}
