/*
 * Splits an interval into consecutive equal-step ranges plus one open-ended tail range, all
 * computed once in the constructor. Range formats its bounds, taken as milliseconds, into a
 * seconds label for analytics. With the defaults (0 to 24000 ms, 97 ranges) this gives 96 ranges
 * 250 ms wide and a tail from 24000 to Integer.MAX_VALUE.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RangeSequenceCalculator {

    public final static long DEF_COUNT_OF_RANGES = 97;
    public final static int MAX_RANGE_IN_SECONDS = 24;
    public final static long MAX_RANGE = TimeUnit.SECONDS.toMillis(MAX_RANGE_IN_SECONDS);
    private final double mStart;
    private final double mEnd;
    private final long mCountOfRanges;
    private final List<Range> mRanges;

    public RangeSequenceCalculator() {
        this(TimeUnit.SECONDS.toMillis(0), MAX_RANGE, DEF_COUNT_OF_RANGES);
    }

    public RangeSequenceCalculator(double start, double end, long countOfRanges) {
        if (start > end) {
            throw new IllegalArgumentException("mStart > mEnd");
        }
        this.mStart = start;
        this.mEnd = end;
        // One is subtracted because the tail range is added after the loop; with a count of 1 the
        // loop does not run and only the tail exists.
        this.mCountOfRanges = countOfRanges - 1;
        this.mRanges = calcRangesImmediately();
    }

    private List<Range> getRangeSequenceInternal() {
        // The step is derived from mEnd alone, and mStart only raises each lower bound through
        // Math.max; default: 24000 / 96 = 250.
        final double step = (mEnd) / mCountOfRanges;

        List<Range> ranges = new ArrayList<>();

        for (int i = 0; i < mCountOfRanges; i++) {
            // Example with the defaults: i = 3 gives x1 = 750 and x2 = 1000.
            final double x1 = Math.max(mStart, i * step);
            final double x2 = Math.min(mEnd, (i + 1) * step);
            final Range range = new Range(x1, x2);
            ranges.add(range);
        }

        // The tail catches every value at or beyond mEnd.
        ranges.add(new Range(mEnd, Integer.MAX_VALUE));
        return ranges;
    }

    public List<Range> getRangeSequence() {
        return mRanges;
    }

    private List<Range> calcRangesImmediately() {
        return new ArrayList<>(getRangeSequenceInternal());
    }

    public final static class Range implements Comparable<Double> {

        public final double x1;
        public final double x2;

        public Range(double x1, double x2) {
            this.x1 = x1;
            this.x2 = x2;
        }

        public double width() {
            return x2 - x1;
        }

        @Override
        public String toString() {
            return "Range{" +
                    "width =" + width() +
                    ", mX1=" + x1 +
                    ", mX2=" + x2 +
                    '}';
        }

        public String toAnalyticsString() {
            final String value;
            // With the defaults, only the tail starts at MAX_RANGE and is labelled ">24.00"; other
            // ranges convert to seconds, e.g. 750 to 1000 becomes "0.75-1.00".
            if (x1 == MAX_RANGE) {
                value = ">" + String.format(Locale.ENGLISH, "%1$.2f", (double) MAX_RANGE_IN_SECONDS);
            } else {
                value = String.format(Locale.ENGLISH, "%1$.2f", x1 / (1.0 * TimeUnit.SECONDS.toMillis(1))) + "-" + String.format(Locale.ENGLISH, "%1$.2f", x2 / (1.0 * TimeUnit.SECONDS.toMillis(1)));
            }
            return value;
        }

        @Override
        public int compareTo(@NonNull Double observedValue) {
            // Only the lower bound is compared: 0 when x1 equals the observed value, -1 when x1 is
            // lower, otherwise 1.
            if (x1 == observedValue) {
                return 0;
            }

            return (x1 < observedValue) ? -1 : 1;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            Range range = (Range) o;

            // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, unlike
            // ==.
            if (Double.compare(range.x1, x1) != 0) {
                return false;
            }
            return Double.compare(range.x2, x2) == 0;

        }

        @Override
        public int hashCode() {
            long temp;
            temp = Double.doubleToLongBits(x1);
            int result = (int) (temp ^ (temp >>> 32));
            temp = Double.doubleToLongBits(x2);
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            return result;
        }
    }
}
