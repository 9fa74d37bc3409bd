package ru.pelraro.fragments.tutorial;

import android.os.Bundle;

/**
 * Логика поведения туториала.
 * Определяет, когда показать туториал, когда скрыть.
 */
public interface TutorialPresenter {

    /**
     * Показывает туториал или скрывает его
     */
    void show();

    /**
     * Called when the user acts on the tutorial; opens the list or slide view for the current edit
     * mode type, and does nothing for any other type.
     */
    void onTutorialAction();

    /**
     * Only the host decides whether the quick actions tutorial is turned back on; the bundle is
     * not read.
     */
    void restore(Bundle savedInstance);

    /**
     * Сбросить состояние
     */
    void reset();

    /**
     * Passive view driven by the presenter; it keeps no tutorial logic of its own.
     */
    interface TutorialView {

        void setVisible(boolean visible);

        boolean isShowing();

        void showEditMode(TutorialManager.EditModeTutorialType editMode);

        void hideEditMode(TutorialManager.EditModeTutorialType editMode);

        void showList();

        void showSlide();

        void showSlideList();

        void hideSlideList();

        void hideAll();

        void showDesign(TutorialDesignType tutorialDesignType);
    }
}
