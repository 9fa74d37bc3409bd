package ru.pelraro.fragments.tutorial;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;

import ru.pelraro.fragments.tutorial.state.GestureTouchListener;

/**
 * Touch handlers of the tutorial views.
 */
public final class TutorialHandlers {

    private TutorialHandlers() {
    }

    /**
     * Hangs on the close button of the tutorial header: a tap closes the whole tutorial.
     */
    public static class CloseTouchListener extends GestureTouchListener {

        @Nullable
        private final TutorialPresenter.TutorialView mTutorialView;

        public CloseTouchListener(Context context, @Nullable TutorialPresenter.TutorialView tutorialView) {
            super(context);
            mTutorialView = tutorialView;
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            boolean isDispatched = super.onTouch(view, event);
            // The detector claims the down; the close happens when the finger is lifted.
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                if (mTutorialView != null) {
                    mTutorialView.setVisible(true);
                }
                return true;
            }
            return isDispatched;
        }
    }
}
