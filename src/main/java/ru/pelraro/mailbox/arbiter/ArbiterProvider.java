package ru.pelraro.mailbox.arbiter;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.DefaultCommandExecutor;
import ru.pelraro.utils.Locator;

/**
 * The app's request arbiter: the executors every command runs on. stop() holds back queued
 * commands and waits for the running ones, resume() lets the queue go on. A set-up step
 * registers the one instance in the Locator.
 */
public class ArbiterProvider extends DefaultCommandExecutor {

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
}
