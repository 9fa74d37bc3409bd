package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.mailbox.content.ShowDaysSequence;
import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.util.NetworkUtils;

/**
 * Shows the plate only on the days of its sequence, counted from the app install day.
 */
public class ShowDaysSequenceRule implements ShowRule {

    private final ShowDaysSequence mShowDaysSequence;

    public ShowDaysSequenceRule(ShowDaysSequence showDaysSequence) {
        mShowDaysSequence = showDaysSequence;
    }

    public ShowDaysSequence getShowDaysSequence() {
        return mShowDaysSequence;
    }

    @Override
    public boolean canBeShown(Context context) {
        return mShowDaysSequence.isDayWithinSequence(NetworkUtils.getDayOfSequence(context));
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
    }
}
