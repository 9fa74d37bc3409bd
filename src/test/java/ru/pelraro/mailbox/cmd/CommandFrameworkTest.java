/*
 * Runs commands and command groups on a real DefaultCommandExecutor. It checks which executor
 * thread runs each one, how a group chains results, and how cancellation, errors and pausing reach
 * the future and its observers. JUnit makes a new test instance per test, so each test gets its
 * own executor and the pause in one test does not carry over.
 */
package ru.pelraro.mailbox.cmd;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CommandFrameworkTest {

    private final DefaultCommandExecutor executors = new DefaultCommandExecutor();

    /**
     * Runs on the named single executor and reports the thread name it ran on.
     */
    private static class NamedCommand extends Command<String, String> {
        /**
         * The parameter is the executor name; the result is the name of the thread that ran the
         * command, which the tests expect to start with that name and a hyphen.
         */
        NamedCommand(String pool) {
            super(pool);
        }

        @Override
        protected String onExecute(CommandExecutors executors) {
            return Thread.currentThread().getName();
        }

        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
            return executors.getSingleCommandExecutor(getParams());
        }
    }

    private static class AddCommand extends Command<Integer, Integer> {
        AddCommand(int value) {
            super(value);
        }

        @Override
        protected Integer onExecute(CommandExecutors executors) {
            // Returns its parameter plus one, so a chain started at 0 yields 1, 2, 3.
            return getParams() + 1;
        }

        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
            return executors.getSingleCommandExecutor("COMPUTATION");
        }
    }

    /**
     * Feeds each result into a next command until 3 is reached; the group result is the last one.
     */
    private static class ChainGroup extends CommandGroup {
        /**
         * Synchronized because results may be added on executor threads and are read on the test
         * thread.
         */
        final List<Object> seen = Collections.synchronizedList(new ArrayList<>());

        ChainGroup() {
            addCommand(new AddCommand(0));
        }

        /**
         * Runs the command through the parent, records the result and queues the next step while
         * the result is below 3. Trace: AddCommand(0) gives 1, AddCommand(1) gives 2,
         * AddCommand(2) gives 3 and nothing more is queued, so seen ends as [1, 2, 3].
         */
        @Override
        protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
            T result = super.onExecuteCommand(command, executors);
            seen.add(result);
            if ((Integer) result < 3) {
                addCommand(new AddCommand((Integer) result));
            }
            // Once 3 is reached, the group must have no further command queued.
            assertFalse(hasMoreCommands() && (Integer) result >= 3);
            return result;
        }

        @Override
        protected void onExecutionComplete() {
            // The group's result is the last recorded value, 3 in the trace above.
            setResult(seen.get(seen.size() - 1));
        }
    }

    @Test
    public void groupRunsCommandsInOrderAndHandsOnResults() throws Exception {
        ChainGroup group = new ChainGroup();
        assertEquals(3, group.execute(executors).get(5, TimeUnit.SECONDS));
        assertEquals(java.util.Arrays.<Object>asList(1, 2, 3), group.seen);
        assertEquals(3, group.getResult());
    }

    @Test
    public void commandRunsOnTheExecutorItSelects() throws Exception {
        NamedCommand database = new NamedCommand("DATABASE");
        NamedCommand network = new NamedCommand("NETWORK");
        // Each command lands on a thread of the executor it names.
        assertTrue(database.execute(executors).get(5, TimeUnit.SECONDS).startsWith("DATABASE-"));
        assertTrue(network.execute(executors).get(5, TimeUnit.SECONDS).startsWith("NETWORK-"));
        // Running the network command again must give back the stored result, so the named
        // executor is expected to reuse the same thread.
        assertEquals(network.getResult(), network.execute(executors).get(5, TimeUnit.SECONDS));
    }

    @Test
    public void cancelStopsRunningCommandAndTellsObserver() throws Exception {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        final CountDownLatch observed = new CountDownLatch(1);
        Command<Void, String> blocking = new Command<Void, String>(null) {
            @Override
            protected String onExecute(CommandExecutors executors) {
                started.countDown();
                try {
                    // Sleeps long enough to still be running when cancelled; an interrupt ends it
                    // early with a different value, which no observer should receive.
                    Thread.sleep(10000);
                    return "finished";
                } catch (InterruptedException e) {
                    return "interrupted";
                }
            }

            @Override
            protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
                return executors.getSingleCommandExecutor("NETWORK");
            }

            @Override
            protected void onCancelled() {
                cancelled.countDown();
            }
        };
        CommandGroup group = new CommandGroup();
        group.addCommand(blocking);
        group.addCommand(new NamedCommand("DATABASE"));
        CommandFuture<Object> future = group.execute(executors);
        // Any completion or failure fails the test; only onCancelled counts down.
        future.observe(ThreadSchedulers.defaultScheduler(), new CommandFuture.CommandObserver<Object>() {
            @Override
            public void onDone(Object result) {
                fail("cancelled group completed");
            }

            @Override
            public void onCancelled() {
                observed.countDown();
            }

            @Override
            public void onError(Exception e) {
                fail("cancelled group failed");
            }
        });
        // Cancels only after the command has started, so the cancellation hits a running command
        // rather than a queued one.
        assertTrue(started.await(5, TimeUnit.SECONDS));
        future.cancel();
        assertTrue(cancelled.await(5, TimeUnit.SECONDS));
        assertTrue(observed.await(5, TimeUnit.SECONDS));
        assertTrue(group.isCancelled());
        assertTrue(blocking.isCancelled());
    }

    @Test
    public void exceptionInOnExecuteReachesObserverAsError() throws Exception {
        final IllegalStateException failure = new IllegalStateException("broken");
        // The same exception instance must come out both through the observer and as the cause of
        // get()'s ExecutionException.
        Command<Void, String> failing = new Command<Void, String>(null) {
            @Override
            protected String onExecute(CommandExecutors executors) {
                throw failure;
            }

            @Override
            protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
                return executors.getSingleCommandExecutor("DATABASE");
            }
        };
        final AtomicReference<Exception> error = new AtomicReference<>();
        final CountDownLatch observed = new CountDownLatch(1);
        CommandFuture<String> future = failing.execute(executors);
        future.observe(ThreadSchedulers.defaultScheduler(), new CommandFuture.CommandObserver<String>() {
            @Override
            public void onDone(String result) {
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onError(Exception e) {
                error.set(e);
                observed.countDown();
            }
        });
        assertTrue(observed.await(5, TimeUnit.SECONDS));
        assertSame(failure, error.get());
        try {
            future.get();
            fail();
        } catch (ExecutionException e) {
            assertSame(failure, e.getCause());
        }
    }

    @Test
    public void pausedArbiterHoldsQueuedCommands() throws Exception {
        // Commands queued while paused are held: the future stays undone after 100 ms and
        // awaitIdle still returns true, so held commands do not count as running work.
        executors.pause();
        CommandFuture<String> future = new NamedCommand("SYNC").execute(executors);
        Thread.sleep(100);
        assertFalse(future.isDone());
        assertTrue(executors.awaitIdle(1, TimeUnit.SECONDS));
        // After resume, the held command runs on the SYNC executor.
        executors.resume();
        assertTrue(future.get(5, TimeUnit.SECONDS).startsWith("SYNC-"));
    }
}
