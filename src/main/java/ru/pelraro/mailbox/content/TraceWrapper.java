package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

/**
 * A named performance trace: measured between start and stop, with counters along the way.
 */
public interface TraceWrapper {

    void start();

    void stop();

    void incrementCounter(@NonNull String name, long value);

    void incrementCounter(@NonNull String name);
}
