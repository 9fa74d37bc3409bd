package ru.pelraro.mailbox.arbiter;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.DefaultCommandExecutor;
import ru.pelraro.utils.Locator;

/**
 * The app's request arbiter: the executors every command runs on. stop() holds back queued
 * commands and waits for the running ones, resume() lets the queue go on. A set-up step
 * registers the one instance in the Locator.
 */
public class ArbiterProvider extends DefaultCommandExecutor {

    // parts that live as long as the executors, e.g. the IMAP session cache
    private final Map<Class<?>, Object> mComponents = new ConcurrentHashMap<>();

    public static ArbiterProvider getArbiter(Context context) {
        return Locator.from(context).locate(ArbiterProvider.class);
    }

    /**
     * @return true when every running command ended within the timeout
     */
    public boolean stop(long timeout, TimeUnit unit) {
        pause();
        try {
            return awaitIdle(timeout, unit);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * @return the part kept under the class, or null when none is kept
     */
    public <T> T get(Class<T> clazz) {
        return clazz.cast(mComponents.get(clazz));
    }

    public <T> T putIfAbsent(Class<T> clazz, T component) {
        Object previous = mComponents.putIfAbsent(clazz, component);
        return previous != null ? clazz.cast(previous) : component;
    }
}
