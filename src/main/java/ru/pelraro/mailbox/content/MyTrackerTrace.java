/*
 * Reports a finished trace to MyTracker as one event. The event carries a single "time" parameter:
 * the analytics label of the range that the measured duration falls into. Only stopInternal does
 * work. It takes getEnd minus getStart, clamps it at zero and sends it. The start and counter
 * hooks are empty.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import com.my.tracker.MyTracker;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MyTracker", logLevel = Level.D)
public class MyTrackerTrace extends AbstractTraceWrapper {

    private static final Log LOG = Log.getLog(MyTracker.class);

    private static final String PARAM_KEY = "time";

    private final String mEventName;
    private final RangeSequenceCalculator mCalculator;

    public MyTrackerTrace(String eventName, RangeSequenceCalculator approximateDoubles) {
        // Every event name gets the "_v2" suffix.
        mEventName = eventName + "_v2";
        mCalculator = approximateDoubles;
    }

    private void trackIfExist(long time) {
        // A zero duration, including a negative one clamped to zero, sends no event.
        if (time > 0) {
            final String param = makeParam(time);
            final Map<String, String> params = new HashMap<>();
            params.put(PARAM_KEY, param);
            MyTracker.trackEvent(mEventName, params);

            LOG.d("Mytracker event = " + mEventName + " time = " + param + " seconds");
        }
    }

    @NonNull
    private String makeParam(long time) {
        final List<RangeSequenceCalculator.Range> sequence = mCalculator.getRangeSequence();
        // The range list must be sorted for binarySearch. A negative result is minus the insertion
        // point minus one, so -3 gives index 2.
        int index = Collections.binarySearch(sequence, (time * 1.0));
        if (index < 0) {
            index = Math.abs(index) - 1;
        }
        // A duration beyond every range is clamped to the last range. An empty sequence gives
        // index -1, and get then throws.
        index = Math.min(sequence.size() - 1, index);
        return sequence.get(index).toAnalyticsString();
    }

    @Override
    protected void startInternal() {
        //nothing
    }

    @Override
    protected void incrementCounterInternal(@NonNull String counter) {
        //nothing
    }

    @Override
    protected void incrementCounterInternal(@NonNull String counter, long factor) {
        //nothing
    }

    @Override
    protected void stopInternal() {
        final long begin = getStart();
        final long end = getEnd();

        final long duration = Math.max(0, end - begin);
        trackIfExist(duration);
    }
}
