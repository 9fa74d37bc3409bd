/*
 * Adapts a Firebase Performance Trace to AbstractTraceWrapper: each internal start, stop and
 * counter hook forwards straight to the wrapped trace. Equality, hashing and toString also defer
 * to the trace, so two wrappers around the same trace are equal.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import com.google.firebase.perf.metrics.Trace;

public class FirebaseTraceWrapper extends AbstractTraceWrapper {

	private final Trace mSrc;

	public FirebaseTraceWrapper(Trace src) {
		mSrc = src;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Uses instanceof rather than an exact class check, so subclasses of this wrapper can
		// compare equal.
		if (!(o instanceof FirebaseTraceWrapper)) {
			return false;
		}

		FirebaseTraceWrapper that = (FirebaseTraceWrapper) o;

		return mSrc.equals(that.mSrc);

	}

	@Override
	public int hashCode() {
		return mSrc.hashCode();
	}

	@Override
	public String toString() {
		return "FirebaseTraceWrapper{" +
				"mSrc=" + mSrc +
				'}';
	}

	@Override
	protected void startInternal() {
		mSrc.start();
	}

	@Override
	protected void stopInternal() {
		mSrc.stop();
	}

	@Override
	protected void incrementCounterInternal(@NonNull String counterName, long incrementBy) {
		mSrc.incrementCounter(counterName, incrementBy);
	}

	@Override
	protected void incrementCounterInternal(@NonNull String counterName) {
		mSrc.incrementCounter(counterName);
	}

}
