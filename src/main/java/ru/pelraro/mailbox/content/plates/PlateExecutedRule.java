package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.fragments.adapter.MailPlateMarker;
import ru.pelraro.presentation.EventsAcceptor;

/**
 * Hides the plate for good once its marker is set (the plate was closed or acted upon).
 */
public class PlateExecutedRule implements ShowRule {

    private final String mPlateId;

    public PlateExecutedRule(String plateId) {
        mPlateId = plateId;
    }

    @Override
    public boolean canBeShown(Context context) {
        return !new MailPlateMarker(context, mPlateId).isMarked();
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
    }
}
