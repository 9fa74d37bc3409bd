/*
 * Decides which day numbers belong to a display schedule. The schedule is an explicit list of
 * start days, continued from the last start day every step days up to end. Its position numbers
 * count the start days first, then the steps after the last one. For example, with starts {1, 3,
 * 7}, step 7 and end 30, the days are 1, 3, 7, 14, 21 and 28, at positions 0 to 5.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;

import ru.pelraro.mailbox.content.cache.SortedUniqueList;

public class PredefinedDaysSequence implements Serializable, ShowDaysSequence {

    private static final int NO_DAY = -1;
    private final SortedUniqueList<Integer> mStartDays = new SortedUniqueList<>();
    private final int mStep;
    private final int mEnd;

    public PredefinedDaysSequence(Collection<Integer> startDays, int step, int end) {
        // An empty collection becomes the single start day 1, so the sequence always has at least
        // one day; isEmpty relies on this.
        if (startDays.isEmpty()) {
            mStartDays.add(1);
        } else {
            mStartDays.addAll(startDays);
        }
        this.mStep = step;
        this.mEnd = end;

    }

    @Override
    public boolean isDayWithinSequence(int day) {
        return getIndexWithinSequence(day) >= 0;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public int getIndexWithinSequence(int day) {
        // Days outside 0..end are rejected first. binarySearch needs mStartDays in ascending
        // order.
        if (day > mEnd || day < 0) {
            return NO_DAY;
        }
        int index = Collections.binarySearch(mStartDays, day);
        if (index >= 0) {
            return index;
        }
        // Beyond the last start day, the day must sit a whole number of steps after it. With
        // starts {1, 3, 7} and step 7, day 21 gives diff 14 and index 2 + 2 = 4. Day 10 gives diff
        // 3 and returns -1. Day 5 gives a negative diff and returns -1. A step of 0 throws
        // ArithmeticException here whenever diff is positive.
        int lastIndex = mStartDays.size() - 1;
        int diff = day - mStartDays.get(lastIndex);
        if (diff > 0 && diff % mStep == 0) {
            return lastIndex + diff / mStep;
        }
        return NO_DAY;
    }

    @Override
    public String toString() {
        return "ShowDaysSequence{" +
                "mStartDays=" + mStartDays +
                ", mStep=" + mStep +
                ", mEnd=" + mEnd +
                '}';
    }
}
