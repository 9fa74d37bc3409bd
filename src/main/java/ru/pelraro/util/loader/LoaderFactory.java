package ru.pelraro.util.loader;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

/**
 * The work a {@link FactoryLoader} runs off the main thread.
 */
public interface LoaderFactory {

    /**
     * @param name what the result is named after, e.g. the subject of a mail
     * @return the message to show the user about the result
     */
    @Nullable
    @WorkerThread
    String load(Context context, String name);
}
