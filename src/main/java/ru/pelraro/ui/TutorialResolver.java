package ru.pelraro.ui;

/**
 * Activity side of the edit mode tutorial: gives the handler that moves the tutorial on.
 */
public interface TutorialResolver {

    TutorialHandler getTutorialHandler();

    /**
     * Steps of the tutorial as the user goes through it.
     */
    interface TutorialHandler {

        void onNextStep();

        void onClose();

        void onFinish();
    }
}
