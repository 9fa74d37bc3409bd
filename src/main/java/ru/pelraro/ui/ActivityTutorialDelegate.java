package ru.pelraro.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.fragments.tutorial.AvatarParams;
import ru.pelraro.fragments.tutorial.TutorialManager;
import ru.pelraro.fragments.tutorial.state.EditModeTutorialFragment;

/**
 * Tutorial delegate of the main screen. The list tutorials make sense only while the list is in
 * sight: an open drawer or a mail on screen covers it. It also runs the edit mode slide tutorial:
 * an {@link EditModeTutorialFragment} over the list, at the top row's avatar, until the user taps
 * the avatar, taps elsewhere or closes it.
 */
public class ActivityTutorialDelegate implements TutorialDelegate, SlideTutorialController, TutorialResolver.TutorialHandler {

    private static final String FRAGMENT_TAG_SLIDE_TUTORIAL = "edit_mode_slide_tutorial";

    @NonNull
    private final SlideStackActivity mActivity;
    /**
     * Where the slide tutorial stood when it was hidden, so that restore brings it back there.
     */
    @Nullable
    private AvatarParams mHiddenAt;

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

    /**
     * Adds the slide tutorial over the list, or moves the one on screen to the given avatar.
     */
    @Override
    public void show(AvatarParams params) {
        mHiddenAt = null;
        EditModeTutorialFragment shown = findSlideTutorial();
        if (shown != null) {
            shown.setAvatarParams(params);
            return;
        }
        EditModeTutorialFragment fragment = new EditModeTutorialFragment();
        Bundle args = new Bundle();
        args.putParcelable("avatar_params", params);
        fragment.setArguments(args);
        mActivity.getSupportFragmentManager().beginTransaction()
                .add(R.id.edit_mode_tutorial_frame, fragment, FRAGMENT_TAG_SLIDE_TUTORIAL).commitAllowingStateLoss();
    }

    @Override
    public void hide(AvatarParams params) {
        if (removeSlideTutorial()) {
            mHiddenAt = params;
        }
    }

    @Override
    public void restore() {
        if (mHiddenAt != null) {
            show(mHiddenAt);
        }
    }

    /**
     * The tutorial's view has its avatar: the frame over the list shows it.
     */
    public void start() {
        mActivity.findViewById(R.id.edit_mode_tutorial_frame).setVisibility(View.VISIBLE);
    }

    /**
     * The avatar was tapped: the tap goes on to the row, which enters the edit mode the tutorial
     * points at, so the tutorial has done its work.
     */
    @Override
    public void onNextStep() {
        finishSlideTutorial();
    }

    @Override
    public void onClose() {
        finishSlideTutorial();
    }

    @Override
    public void onFinish() {
        finishSlideTutorial();
    }

    private void finishSlideTutorial() {
        mHiddenAt = null;
        removeSlideTutorial();
        TutorialManager.getInstance(mActivity).setEditModeTriggered(false);
    }

    private boolean removeSlideTutorial() {
        EditModeTutorialFragment shown = findSlideTutorial();
        mActivity.findViewById(R.id.edit_mode_tutorial_frame).setVisibility(View.GONE);
        if (shown == null) {
            return false;
        }
        mActivity.getSupportFragmentManager().beginTransaction().remove(shown).commitAllowingStateLoss();
        return true;
    }

    @Nullable
    private EditModeTutorialFragment findSlideTutorial() {
        return (EditModeTutorialFragment) mActivity.getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_SLIDE_TUTORIAL);
    }
}
