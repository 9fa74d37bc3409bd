// Stands in for Firebase Performance Monitoring's Trace: keeps its counters in memory, sends nothing.
package com.google.firebase.perf.metrics;

import java.util.HashMap;
import java.util.Map;

public class Trace {

    private final String mName;
    private final Map<String, Long> mCounters = new HashMap<>();

    public Trace(String name) {
        mName = name;
    }

    public void start() {
    }

    public void stop() {
    }

    public synchronized void incrementCounter(String counterName, long incrementBy) {
        Long value = mCounters.get(counterName);
        mCounters.put(counterName, (value == null ? 0 : value) + incrementBy);
    }

    public void incrementCounter(String counterName) {
        incrementCounter(counterName, 1);
    }

    @Override
    public String toString() {
        return "Trace{" + mName + ", " + mCounters + "}";
    }
}
