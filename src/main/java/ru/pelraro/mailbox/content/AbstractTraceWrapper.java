/*
 * Makes sure a trace's subclass hooks run in a controlled order: startInternal runs at most once,
 * stopInternal runs at most once and only after a start, and counters are forwarded only after a
 * start. The state is two atomic timestamps, where zero means "not yet happened".
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.concurrent.atomic.AtomicLong;

public abstract class AbstractTraceWrapper implements TraceWrapper {

	private final AtomicLong mTraceTimeStart = new AtomicLong();
	private final AtomicLong mTraceTimeEnd = new AtomicLong();

	@Override
	public final void start() {
		// The compare-and-set from zero lets only the first start call record the time and run
		// startInternal, even when several threads call start at once.
		if (mTraceTimeStart.compareAndSet(0, System.currentTimeMillis())) {
			startInternal();
		}
	}

	@Override
	public final void stop() {
		boolean endCompareResult = mTraceTimeEnd.compareAndSet(0, System.currentTimeMillis());
		// The end time is claimed first, whether or not the trace has started. compareAndSet(0, 0)
		// succeeds only while start is still zero, so its negation means "started", and
		// stopInternal runs only on the first stop that finds the trace started.
		if (!mTraceTimeStart.compareAndSet(0, 0) && endCompareResult) {
			stopInternal();
		}
	}

	@Override
	public final void incrementCounter(@NonNull String name, long value) {
		if (isStarted()) {
			incrementCounterInternal(name, value);
		}
	}

	@Override
	public final void incrementCounter(@NonNull String name) {
		if (isStarted()) {
			incrementCounterInternal(name);
		}
	}

	private boolean isStarted() {
		return mTraceTimeStart.get() != 0;
	}

	protected long getStart() {
		return mTraceTimeStart.get();
	}

	protected long getEnd() {
		return mTraceTimeEnd.get();
	}

	protected abstract void startInternal();

	protected abstract void stopInternal();

	protected abstract void incrementCounterInternal(@NonNull String name, long value);

	protected abstract void incrementCounterInternal(@NonNull String name);
}
