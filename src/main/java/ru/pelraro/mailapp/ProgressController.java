/*
 * Watches the visibility of the overlay with id progress_overlay on the given activity and reports
 * changes. create registers the controller as a global layout listener. Each layout pass compares
 * the overlay's visibility with the last one seen and calls onShown or onHidden only when it
 * changed. release removes the listener and the registration.
 */
package ru.pelraro.mailapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;

import com.my.mail.R;

/**
 * Watches the login screen's progress overlay and tells its listener when the overlay is shown
 * or hidden.
 */
public class ProgressController implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface ProgressListener {
        void onShown();

        void onHidden();
    }

    private final View mOverlay;
    private ProgressListener mListener;
    private boolean mShown;

    private ProgressController(View overlay) {
        mOverlay = overlay;
        // The starting visibility is recorded, so the first layout pass reports nothing unless it
        // changed.
        mShown = overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    public static ProgressController create(Activity activity) {
        ProgressController controller = new ProgressController(activity.findViewById(R.id.progress_overlay));
        // Without an overlay, no listener is registered, so onGlobalLayout never runs and its
        // overlay use needs no null check.
        if (controller.mOverlay != null) {
            controller.mOverlay.getViewTreeObserver().addOnGlobalLayoutListener(controller);
        }
        return controller;
    }

    public void setListener(ProgressListener listener) {
        mListener = listener;
    }

    @Override
    public void onGlobalLayout() {
        boolean shown = mOverlay.getVisibility() == View.VISIBLE;
        // Layout passes run often, and this check limits calls to actual transitions: a visible
        // overlay that stays visible reports nothing.
        if (shown != mShown) {
            mShown = shown;
            if (mListener != null) {
                if (shown) {
                    mListener.onShown();
                } else {
                    mListener.onHidden();
                }
            }
        }
    }

    public void release() {
        // Clearing the listener first stops any callback between release and the unregistering.
        mListener = null;
        if (mOverlay != null) {
            mOverlay.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
    }
}
