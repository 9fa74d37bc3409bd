package ru.pelraro.mailbox.content.plates;

import android.content.Context;

import ru.pelraro.fragments.tutorial.TutorialManager;
import ru.pelraro.presentation.EventsAcceptor;

/**
 * No plate while a tutorial is due: the tutorial goes first.
 */
public class TutorialRule implements ShowRule {

    @Override
    public boolean canBeShown(Context context) {
        return !TutorialManager.getInstance(context.getApplicationContext()).shouldShowEditModeTutorial();
    }

    @Override
    public void accept(EventsAcceptor.Event event) {
    }
}
