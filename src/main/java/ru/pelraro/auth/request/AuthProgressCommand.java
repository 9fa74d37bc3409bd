/*
 * Runs a group of commands while reporting timed progress steps to listeners. While it waits on a
 * command's future, it notifies the current step and waits that step's timeout in seconds. On each
 * timeout it moves to the next step and waits again, so listeners see the steps in order. A
 * success stores the result. A cancellation or failure stores a CANCELLED or ERROR status and
 * clears the group's commands.
 */
package ru.pelraro.auth.request;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.CancelledException;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.Observable;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class AuthProgressCommand extends CommandGroup implements Observable<ProgressStep> {

    /**
     * A copy-on-write list, so notifying can iterate while listeners are added or removed from
     * other threads.
     */
    private final CopyOnWriteArrayList<ProgressListener<ProgressStep>> mProgressObservers = new CopyOnWriteArrayList<>();
    /**
     * Starts at CONNECTING and is never reset, so the next future in the group starts waiting at
     * the step already reached.
     */
    private ProgressStep mCurrentStep = ProgressStep.CONNECTING;

    @SuppressWarnings("unused")
    public AuthProgressCommand() {
    }

    @SuppressWarnings("unused")
    public AuthProgressCommand(Command<?, ?>... commands) {
        this();
        for (Command<?, ?> command : commands) {
            addCommand(command);
        }
    }

    @Override
    public void addObserver(ProgressListener<ProgressStep> listener) {
        mProgressObservers.add(listener);
    }

    public void addObservers(Collection<ProgressListener<ProgressStep>> observers) {
        for (ProgressListener<ProgressStep> observer : observers) {
            addObserver(observer);
        }
    }

    @Override
    public void removeObserver(ProgressListener<ProgressStep> listener) {
        mProgressObservers.remove(listener);
    }


    @Override
    public List<ProgressListener<ProgressStep>> getObservers() {
        return mProgressObservers;
    }

    @Override
    public void notifyObservers(ProgressStep value) {
        for (ProgressListener<ProgressStep> listener : mProgressObservers) {
            if (listener != null) {
                listener.updateProgress(value);
            }
        }
    }

    @Nullable
    @Override
    protected <T> T getResultFromFuture(Future<T> future) {
        T result = null;
        try {
            result = getResultFromAuthorizeRequest(future, mCurrentStep);
            setResult(result);
        } catch (CancelledException | CancellationException e) {
            setErrorResult(new CommandStatus.CANCELLED<>(), e);
        } catch (InterruptedException | ExecutionException e) {
            setErrorResult(new CommandStatus.ERROR<>(e), e);
        }
        return result;
    }

    // Waits for each step's timeout, advancing to the next step until the result arrives.
    @Nullable
    private <T> T getResultFromAuthorizeRequest(Future<T> future, @Nullable ProgressStep step) throws ExecutionException, InterruptedException {
        T result;
        try {
            if (step == null) {
                result = super.getResultFromFuture(future);
            } else {
                notifyObservers(step);
                result = future.get(step.getTimeout(), TimeUnit.SECONDS);
            }
        } catch (TimeoutException e) {
            // Example: if CONNECTING times out, listeners get its next step and the wait restarts
            // with that step's timeout. When the chain yields null, waiting is passed to the
            // group's own implementation.
            mCurrentStep = step.getNextStep();
            result = getResultFromAuthorizeRequest(future, mCurrentStep);
        }
        return result;
    }

    private void setErrorResult(CommandStatus<?> errorResult, Exception e) {
        e.printStackTrace();
        setResult(errorResult);
        removeAllCommands();
    }

}
