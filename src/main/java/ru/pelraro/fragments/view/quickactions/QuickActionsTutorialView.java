/*
 * Slides itself to the left and back in an endless loop while attached to a window, and rests at
 * zero once detached. The design type sets how far and how fast it slides and, through
 * setDesignType, whether a half-transparent dark background covers the row. Taps and detaching are
 * reported to the delegate.
 */
package ru.pelraro.fragments.view.quickactions;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import ru.pelraro.fragments.tutorial.MailsListTutorialDelegate;
import ru.pelraro.fragments.tutorial.TutorialDesignType;

/**
 * Swipe tutorial laid over a list row: it slides to the left by the design's distance and back,
 * over and over, to show that the row can be swiped. Designs with background dim the row.
 */
public class QuickActionsTutorialView extends FrameLayout {

    /**
     * Black at alpha 0x80 of 0xFF, about half transparent; used as the dimming background.
     */
    private static final int BACKGROUND_COLOR = Color.argb(0x80, 0, 0, 0);

    /**
     * The default only sets the swipe distance and timing; no background is applied until
     * setDesignType is called.
     */
    private TutorialDesignType mDesignType = TutorialDesignType.MIDDLE_SWIPE_WITH_BACKGROUND;
    @Nullable
    private MailsListTutorialDelegate mCallback;
    @Nullable
    private ValueAnimator mSwipeAnimator;

    public QuickActionsTutorialView(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    // Any tap on the overlay is reported as a tutorial action labelled "Click".
                    mCallback.onSwipeTutorialAction("Click");
                }
            }
        });
    }

    @NonNull
    public static QuickActionsTutorialView inflate(LayoutInflater inflater) {
        return new QuickActionsTutorialView(inflater.getContext());
    }

    public void setDesignType(TutorialDesignType designType) {
        mDesignType = designType;
        setBackgroundColor(designType.isWithoutBackground() ? Color.TRANSPARENT : BACKGROUND_COLOR);
    }

    public TutorialDesignType getDesignType() {
        return mDesignType;
    }

    public void setCallback(@Nullable MailsListTutorialDelegate callback) {
        mCallback = callback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The loop restarts on every attach; startAnimation cancels an earlier animator first, so
        // two loops never run at once.
        startAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The animator is stopped and the offset reset before the delegate hears of the detach.
        cancelAnimation();
        super.onDetachedFromWindow();
        if (mCallback != null) {
            mCallback.onSwipeTutorialDetached();
        }
    }

    private void startAnimation() {
        cancelAnimation();
        // Runs from rest to the design's distance, negated so the view moves left; with REVERSE
        // and INFINITE below it then plays back to 0 and repeats until cancelled.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, -mDesignType.getTranslateToLeft(getContext()));
        // Half of the scroll duration goes to the way out and half to the way back.
        animator.setDuration(mDesignType.getAnimQuickActionViewScrollDuration() / 2);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setTranslationX((Float) animation.getAnimatedValue());
            }
        });
        animator.start();
        mSwipeAnimator = animator;
    }

    /**
     * Stops the swipe and puts the view back in place.
     */
    public void cancelAnimation() {
        if (mSwipeAnimator != null) {
            mSwipeAnimator.cancel();
            mSwipeAnimator = null;
        }
        // Runs even with no animator, so a view left mid-swipe snaps back to 0.
        setTranslationX(0.0f);
    }
}
