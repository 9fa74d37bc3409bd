/*
 * A CommandFuture that is complete from the start with a fixed value. It never cancels, reports
 * done at once, and get returns the value without blocking. Observers are handed the value through
 * the given registrar rather than being called inline.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ImmediateResultFuture<R> extends AbstractCommandFuture<R> {
	private final R value;

	public ImmediateResultFuture(R value) {
		this.value = value;
	}

	@Override
	public CommandFuture<R> observe(CancelCallbackRegistrar registrar, final CommandFuture.CommandObserver<R> observer) {
		// onDone is queued through addCancelListener instead of being called here, so when it runs
		// depends on the registrar; onCancelled and onError are never called.
		registrar.addCancelListener(new Runnable() {
			@Override
			public void run() {
				observer.onDone(value);
			}
		});
		return this;
	}

	@Override
	public R get() throws InterruptedException, ExecutionException {
		// A get that would block honours a pending interrupt, and this one does too; the flag is
		// only read here, not cleared.
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedException("Unable to get result because current thread is interrupted");
		}
		return value;
	}

	@Override
	public R get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		// The timeout is ignored because the value is already available.
		return get();
	}

	@Override
	public void cancel() {
		cancel(true);
	}

	@Override
	public boolean cancel(boolean mayInterrupt) {
		// Cancellation always fails, because the result already exists.
		return false;
	}

	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public boolean isDone() {
		return true;
	}
}
