package ru.pelraro.mailbox.arbiter;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads after their pool ("NAME-1", "NAME-2", ...), so they show in dumps.
 */
public class NamedThreadFactory implements ThreadFactory {
    private final String mName;
    private final AtomicInteger mCounter = new AtomicInteger();

    public NamedThreadFactory(String name) {
        mName = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, mName + "-" + mCounter.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
