package ru.pelraro.fragments.mailbox;

import android.view.View;

/**
 * What a snackbar shows: its text, an optional action button, how long it stays, and who hears
 * it come and go. A transient message closes by itself after its duration; a persistent one stays
 * until it is replaced or hidden.
 */
public class SnackbarMessage {

    static final int DEFAULT_DURATION = 3500;

    private CharSequence mText;
    private int mDuration = DEFAULT_DURATION;
    private boolean mPersistent;
    private boolean mRetryable;
    private CharSequence mButtonText;
    private View.OnClickListener mButtonListener;
    private View.OnClickListener mClickListener;
    private SnackbarListener.SnackBarCallback mCallback = SnackBarDefaults.defaultCallback();

    public SnackbarMessage setText(CharSequence text) {
        mText = text;
        return this;
    }

    public CharSequence getText() {
        return mText;
    }

    /**
     * @param duration milliseconds on screen; zero or less keeps the message up
     */
    public SnackbarMessage setDuration(int duration) {
        mDuration = duration;
        return this;
    }

    /**
     * The message stays on screen until it is replaced or hidden.
     */
    public SnackbarMessage setPersistent() {
        mPersistent = true;
        return this;
    }

    /**
     * The action can be tapped again (e.g. a retry): the button keeps its listener and the
     * snackbar stays after a tap.
     */
    public SnackbarMessage setRetryable() {
        mRetryable = true;
        return this;
    }

    public SnackbarMessage setAction(CharSequence buttonText, View.OnClickListener listener) {
        mButtonText = buttonText;
        mButtonListener = listener;
        return this;
    }

    /**
     * Called on a tap on the snackbar itself, outside its button.
     */
    public SnackbarMessage setOnClickListener(View.OnClickListener listener) {
        mClickListener = listener;
        return this;
    }

    public SnackbarMessage setCallback(SnackbarListener.SnackBarCallback callback) {
        mCallback = callback == null ? SnackBarDefaults.defaultCallback() : callback;
        return this;
    }

    public boolean isTransient() {
        return !mPersistent;
    }

    public boolean hasTimeout() {
        return isTransient() && mDuration > 0;
    }

    public int getTimeout() {
        return mDuration;
    }

    public CharSequence getButtonText() {
        return mButtonText;
    }

    public View.OnClickListener getButtonListener() {
        return mButtonListener;
    }

    public boolean isButtonListenerSafe() {
        return mRetryable;
    }

    public View.OnClickListener getClickListener() {
        return mClickListener;
    }

    public SnackbarListener.SnackBarCallback getCallback() {
        return mCallback;
    }

    public static final class SnackBarDefaults {

        private static final SnackbarListener.SnackBarCallback NO_CALLBACK = new SnackbarListener.SnackBarCallback() {
            @Override
            public void onShown() {
            }

            @Override
            public void onDismissed() {
            }
        };

        private SnackBarDefaults() {
        }

        /**
         * A callback that does nothing, so a message never needs a null check for it.
         */
        public static SnackbarListener.SnackBarCallback defaultCallback() {
            return NO_CALLBACK;
        }
    }
}
