package ru.pelraro.ui;

/**
 * An activity that makes room when a tutorial comes up over its mail list.
 */
public interface TutorialAwareActivity {

    void onTutorialShown();
}
