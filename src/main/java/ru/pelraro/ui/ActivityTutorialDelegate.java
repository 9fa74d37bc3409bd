package ru.pelraro.ui;

import android.support.annotation.NonNull;

/**
 * Tutorial delegate of the main screen. The list tutorials make sense only while the list is in
 * sight: an open drawer or a mail on screen covers it.
 */
public class ActivityTutorialDelegate implements TutorialDelegate {

    @NonNull
    private final SlideStackActivity mActivity;

    public ActivityTutorialDelegate(@NonNull SlideStackActivity activity) {
        mActivity = activity;
    }

    /**
     * True when the list is covered, so the edit mode tutorial is to be hidden.
     */
    @Override
    public boolean isStateAvailable() {
        return mActivity.isDrawerOpen() || mActivity.isMailViewMode();
    }

    /**
     * A tutorial over the list is not to be shown under the drawer.
     */
    @Override
    public void onTutorialShown() {
        mActivity.closeDrawer();
    }
}
