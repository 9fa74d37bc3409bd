/*
 * Runs a fixed set of commands at the same time and waits for all of them, returning a map from
 * each command to its result. Each child is started by executeSingle, its future is stored in a
 * CommandHolder, and a CountDownLatch sized to the number of holders is released once for each
 * child. That happens when the child's observer reports done, cancelled or failed. Failed or
 * cancelled children map to null, or to a CANCELLED status once the group itself is cancelled. An
 * optional listener set through setCallbacks hears of each child result through the given
 * registrar.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SimultaneousCommandGroup", logLevel = Level.W)
public class SimultaneousCommandGroup extends Command<Map<Command<?, ?>, Object>, Map<Command<?, ?>, Object>> {
	private static final Log log = Log.getLog(SimultaneousCommandGroup.class);

	private final CountDownLatch latch;
	/**
	 * Keyed by command identity and equality; each holder starts as NOT_COMPLETED until its child
	 * reports.
	 */
	private final Map<Command<?, ?>, CommandHolder> holders = new ConcurrentHashMap<>();
	private final ReadWriteLock lock = new ReentrantReadWriteLock();

	private CancelCallbackRegistrar executor;
	private SingleCompleteListener listener;

	public SimultaneousCommandGroup(Command<?, ?>... commands) {
		// The group has no parameters of its own; the commands are its whole input.
		super(null);
		for (Command<?, ?> command : commands) {
			holders.put(command, new CommandHolder(new CommandStatus.NOT_COMPLETED()));
		}
		// The latch is sized from the map, not the array, so passing the same command twice gives
		// one holder and a count of 1.
		latch = new CountDownLatch(holders.size());
	}

	@Override
	@Nullable
	protected Map<Command<?, ?>, Object> onExecute(CommandExecutors executors) {
		return executeCommands(executors);
	}

	@Nullable
	protected Map<Command<?, ?>, Object> executeCommands(CommandExecutors executors) {
		Set<Command<?, ?>> commandKeys = new HashSet<>();
		commandKeys.addAll(holders.keySet());
		for (final Command<?, ?> command : commandKeys) {
			executeSingle(command, executors);
		}

		try {
			// Blocks until every child has counted down. An interrupt is only logged, and results
			// are collected anyway, so children still running keep NOT_COMPLETED.
			latch.await();
		} catch (InterruptedException e) {
			log.e(e.getMessage(), e);
		}

		return collectResults();
	}

	protected <P, R> void executeSingle(final Command<P, R> command, CommandExecutors executors) {
		if (isCancelled()) {
			// A child skipped after cancellation still counts down, so the wait does not hang on
			// it; its holder keeps NOT_COMPLETED.
			latch.countDown();
			return;
		}

		CommandFuture<R> future = command.execute(executors);
		// The future is stored before observing, so onCancelled can cancel a child that has
		// already started.
		holders.get(command).setFuture(future);
		// All three outcomes go through completeCommand, so each child counts the latch down
		// exactly once.
		future.observe(ThreadSchedulers.defaultScheduler(), new CommandFuture.CommandObserver<R>() {
			@Override
			public void onDone(R result) {
				completeCommand(command, result);
			}

			@Override
			public void onCancelled() {
				completeCommand(command, null);
			}

			@Override
			public void onError(Exception ex) {
				completeCommand(command, null);
			}
		});
	}

	private Map<Command<?, ?>, Object> collectResults() {
		Map<Command<?, ?>, Object> results = new HashMap<>();
		for (Map.Entry<Command<?, ?>, CommandHolder> entry : holders.entrySet()) {
			results.put(entry.getKey(), entry.getValue().getValue());
		}
		return results;
	}

	private <T> void completeCommand(final Command<?, T> command, T result) {
		// The read lock lets many children complete at once, while setCallbacks, with the write
		// lock, cannot swap executor and listener in the middle of a completion.
		lock.readLock().lock();
		try {
			final CommandHolder holder = holders.get(command);
			// Once the group is cancelled, every later completion records a CANCELLED status
			// instead of the child's result.
			T value = isCancelled() ? (T) new CommandStatus.CANCELLED() : result;
			holder.setValue(value);
			// Counted down before the listener is scheduled, so the waiting thread may return
			// before listeners run.
			latch.countDown();
			if (listener != null) {
				executor.addCancelListener(new Runnable() {
					@Override
					public void run() {
						listener.onSingleComplete(command, (T) holder.getValue());
					}
				});
			}
		} finally {
			lock.readLock().unlock();
		}
	}

	/**
	 * Children that complete before this call are not reported to the listener.
	 */
	public void setCallbacks(CancelCallbackRegistrar executor, SingleCompleteListener listener) {
		lock.writeLock().lock();
		try {
			this.executor = executor;
			this.listener = listener;
		} finally {
			lock.writeLock().unlock();
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Only children already started have a future; the rest are skipped by the null check.
		for (CommandHolder holder : holders.values()) {
			CommandFuture<?> future = holder.getFuture();
			if (future != null) {
				future.cancel();
			}
		}
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
		return executors.getCommandGroupExecutor();
	}

	private static class CommandHolder {
		private Object value;
		private CommandFuture<?> future;

		CommandHolder(Object value) {
			setValue(value);
		}

		void setValue(Object value) {
			this.value = value;
		}

		public void setFuture(CommandFuture<?> future) {
			this.future = future;
		}

		public CommandFuture<?> getFuture() {
			return future;
		}

		public Object getValue() {
			return value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	/**
	 * Returns an empty map before the group has a result, otherwise a read-only view of it.
	 */
	public synchronized Map<Command<?, ?>, Object> getResults() {
		Map<Command<?, ?>, Object> result = super.getResult();
		return result == null ? Collections.<Command<?, ?>, Object>emptyMap() : Collections.unmodifiableMap(result);
	}

	@Override
	public Map<Command<?, ?>, Object> getResult() {
		return getResults();
	}
}
