package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.Callable;

/**
 * A unit of work with params P and result R. execute() hands onExecute to the executor the command
 * selects; the result is kept (getResult) and delivered through the returned future. cancel()
 * marks the command, calls onCancelled and cancels the future.
 */
public abstract class Command<P, R> {
    private final P mParams;
    private volatile R mResult;
    private volatile boolean mCancelled;
    private volatile CommandFuture<R> mFuture;

    public Command(P params) {
        mParams = params;
    }

    /**
     * Returns the result; declared as Object because many commands declare their onExecute so,
     * the result being of type R all the same.
     */
    @Nullable
    protected abstract Object onExecute(CommandExecutors executors);

    @NonNull
    protected abstract CommandExecutor selectCodeExecutor(CommandExecutors executors);

    public CommandFuture<R> execute(CommandExecutors executors) {
        return execute(executors, Priority.MEDIUM);
    }

    public CommandFuture<R> execute(final CommandExecutors executors, Priority priority) {
        CommandExecutor executor = selectCodeExecutor(executors);
        CommandFuture<R> future = executor.execute(getReusePolicy(), priority, new Callable<R>() {
            @Override
            public R call() {
                return run(executors);
            }
        });
        mFuture = future;
        // A future cancelled by its holder cancels the command too.
        future.observe(ThreadSchedulers.defaultScheduler(), new CommandFuture.CommandObserver<R>() {
            @Override
            public void onDone(R result) {
                // A reused future ran an equal command: its result becomes this one's.
                if (mResult == null) {
                    mResult = result;
                }
            }

            @Override
            public void onCancelled() {
                cancel();
            }

            @Override
            public void onError(Exception e) {
            }
        });
        if (mCancelled) {
            future.cancel(true);
        }
        return future;
    }

    private R run(CommandExecutors executors) {
        if (isCancelled()) {
            throw new java.util.concurrent.CancellationException("Command " + this + " was cancelled");
        }
        @SuppressWarnings("unchecked")
        R result = (R) onExecute(executors);
        setResult(result);
        return getResult();
    }

    /**
     * How equal commands are joined by the executor; by default never.
     */
    @NonNull
    protected CommandDescriptor getReusePolicy() {
        return new CommandDescriptor.DefaultCommandDescriptor();
    }

    public P getParams() {
        return mParams;
    }

    public R getResult() {
        return mResult;
    }

    protected void setResult(R result) {
        mResult = result;
    }

    public boolean isCancelled() {
        return mCancelled;
    }

    public void cancel() {
        synchronized (this) {
            if (mCancelled) {
                return;
            }
            mCancelled = true;
        }
        onCancelled();
        CommandFuture<R> future = mFuture;
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * Called once, on the thread that cancels.
     */
    protected void onCancelled() {
    }
}
