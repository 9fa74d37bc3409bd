package ru.pelraro.mailbox.content;

/**
 * Days (counted from the install day) on which something is shown.
 */
public interface ShowDaysSequence {

    /**
     * Position of the day in the sequence, -1 when the day is not in it.
     */
    int getIndexWithinSequence(int day);

    boolean isDayWithinSequence(int day);

    boolean isEmpty();
}
