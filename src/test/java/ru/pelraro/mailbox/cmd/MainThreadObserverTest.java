/*
 * Checks that an observer registered on the main-thread scheduler gets a command's result on the
 * main looper thread, even when the command finished first. The command squares 7 on the
 * computation executor, so 49 is expected.
 */
package ru.pelraro.mailbox.cmd;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MainThreadObserverTest {

    @Test
    public void resultReachesObserverOnMainThread() throws Exception {
        Command<Integer, Integer> square = new Command<Integer, Integer>(7) {
            @Override
            protected Integer onExecute(CommandExecutors executors) {
                return getParams() * getParams();
            }

            @Override
            protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
                return executors.getSingleCommandExecutor("COMPUTATION");
            }
        };
        final AtomicReference<Integer> result = new AtomicReference<>();
        final AtomicReference<Thread> thread = new AtomicReference<>();
        CommandFuture<Integer> future = square.execute(new DefaultCommandExecutor());
        // Waits for the command itself, so the observer is added after the result already exists.
        future.get(5, TimeUnit.SECONDS);
        future.observe(ThreadSchedulers.mainThread(), new CommandFuture.CommandObserver<Integer>() {
            @Override
            public void onDone(Integer value) {
                result.set(value);
                thread.set(Thread.currentThread());
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onError(Exception e) {
            }
        });
        // Right after observe the value is not yet set, so delivery is not made inside observe
        // itself.
        assertNull(result.get());
        // The worker thread may still be handing the result on when get() returns: run the main
        // looper until the posted delivery arrives.
        long deadline = System.currentTimeMillis() + 5000;
        // sleep() returns true only so it can pause 10 ms inside the loop condition; it runs only
        // while no result has come and the 5 s deadline has not passed.
        do {
            shadowOf(Looper.getMainLooper()).idle();
        } while (result.get() == null && System.currentTimeMillis() < deadline && sleep());
        assertEquals(Integer.valueOf(49), result.get());
        // In Robolectric the main looper's thread is the test thread, so this checks that delivery
        // went through that looper.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }

    private static boolean sleep() throws InterruptedException {
        Thread.sleep(10);
        return true;
    }
}
