package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import java.util.concurrent.TimeUnit;

import ru.pelraro.util.NetworkUtils;
import ru.pelraro.utils.TimeUtils;

/**
 * A counter kept in a plate rule storage that starts again from zero when its period ends: a span
 * of days (DatePeriod) or an app version (VersionPeriod).
 */
public abstract class Period {

    private static final String KEY_COUNT = "period_count";

    private final PeriodStorage mStorage;

    Period(PeriodStorage storage) {
        mStorage = storage;
    }

    /**
     * The count of the current period; 0 once the period has ended.
     */
    public int get() {
        if (!isCurrent(mStorage)) {
            return 0;
        }
        String count = mStorage.getString(KEY_COUNT);
        try {
            return count == null ? 0 : Integer.parseInt(count);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    void increment() {
        int count = get();
        startIfNeeded(mStorage);
        mStorage.putString(KEY_COUNT, String.valueOf(count + 1));
    }

    /**
     * Lets a period that depends on the app see it before it is read.
     */
    void update(Context context) {
    }

    /**
     * Whether the stored count belongs to the period that is running now.
     */
    abstract boolean isCurrent(PeriodStorage storage);

    /**
     * Marks the storage as holding the count of the running period.
     */
    abstract void startIfNeeded(PeriodStorage storage);

    /**
     * Days are split into periods of the given length, shifted by offset days; a length of 0 never
     * ends.
     */
    public static class DatePeriod extends Period {

        private static final String KEY_PERIOD_INDEX = "period_index";

        private final int mOffsetDays;
        private final int mDays;
        private final TimeUtils.TimeProvider mTime;

        public DatePeriod(PeriodStorage storage, int days) {
            this(storage, 0, days);
        }

        public DatePeriod(PeriodStorage storage, int offsetDays, int days) {
            this(storage, offsetDays, days, new TimeUtils.TimeProvider());
        }

        public DatePeriod(PeriodStorage storage, int offsetDays, int days, TimeUtils.TimeProvider time) {
            super(storage);
            mOffsetDays = offsetDays;
            mDays = days;
            mTime = time;
        }

        private long currentIndex() {
            if (mDays <= 0) {
                return 0;
            }
            long day = TimeUnit.MILLISECONDS.toDays(mTime.currentTimeMillis()) - mOffsetDays;
            return Math.floorDiv(day, mDays);
        }

        @Override
        boolean isCurrent(PeriodStorage storage) {
            return String.valueOf(currentIndex()).equals(storage.getString(KEY_PERIOD_INDEX));
        }

        @Override
        void startIfNeeded(PeriodStorage storage) {
            storage.putString(KEY_PERIOD_INDEX, String.valueOf(currentIndex()));
        }
    }

    /**
     * The period of the installed app version: an update starts it again.
     */
    public static class VersionPeriod extends Period {

        private static final String KEY_VERSION = "period_version";

        private int mVersionCode;

        public VersionPeriod(PeriodStorage storage) {
            super(storage);
        }

        @Override
        void update(Context context) {
            mVersionCode = NetworkUtils.getAppVersionCode(context);
        }

        @Override
        boolean isCurrent(PeriodStorage storage) {
            return String.valueOf(mVersionCode).equals(storage.getString(KEY_VERSION));
        }

        @Override
        void startIfNeeded(PeriodStorage storage) {
            storage.putString(KEY_VERSION, String.valueOf(mVersionCode));
        }
    }
}
