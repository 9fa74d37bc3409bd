package ru.pelraro.ui;

/**
 * Activity that starts the tutorial once its view is ready.
 */
public interface TutorialStarter {

    void start();
}
