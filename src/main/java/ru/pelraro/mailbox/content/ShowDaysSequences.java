/*
 * Returns either a predefined sequence built from day differences and now values, or one shared
 * empty sequence.
 */
package ru.pelraro.mailbox.content;

import java.io.Serializable;
import java.util.Collection;

/**
 * Factory of {@link ShowDaysSequence ShowDaysSequences} objects
 */
public final class ShowDaysSequences {

    /**
     * One shared instance serves every empty request, since it holds no state.
     */
    private static final ShowDaysSequence EMPTY_SEQUENCE = new EmptySequence();

    private ShowDaysSequences() {
    }

    public static ShowDaysSequence newPredefinedDaysSequence(Collection<Integer> daysDiff, int nowDiff, int nowOffset) {
        return new PredefinedDaysSequence(daysDiff, nowDiff, nowOffset);
    }

    public static ShowDaysSequence newEmptySequence() {
        return EMPTY_SEQUENCE;
    }

    private static class EmptySequence implements Serializable, ShowDaysSequence {
        @Override
        public int getIndexWithinSequence(int dayDiff) {
            // -1 means "no index", matching isDayWithinSequence being false for every offset.
            return -1;
        }

        @Override
        public boolean isDayWithinSequence(int offset) {
            return false;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }
}
