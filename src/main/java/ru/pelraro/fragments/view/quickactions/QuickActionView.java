package ru.pelraro.fragments.view.quickactions;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import ru.pelraro.fragments.tutorial.TutorialPresenter;

/**
 * A list row that can be swiped to the left to reveal its quick action buttons behind it. The row
 * holds two children: the actions strip, aligned to the right edge, and the content above it.
 */
public class QuickActionView extends FrameLayout {

    /**
     * Told when the actions become fully shown or hidden.
     */
    public interface OnStateChangeListener {
        void onQuickActionsShown(QuickActionView view);

        void onQuickActionsHidden(QuickActionView view);
    }

    private static final int SETTLE_DURATION = 200;

    private final LinearLayout mActionsContainer;
    @Nullable
    private QuickActionsProvider mActionsProvider;
    @Nullable
    private View mContentView;
    @Nullable
    private OnStateChangeListener mStateListener;

    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;
    private float mStartTranslation;
    private boolean mDragging;
    private boolean mOpened;

    @Nullable
    private TutorialPresenter.TutorialView mTutorialView;
    private boolean mInTutorialMode;

    public QuickActionView(Context context) {
        super(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mActionsContainer = new LinearLayout(context);
        mActionsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(mActionsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT,
                Gravity.END | Gravity.CENTER_VERTICAL));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * Puts the row's own view above the actions strip, replacing any earlier one.
     */
    public void setContentView(View contentView) {
        if (mContentView != null) {
            removeView(mContentView);
        }
        mContentView = contentView;
        addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Nullable
    public View getContentView() {
        return mContentView;
    }

    public void setOnStateChangeListener(@Nullable OnStateChangeListener listener) {
        mStateListener = listener;
    }

    /**
     * Rebuilds the action buttons; with no adapter or no actions the row cannot be swiped.
     */
    public void setActionsAdapter(@Nullable QuickActionsProvider adapter) {
        mActionsProvider = adapter;
        mActionsContainer.removeAllViews();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                mActionsContainer.addView(adapter.createView(mActionsContainer, i));
            }
        }
        close(false);
    }

    @Nullable
    public QuickActionsProvider getActionsProvider() {
        return mActionsProvider;
    }

    /**
     * The tutorial shown over this row, or null to detach it.
     */
    public void setTutorialView(@Nullable TutorialPresenter.TutorialView tutorialView) {
        mTutorialView = tutorialView;
        if (tutorialView == null) {
            mInTutorialMode = false;
        }
    }

    /**
     * True while the list tutorial is attached to the row and the swipe tutorial is not running.
     */
    public boolean hasListTutorial() {
        return mTutorialView != null && !mInTutorialMode;
    }

    /**
     * Puts the row into the swipe tutorial: it stays there until the user opens its actions.
     */
    public void prepareTutorial() {
        close(false);
        mInTutorialMode = true;
    }

    /**
     * Brings the row back to rest after the swipe tutorial moved it.
     */
    public void clearTutorial() {
        close(false);
    }

    public void setTutorialMode(boolean tutorialMode) {
        mInTutorialMode = tutorialMode;
    }

    public boolean isInTutorialMode() {
        return mInTutorialMode;
    }

    public boolean hasActions() {
        return mActionsContainer.getChildCount() > 0;
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void open(boolean animated) {
        settle(-mActionsContainer.getWidth(), animated);
        // The swipe the tutorial asks for is done.
        mInTutorialMode = false;
        if (!mOpened) {
            mOpened = true;
            if (mStateListener != null) {
                mStateListener.onQuickActionsShown(this);
            }
        }
    }

    public void close(boolean animated) {
        settle(0, animated);
        if (mOpened) {
            mOpened = false;
            if (mStateListener != null) {
                mStateListener.onQuickActionsHidden(this);
            }
        }
    }

    private void settle(float translation, boolean animated) {
        if (mContentView == null) {
            return;
        }
        mContentView.animate().cancel();
        if (animated) {
            mContentView.animate().translationX(translation).setDuration(SETTLE_DURATION).start();
        } else {
            mContentView.setTranslationX(translation);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (mContentView == null || !hasActions()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mStartTranslation = mContentView.getTranslationX();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - mDownX;
                float dy = event.getY() - mDownY;
                // Only a mostly horizontal move takes the gesture from the list.
                if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
                    mDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mContentView == null || !hasActions()) {
            return super.onTouchEvent(event);
        }
        int actionsWidth = mActionsContainer.getWidth();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    // Without a touch target in the content, moves come here without the intercept step.
                    onInterceptTouchEvent(event);
                }
                if (mDragging) {
                    float translation = mStartTranslation + event.getX() - mDownX;
                    mContentView.setTranslationX(Math.max(-actionsWidth, Math.min(0, translation)));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    // Past half of the strip the row snaps open, otherwise it snaps back.
                    if (-mContentView.getTranslationX() > actionsWidth / 2f) {
                        open(true);
                    } else {
                        close(true);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
