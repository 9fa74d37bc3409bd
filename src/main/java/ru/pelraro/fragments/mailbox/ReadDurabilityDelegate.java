package ru.pelraro.fragments.mailbox;

import android.os.SystemClock;

/**
 * Measures how long a message stays open for reading: a session runs from start (or from the moment
 * the content becomes visible) until stop.
 */
class ReadDurabilityDelegate {

    private long mStartedAt;
    private boolean mReading;
    private long mReadingTime;

    void startReading() {
        mStartedAt = SystemClock.elapsedRealtime();
        mReading = true;
    }

    /**
     * The content is on screen: starts a session unless one is running.
     */
    void onVisible() {
        if (!mReading) {
            startReading();
        }
    }

    /**
     * Ends the running session; false when none was running (the reading time is then unchanged).
     */
    boolean stopReading() {
        if (!mReading) {
            return false;
        }
        mReading = false;
        mReadingTime = SystemClock.elapsedRealtime() - mStartedAt;
        return true;
    }

    /**
     * Length of the last stopped session in milliseconds.
     */
    long getReadingTime() {
        return mReadingTime;
    }
}
