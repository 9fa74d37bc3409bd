package ru.pelraro.ui;

import ru.pelraro.fragments.tutorial.state.TutorialStateChecker;

/**
 * The screen parts a mail list tutorial works with: the state check and the avatar slide
 * controller.
 */
public interface TutorialComponentsProvider {

    TutorialStateChecker getTutorialStateChecker();

    SlideTutorialController getSlideTutorialController();
}
