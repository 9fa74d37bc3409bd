package ru.pelraro.ui;

import ru.pelraro.fragments.tutorial.state.TutorialStateChecker;

/**
 * The screen's side of the tutorials over its mail list: it tells when the list is covered (the
 * state check) and makes room when a tutorial comes up.
 */
public interface TutorialDelegate extends TutorialStateChecker {

    void onTutorialShown();
}
