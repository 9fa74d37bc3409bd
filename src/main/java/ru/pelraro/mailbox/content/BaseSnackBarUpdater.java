/*
 * Shows one snackbar view at a time inside a root view, sliding it up from the bottom and fading
 * in its message and button, then reverses this to hide it. show builds the view if none is
 * attached, applies the text, button and callback, and restarts an auto-hide timer on a
 * main-looper handler. hideSnackBar slides the view out and then removes it and reports
 * onDismissed, while hideSnackBarImmediately does the removal at once. mAnimationInProgress stops
 * a second slide-out from starting, and show cancels a running slide-out before it builds a new
 * view. onDetachSnackBar removes the view and cancels the timer.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.fragments.view.MailSnackBarLayout;
import ru.pelraro.fragments.view.behavior.SnackbarBehaivor;

public class BaseSnackBarUpdater {

    private static final Interpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();
    protected Context mContext;
    private final ViewGroup mRootView;
    /**
     * Used until a message supplies its own callback through apply.
     */
    private SnackbarListener.SnackBarCallback mBaseCallback = SnackbarMessage.SnackBarDefaults.defaultCallback();
    private MailSnackBarLayout mSnackBarView;
    /**
     * Bound to the main looper, so the auto-hide runnable runs on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so stopTimer removes exactly the close that startCloseSnackBarTimer
     * posted.
     */
    private final Runnable mCloseSnackBarRunnable = new Runnable() {
        @Override
        public void run() {
            hideSnackBar();
        }
    };

    /**
     * True from the start of a slide-out until its end listener runs; show clears it when it
     * cancels the slide-out.
     */
    private boolean mAnimationInProgress;
    private final LayoutInflater mLayoutInflater;
    @IdRes
    private final Integer mAnchorId;

    public BaseSnackBarUpdater(ViewGroup rootView, LayoutInflater inflater, Context context) {
        mContext = context.getApplicationContext();
        mRootView = rootView;
        mLayoutInflater = inflater;
        // A null anchor makes inflateSnackBar skip the anchor lookup and keep the bar at the
        // bottom.
        mAnchorId = null;
    }

    public BaseSnackBarUpdater(ViewGroup rootView, LayoutInflater inflater, Context context, @IdRes int anchorId) {
        mContext = context.getApplicationContext();
        mRootView = rootView;
        mLayoutInflater = inflater;
        mAnchorId = anchorId;
    }

    public Context getContext() {
        return mContext;
    }

    private static final int ANIMATION_DURATION = 250;
    private static final int ANIMATION_FADE_DURATION = 180;

    private void inflateSnackBar() {
        // A new view is inflated on every slide-in; attachToRoot is false because animateViewIn
        // adds the view itself.
        mSnackBarView = (MailSnackBarLayout) mLayoutInflater.inflate(R.layout.snackbar_layout, mRootView, false);
        CoordinatorLayout.LayoutParams layoutParams = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // Stands above the bottom bar (56dp) and Write above it (48dp), along the screen's bottom edge.
        layoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.snackbar_margin_bottom);
        // The anchor applies only when the view exists in the root; otherwise the bar just sits at
        // the bottom, above the margin.
        if (mAnchorId != null && mRootView.findViewById(mAnchorId) != null) {
            //noinspection ResourceType
            layoutParams.setAnchorId(mAnchorId);
            layoutParams.anchorGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams.setBehavior(new SnackbarBehaivor(mContext));
            // A null outline provider gives the view no outline, so it casts no elevation shadow
            // while anchored.
            mSnackBarView.setOutlineProvider(null);
        }
        // Stays invisible until the slide-in animation starts.
        mSnackBarView.setVisibility(View.INVISIBLE);
        mSnackBarView.setLayoutParams(layoutParams);
        getMessage().setVisibility(View.VISIBLE);
    }

    public TextView getMessage() {
        // The view only exists once a slide-in has inflated it, so these getters need a prior
        // show.
        return mSnackBarView.getMessageView();
    }

    public Button getButton() {
        return mSnackBarView.getButtonView();
    }

    public MailSnackBarLayout getSnackBarView() {
        return mSnackBarView;
    }

    public void setSnackbarCallback(SnackbarListener.SnackBarCallback baseCallback) {
        mBaseCallback = baseCallback;
    }

    public void hideSnackBar() {
        // Does nothing when no view is attached.
        if (isSnackBarOnScreen())animateViewOut();
    }

    public void hideSnackBarImmediately() {
        if (isSnackBarOnScreen()) {
            mRootView.removeView(mSnackBarView);
            onHide();
        }
    }

    public void onHide(){
        mBaseCallback.onDismissed();
    }

    private void animateViewIn() {
        inflateSnackBar();
        mRootView.addView(mSnackBarView);
        ViewCompat.setTranslationY(mSnackBarView, mSnackBarView.getHeight());
        ViewCompat.animate(mSnackBarView).translationY(0)
                .setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR)
                .setDuration(ANIMATION_DURATION)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(View view) {
                        mSnackBarView.setVisibility(View.VISIBLE);
                        // The children start fading in 70 ms after the slide begins and take 180
                        // ms, while the slide takes 250 ms.
                        animateChildrenIn(70, ANIMATION_FADE_DURATION);

                    }

                    @Override
                    public void onAnimationEnd(View view) {
                        // onShown fires only after the slide has finished.
                        mBaseCallback.onShown();
                    }
                }).start();
    }

    private void animateViewOut() {
        // A second hide during a running slide-out is ignored.
        if (!mAnimationInProgress) {
            mAnimationInProgress = true;
            ViewCompat.animate(mSnackBarView).translationY(mSnackBarView.getHeight())
                    .setInterpolator(FAST_OUT_SLOW_IN_INTERPOLATOR)
                    .setDuration(ANIMATION_DURATION)
                    .setListener(new ViewPropertyAnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(View view) {
                            animateChildrenOut(0, ANIMATION_FADE_DURATION);

                        }

                        @Override
                        public void onAnimationEnd(View view) {
                            // The flag is cleared before removal, so a later show does not try to
                            // cancel an animation that has already finished.
                            mAnimationInProgress = false;
                            hideSnackBarImmediately();
                        }
                    }).start();
        }
    }

    public void onAttachSnackBar() {

    }

    public void onDetachSnackBar() {
        if (mRootView != null) {
            // Removes the view without onHide, so no dismissal is reported on detach.
            mRootView.removeView(mSnackBarView);
        }
        stopTimer();
    }

    public void showIfNotOnScreen() {
        if (!isSnackBarOnScreen()) {
            animateViewIn();
        }
    }

    public boolean isSnackBarOnScreen() {
        // On screen means inflated and currently attached to a parent.
        return mSnackBarView != null && mSnackBarView.getParent() != null;
    }

    protected void startCloseSnackBarTimer(int timeout){
        // The timeout is in milliseconds; when it elapses, the runnable calls hideSnackBar.
        mHandler.postDelayed(mCloseSnackBarRunnable, timeout);
    }

    protected void stopTimer(){
        mHandler.removeCallbacks(mCloseSnackBarRunnable);
    }

    protected void animateChildrenIn(int delay, int duration) {
        ViewCompat.setAlpha(getMessage(), 0f);
        ViewCompat.animate(getMessage())
                .alpha(1f)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();
        // Only a visible button is faded; a GONE button is left untouched.
        if(getButton().getVisibility() == View.VISIBLE){
            ViewCompat.setAlpha(getButton(), 0f);
            ViewCompat.animate(getButton())
                    .alpha(1f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .start();
        }
    }
    protected void animateChildrenOut(int delay, int duration) {
        ViewCompat.setAlpha(getMessage(), 1f);
        ViewCompat.animate(getMessage())
                .alpha(0f)
                .setDuration(duration)
                .setStartDelay(delay)
                .start();
        if(getButton().getVisibility() == View.VISIBLE){
            ViewCompat.setAlpha(getButton(), 1f);
            ViewCompat.animate(getButton())
                    .alpha(0f)
                    .setDuration(duration)
                    .setStartDelay(delay)
                    .start();
        }
    }

    public void show(SnackbarMessage message) {
        // The view must exist before apply, because apply reads the message and button views.
        // A view still sliding out is removed first, so the message goes to a fresh view. It is
        // dropped without onHide: the caller has already recorded the new message, and a message
        // replaced in place is not dismissed either.
        if (mAnimationInProgress) {
            ViewCompat.animate(mSnackBarView).setListener(null).cancel();
            mAnimationInProgress = false;
            mRootView.removeView(mSnackBarView);
        }
        showIfNotOnScreen();
        apply(message);
        // Cancels any earlier timer so the previous message's timeout cannot close this one; a new
        // timer starts only if this message has a timeout.
        stopTimer();
        if(message.hasTimeout()){
            startCloseSnackBarTimer(message.getTimeout());
        }

    }

    public void apply(SnackbarMessage message) {
        getMessage().setText(message.getText());
        // The button is shown only when the message has button text.
        if (message.getButtonText() != null) {
            setButtonVisible(message);
        } else {
            setButtonInvisible();
        }
        getSnackBarView().setOnClickListener(message.getClickListener());
        // Replacing the callback makes any later dismissal report to this message's callback.
        setSnackbarCallback(message.getCallback());
    }

    private void setButtonVisible(SnackbarMessage message) {
        getButton().setVisibility(View.VISIBLE);
        getButton().setText(message.getButtonText());

        // Listeners that are not marked safe are wrapped, so a tap also hides the bar and cannot
        // fire twice.
        if (message.isButtonListenerSafe()) {
            getButton().setOnClickListener(message.getButtonListener());
        } else {
            getButton().setOnClickListener(new OnActionClickListener(message.getButtonListener()));
        }

        TextView messageView = getMessage();
        // With the button shown, the right padding becomes 0 so the button sits next to the text;
        // without it, the right padding mirrors the left.
        messageView.setPadding(messageView.getPaddingLeft(), messageView.getPaddingTop(),
                0, messageView.getPaddingBottom());
    }

    private void setButtonInvisible() {
        getButton().setVisibility(View.GONE);
        TextView messageView = getMessage();
        int paddingLeft = messageView.getPaddingLeft();
        messageView.setPadding(paddingLeft, messageView.getPaddingTop(),
                paddingLeft, messageView.getPaddingBottom());
    }

    private class OnActionClickListener implements View.OnClickListener {
        private final View.OnClickListener mListener;

        private OnActionClickListener(View.OnClickListener listener) {
            mListener = listener;
        }

        @Override
        public void onClick(View v) {
            // The listener is cleared before the call, so repeated taps during the slide-out do
            // nothing; the bar then hides.
            getButton().setOnClickListener(null);
            mListener.onClick(v);
            hideSnackBar();
        }
    }
}
