package ru.pelraro.ui;

import ru.pelraro.fragments.tutorial.state.TutorialStateChecker;

/**
 * A screen that owns the tutorials shown over its content.
 */
public interface TutorialHost {

    TutorialDelegate getTutorialDelegate();

    TutorialStateChecker getTutorialStateChecker();
}
