package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.presentation.EventsAcceptor;

/**
 * One condition of a plate: it sees the plate's events and tells whether the plate may be shown.
 */
public interface ShowRule extends EventsAcceptor {

    boolean canBeShown(Context context);
}
