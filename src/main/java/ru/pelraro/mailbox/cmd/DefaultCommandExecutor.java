/*
 * Runs commands on thread pools held by this object: one unbounded pool for groups, plus
 * single-thread executors created lazily and keyed by name. Each PoolExecutor wraps a
 * ThreadPoolExecutor. Its beforeExecute hook blocks while paused and then counts the task as
 * running; afterExecute lowers the count and wakes waiters, and awaitIdle relies on that count. A
 * submission whose descriptor yields a ReuseKey gets back an unfinished future with an equal key
 * instead of being queued again. The key is dropped once that future ends.
 */
package ru.pelraro.mailbox.cmd;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import ru.pelraro.mailbox.arbiter.NamedThreadFactory;

/**
 * The command executors: a growing pool for command groups (they wait for their commands) and
 * one single-thread executor per name ("DATABASE", "NETWORK", "SYNC", ...), created on first use.
 * Single executors run higher priorities first, equal ones in order. All of them can be paused:
 * queued tasks wait, running ones finish.
 */
public class DefaultCommandExecutor implements CommandExecutors {

    /**
     * A SynchronousQueue stores nothing, and the pool has no core threads and a maximum of
     * Integer.MAX_VALUE. Each group submission is therefore handed straight to an idle or new
     * thread, and groups never wait in a queue behind one another.
     */
    private final PoolExecutor mGroupExecutor = new PoolExecutor("CommandGroup", Integer.MAX_VALUE,
            new SynchronousQueue<Runnable>());
    /**
     * Guarded by this object's monitor, together with mPaused.
     */
    private final Map<String, PoolExecutor> mSingleExecutors = new HashMap<>();
    /**
     * Remembered so that an executor created while paused starts paused too.
     */
    private boolean mPaused;

    @Override
    public CommandExecutor getCommandGroupExecutor() {
        return mGroupExecutor;
    }

    @Override
    public synchronized CommandExecutor getSingleCommandExecutor(String name) {
        PoolExecutor executor = mSingleExecutors.get(name);
        if (executor == null) {
            executor = new PoolExecutor(name, 1, new PriorityBlockingQueue<Runnable>());
            if (mPaused) {
                executor.pause();
            }
            mSingleExecutors.put(name, executor);
        }
        return executor;
    }

    private synchronized PoolExecutor[] allExecutors() {
        // The array is made one slot longer than the map. toArray fills the map's values at the
        // front, and the last slot is set to the group executor, e.g. [a, b, group] for two named
        // executors. Taking this snapshot under the lock lets pause, resume and awaitIdle loop
        // without holding it.
        PoolExecutor[] executors = mSingleExecutors.values().toArray(new PoolExecutor[mSingleExecutors.size() + 1]);
        executors[executors.length - 1] = mGroupExecutor;
        return executors;
    }

    /**
     * Holds back every queued task; running ones go on.
     */
    public void pause() {
        // The flag is set before the snapshot is taken. An executor created before that moment is
        // in the snapshot; one created after it starts paused in getSingleCommandExecutor. Either
        // way, none is missed.
        synchronized (this) {
            mPaused = true;
        }
        for (PoolExecutor executor : allExecutors()) {
            executor.pause();
        }
    }

    public void resume() {
        synchronized (this) {
            mPaused = false;
        }
        for (PoolExecutor executor : allExecutors()) {
            executor.resume();
        }
    }

    /**
     * Waits until no task runs on any executor, at most the given time.
     *
     * @return true when all executors became idle in time
     */
    public boolean awaitIdle(long timeout, TimeUnit unit) throws InterruptedException {
        // One deadline covers all executors, so each later executor gets only the time left.
        // Example: with 100 ms in total, if the first executor idles after 70 ms, the next may
        // wait 30 ms. A remainder of 0 still checks once without waiting.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        for (PoolExecutor executor : allExecutors()) {
            long left = deadline - System.nanoTime();
            // Returns at the first executor still running a task at the deadline. Tasks still
            // queued are not counted; only started ones are.
            if (!executor.awaitIdle(Math.max(left, 0L))) {
                return false;
            }
        }
        return true;
    }

    /**
     * One pool of threads with a pause gate and reuse of equal queued or running commands.
     */
    static class PoolExecutor implements CommandExecutor {
        private final ThreadPoolExecutor mExecutor;
        /**
         * Each submission gets the next number, which breaks ties between equal priorities.
         */
        private final AtomicLong mSequence = new AtomicLong();
        /**
         * Holds the unfinished futures by reuse key. It is guarded by its own monitor, separate
         * from mLock.
         */
        private final Map<ReuseKey, CommandFuture<?>> mReusable = new HashMap<>();
        /**
         * Guards mPaused and mRunning, and is the monitor that enterTask, exitTask and awaitIdle
         * wait on and notify.
         */
        private final Object mLock = new Object();
        private boolean mPaused;
        /**
         * Counts tasks that have passed the pause gate and not yet finished. A worker still
         * waiting at the gate is not counted.
         */
        private int mRunning;

        PoolExecutor(String name, int threads, BlockingQueue<Runnable> queue) {
            // A single executor keeps one core thread, so start() can prestart it. Larger pools
            // keep none, and their idle threads end after 30 seconds.
            int coreThreads = threads == 1 ? 1 : 0;
            mExecutor = new ThreadPoolExecutor(coreThreads, threads, 30L, TimeUnit.SECONDS, queue,
                    new NamedThreadFactory(name)) {
                @Override
                protected void beforeExecute(Thread thread, Runnable task) {
                    enterTask();
                }

                @Override
                protected void afterExecute(Runnable task, Throwable error) {
                    exitTask();
                }
            };
        }

        @Override
        public <R> CommandFuture<R> execute(CommandDescriptor descriptor, Priority priority, Callable<R> task) {
            // A null key, from no descriptor or a DefaultCommandType descriptor, turns reuse off
            // for this call.
            final ReuseKey key = ReuseKey.of(descriptor);
            final ObservableFutureTask<R> future;
            // The lookup and the put happen under one lock, so two equal submissions made at once
            // share one future.
            synchronized (mReusable) {
                if (key != null) {
                    @SuppressWarnings("unchecked")
                    CommandFuture<R> running = (CommandFuture<R>) mReusable.get(key);
                    // The future returned belongs to the earlier submission, so this call's task
                    // and priority are dropped. A finished future may still sit in the map until
                    // its observer removes it, so isDone keeps it from being reused.
                    if (running != null && !running.isDone()) {
                        return running;
                    }
                }
                future = new ObservableFutureTask<>(task);
                if (key != null) {
                    mReusable.put(key, future);
                    // Removal follows completion as delivered on the default scheduler. The entry
                    // can therefore outlive the task briefly, which is why isDone is checked
                    // above.
                    future.observe(ThreadSchedulers.defaultScheduler(), new CommandFuture.CommandObserver<R>() {
                        @Override
                        public void onDone(R result) {
                            forget();
                        }

                        @Override
                        public void onCancelled() {
                            forget();
                        }

                        @Override
                        public void onError(Exception e) {
                            forget();
                        }

                        private void forget() {
                            synchronized (mReusable) {
                                // Removes the entry only while it still maps to this future. A
                                // newer future stored under the same key after this one finished
                                // is left in place.
                                if (mReusable.get(key) == future) {
                                    mReusable.remove(key);
                                }
                            }
                        }
                    });
                }
            }
            // Submitted outside the mReusable lock. Wrapping the future in PrioritizedTask gives
            // the priority queue something to compare.
            mExecutor.execute(new PrioritizedTask(future, priority, mSequence.getAndIncrement()));
            return future;
        }

        private void enterTask() {
            synchronized (mLock) {
                boolean interrupted = false;
                // Loops because wait can wake spuriously or on exitTask's notify while still
                // paused. An interrupt does not let the task through; it is remembered and
                // restored after the loop, so the task still sees it.
                while (mPaused) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
                mRunning++;
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        private void exitTask() {
            synchronized (mLock) {
                mRunning--;
                // Wakes awaitIdle callers. Threads paused in enterTask also wake, but go back to
                // waiting while mPaused is still true.
                mLock.notifyAll();
            }
        }

        boolean awaitIdle(long timeoutNanos) throws InterruptedException {
            long deadline = System.nanoTime() + timeoutNanos;
            synchronized (mLock) {
                // The remaining time is recomputed on each wake-up, so early or spurious wake-ups
                // never stretch the wait past the deadline. A timeout of 0 answers at once.
                while (mRunning > 0) {
                    long left = deadline - System.nanoTime();
                    if (left <= 0) {
                        return false;
                    }
                    TimeUnit.NANOSECONDS.timedWait(mLock, left);
                }
                return true;
            }
        }

        @Override
        public void start() {
            // Starts the core thread without a task. A group pool has no core threads, so nothing
            // starts.
            mExecutor.prestartCoreThread();
        }

        @Override
        public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            // Only waits for the running tasks. The pool is not shut down, and the idle result is
            // discarded.
            awaitIdle(unit.toNanos(timeout));
        }

        @Override
        public void pause() {
            // Affects only tasks that reach enterTask after this; tasks already counted in
            // mRunning run on.
            synchronized (mLock) {
                mPaused = true;
            }
        }

        @Override
        public void resume() {
            synchronized (mLock) {
                mPaused = false;
                mLock.notifyAll();
            }
        }

        @Override
        public boolean isBusy() {
            synchronized (mLock) {
                // Unlike awaitIdle, this also counts tasks still waiting in the queue as busy.
                return mRunning > 0 || !mExecutor.getQueue().isEmpty();
            }
        }
    }

    /**
     * Orders the queue of a single executor: priority first, then submission order.
     */
    private static class PrioritizedTask implements Runnable, Comparable<PrioritizedTask> {
        private final Runnable mTask;
        private final Priority mPriority;
        private final long mSequence;

        PrioritizedTask(Runnable task, Priority priority, long sequence) {
            mTask = task;
            // A null priority becomes MEDIUM, so compareTo never meets null.
            mPriority = priority == null ? Priority.MEDIUM : priority;
            mSequence = sequence;
        }

        @Override
        public void run() {
            mTask.run();
        }

        @Override
        public int compareTo(PrioritizedTask other) {
            // Enum compareTo follows declaration order, and the priority queue takes the smallest
            // first, so the constant declared earlier in Priority runs first. For equal
            // priorities, sequences 4 and 7 compare as -1, so 4 runs before 7.
            int byPriority = mPriority.compareTo(other.mPriority);
            return byPriority != 0 ? byPriority : Long.compare(mSequence, other.mSequence);
        }
    }

    /**
     * Commands of a type other than DefaultCommandType with equal values share one execution.
     */
    private static class ReuseKey {
        private final Class<? extends CommandType> mType;
        private final Object mValue;

        private ReuseKey(Class<? extends CommandType> type, Object value) {
            mType = type;
            mValue = value;
        }

        static ReuseKey of(CommandDescriptor descriptor) {
            // The type is compared by class identity with DefaultCommandType.
            if (descriptor == null || descriptor.getCommandClass() == DefaultCommandType.class) {
                return null;
            }
            return new ReuseKey(descriptor.getCommandClass(), descriptor.getValue());
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ReuseKey)) {
                return false;
            }
            ReuseKey other = (ReuseKey) o;
            // Keys match when the class is the same object and the values are equal, two null
            // values counting as equal. hashCode uses the same two parts, so equal keys hash
            // alike.
            return mType == other.mType && (mValue == null ? other.mValue == null : mValue.equals(other.mValue));
        }

        @Override
        public int hashCode() {
            return 31 * mType.hashCode() + (mValue == null ? 0 : mValue.hashCode());
        }
    }
}
