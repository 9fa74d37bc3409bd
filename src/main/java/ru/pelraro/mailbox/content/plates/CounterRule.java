package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.utils.TimeUtils;

/**
 * Counts one kind of plate event within a period and lets the plate show while the count is within
 * [min, max]. An event is counted once per process: the in-memory storage remembers when it was.
 */
public class CounterRule implements ShowRule {

    private static final String KEY_COUNTED_AT = "counted_at";

    private final int mMin;
    private final int mMax;
    private final EventsAcceptor.Event mEvent;
    private final Period mPeriod;
    private final TimeUtils.TimeProvider mTime;
    private final PeriodStorage mInMemoryStorage;

    public CounterRule(int min, int max, EventsAcceptor.Event event, Period period, PeriodStorage inMemoryStorage) {
        this(min, max, event, period, new TimeUtils.TimeProvider(), inMemoryStorage);
    }

    public CounterRule(int min, int max, EventsAcceptor.Event event, Period period, TimeUtils.TimeProvider time,
                       PeriodStorage inMemoryStorage) {
        mMin = min;
        mMax = max;
        mEvent = event;
        mPeriod = period;
        mTime = time;
        mInMemoryStorage = inMemoryStorage;
    }

    public EventsAcceptor.Event getEvent() {
        return mEvent;
    }

    public Period getPeriod() {
        return mPeriod;
    }

    @Override
    public boolean canBeShown(Context context) {
        mPeriod.update(context);
        int count = mPeriod.get();
        return count >= mMin && count <= mMax;
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
        if (event != mEvent || mInMemoryStorage.getString(KEY_COUNTED_AT) != null) {
            return;
        }
        mInMemoryStorage.putString(KEY_COUNTED_AT, String.valueOf(mTime.currentTimeMillis()));
        mPeriod.increment();
    }
}
