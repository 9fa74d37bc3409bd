/*
 * Lists the swipe-hint designs, each pairing a translate dimension resource with a scroll
 * animation duration that the hint views read.
 */
package ru.pelraro.fragments.tutorial;

import android.content.Context;
import android.support.annotation.DimenRes;

import com.my.mail.R;

public enum TutorialDesignType {

    /**
     * The two middle designs share the big translate and a duration of 1500; the small one uses
     * the middle translate and 700.
     */
    MIDDLE_SWIPE_WITH_BACKGROUND(R.dimen.quick_action_tutorial_big_translate, 1500),
    MIDDLE_SWIPE_WITHOUT_BACKGROUND(R.dimen.quick_action_tutorial_big_translate, 1500),
    SMALL_SWIPE_WITH_BACKGROUND(R.dimen.quick_action_tutorial_middle_translate, 700);

    @DimenRes
    private final int mTranslateToLeftResId;
    private final int mAnimQuickActionViewScrollDuration;

    TutorialDesignType(@DimenRes int translateToLeftResId, int animQuickActionViewScrollDuration) {
        mTranslateToLeftResId = translateToLeftResId;
        mAnimQuickActionViewScrollDuration = animQuickActionViewScrollDuration;
    }

    public int getTranslateToLeft(Context context) {
        // Resolved on every call to whole pixels for the given context's resources.
        return context.getResources().getDimensionPixelOffset(mTranslateToLeftResId);
    }

    public int getAnimQuickActionViewScrollDuration() {
        return mAnimQuickActionViewScrollDuration;
    }

    public boolean isWithoutBackground() {
        return this == MIDDLE_SWIPE_WITHOUT_BACKGROUND;
    }

    public boolean isMiddleSwipe() {
        return this == MIDDLE_SWIPE_WITH_BACKGROUND || this == MIDDLE_SWIPE_WITHOUT_BACKGROUND;
    }
}
