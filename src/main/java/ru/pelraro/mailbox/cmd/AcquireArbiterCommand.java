/*
 * Calls stop with a stored timeout and unit on an ArbiterProvider and returns its Boolean answer.
 * selectCodeExecutor sends the work to the executor named "SYNC", and refuses to run when the
 * provider is the same object as the executors it would run on.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;

public class AcquireArbiterCommand extends Command<ArbiterProvider, Boolean> {
	private final long timeout;
	private final TimeUnit unit;

	@Nullable
	@Override
	protected Boolean onExecute(CommandExecutors executors) {
		return tryAcquire(executors);
	}

	public AcquireArbiterCommand(ArbiterProvider provider, long timeout, TimeUnit unit) {
		super(provider);
		this.timeout = timeout;
		this.unit = unit;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
		// This is an identity check between the provider and the executors passed in; when they
		// match, the command throws instead of picking an executor.
		if (getParams() == executors) {
			throw new IllegalStateException("Unable to execute stop command of arbiter on the same arbiter");
		}
		return executors.getSingleCommandExecutor("SYNC");
	}

	@Nullable
	protected Boolean tryAcquire(CommandExecutors executors) {
		ArbiterProvider params = getParams();
		// Returns whatever stop reports for the given timeout and unit; the annotation allows a
		// null result.
		return params.stop(timeout, unit);
	}
}
