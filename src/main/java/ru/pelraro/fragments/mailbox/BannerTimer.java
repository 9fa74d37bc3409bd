/*
 * Holds a banner's start time and an elapsed total that only grows through addElapsed. It also
 * holds a limit, 5 unless changed by setLimit, and a threshold fixed at 500.
 */
package ru.pelraro.fragments.mailbox;

public class BannerTimer {
    private long startTime;
    private long elapsed;
    private int limit;
    private int threshold;

    public BannerTimer(long startTime) {
        this.startTime = startTime;
        limit = 5;
        threshold = 500;
    }

    public void addElapsed(long elapsed) {
        this.elapsed += elapsed;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getElapsed() {
        return elapsed;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getThreshold() {
        return threshold;
    }

    @Override
    public String toString() {
        // Divides by 1000, so an elapsed total of 1500 prints as "1.5".
        return elapsed * 1.0 / 1000.0 + "";
    }
}
