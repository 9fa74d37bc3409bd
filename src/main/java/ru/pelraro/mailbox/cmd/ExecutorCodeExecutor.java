/*
 * Adapts a plain ExecutorService to the CommandExecutor interface. Each task is wrapped in an
 * ObservableFutureTask, handed to the service, and that wrapper is returned as the command's
 * future. Descriptor and priority go unused, the lifecycle calls do nothing, and isBusy always
 * answers false.
 */
package ru.pelraro.mailbox.cmd;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class ExecutorCodeExecutor implements CommandExecutor {
	private final ExecutorService executor;

	public ExecutorCodeExecutor(ExecutorService executor) {
		this.executor = executor;
	}

	@Override
	public <R> CommandFuture<R> execute(CommandDescriptor descriptor, Priority priority, Callable<R> task) {
		ObservableFutureTask<R> futureTask = new ObservableFutureTask<R>(task);
		// The wrapper is returned right after submission, so the caller may observe it before or
		// after the task has run.
		executor.execute(futureTask);
		return futureTask;
	}

	@Override
	public void start() {
		// ignore
	}

	@Override
	public void awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		// ignore
	}

	@Override
	public void pause() {
		// ignore
	}

	@Override
	public void resume() {
		// ignore
	}

	@Override
	public boolean isBusy() {
		return false;
	}

}
