/*
 * Decides which tutorial overlay the view presents, using the manager's flags, the view's current
 * state, a state checker and the host. show() first handles the edit-mode tutorial. It falls
 * through to the quick-actions design only when that step did nothing and nothing was shown
 * earlier.
 */
package ru.pelraro.fragments.tutorial;

import android.os.Bundle;

import ru.pelraro.fragments.tutorial.state.TutorialStateChecker;

public class TutorialPresenterImpl implements TutorialPresenter {

    private final TutorialManager manager;
    private final TutorialView view;
    /**
     * Once set, this stays true until reset(), so later show() calls skip the design step.
     */
    private boolean tutorialShown = false;
    private TutorialHost host;
    private TutorialStateChecker stateChecker;

    public TutorialPresenterImpl(TutorialView viewContainer, TutorialStateChecker stateChecker, TutorialHost host, TutorialManager aManager) {
        this.view = viewContainer;
        this.stateChecker = stateChecker;
        this.host = host;
        manager = aManager;
    }

    @Override
    public void reset() {
        tutorialShown = false;
        stateChecker = null;
    }

    @Override
    public void show() {
        showIfNeeded();
        if (!tutorialShown) {
            showEditModeIfNeeded();
        }
    }

    @Override
    public void onTutorialAction() {
        // LIST and SLIDE map to their own view calls, and any other type is ignored.
        switch (manager.getEditModeType()) {
            case LIST:
                view.showList();
                break;
            case SLIDE:
                view.showSlide();
                break;
            default:
                break;
        }
    }

    @Override
    public void restore(Bundle savedInstance) {
        // The bundle itself is not read here; only the host's flag decides.
        if (host.isTutorialRestored()) {
            manager.setQuickActionsTutorialEnabled(true);
        }
    }

    private void showIfNeeded() {
        // An overlay that is already on screen is kept: it is shown again and reported to the
        // manager.
        if (manager.shouldShowEditModeTutorial() || view.isShowing()) {
            tutorialShown = true;
            view.showEditMode(manager.getEditModeType());
            manager.onEditModeTutorialShown();
        } else {
            // Otherwise the edit-mode tutorial is hidden when state is available or edit mode was
            // triggered, and this still counts as shown.
            if (stateChecker.isStateAvailable() || manager.isEditModeTriggered()) {
                tutorialShown = true;
                view.hideEditMode(manager.getEditModeType());
            }
        }
    }

    private void showEditModeIfNeeded() {
        if (manager.shouldShowQuickActionsTutorial()) {
            view.showDesign(manager.getDesignType());
        }
    }
}
