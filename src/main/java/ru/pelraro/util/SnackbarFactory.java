package ru.pelraro.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.widget.Toast;

import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.fragments.mailbox.SnackbarMessage;

/**
 * The one way to show a short message: {@code SnackbarFactory.from(context).builder().message(..)
 * .error().show()}. The message goes to the given listener, else to the context when it shows
 * snackbars itself; with neither (or for the application context) it becomes a toast.
 */
public class SnackbarFactory {

    static final int DURATION_SHORT = 2000;
    static final int DURATION_STANDARD = 3500;
    static final int DURATION_LONG = 5000;

    private final Context mContext;

    private SnackbarFactory(Context context) {
        mContext = context;
    }

    public static SnackbarFactory from(Context context) {
        return new SnackbarFactory(context);
    }

    public SnackbarBuilder builder() {
        return new SnackbarBuilder(mContext);
    }

    public static class SnackbarBuilder {
        private final Context mContext;
        private CharSequence mText;
        private Integer mDuration;
        private boolean mError;
        private SnackbarListener mListener;
        private boolean mApplicationContext;

        SnackbarBuilder(Context context) {
            mContext = context;
        }

        public SnackbarBuilder message(@StringRes int resId) {
            mText = mContext.getString(resId);
            return this;
        }

        public SnackbarBuilder message(CharSequence text) {
            mText = text;
            return this;
        }

        /**
         * An error stays on screen longer unless a duration is given.
         */
        public SnackbarBuilder error() {
            mError = true;
            return this;
        }

        public SnackbarBuilder warning() {
            mError = false;
            return this;
        }

        public SnackbarBuilder longDuration() {
            mDuration = DURATION_LONG;
            return this;
        }

        public SnackbarBuilder shortDuration() {
            mDuration = DURATION_SHORT;
            return this;
        }

        public SnackbarBuilder listener(@Nullable SnackbarListener listener) {
            mListener = listener;
            return this;
        }

        /**
         * No screen hosts the message: it is shown as a toast.
         */
        public SnackbarBuilder forApplicationContext() {
            mApplicationContext = true;
            return this;
        }

        int getDuration() {
            if (mDuration != null) {
                return mDuration;
            }
            return mError ? DURATION_LONG : DURATION_STANDARD;
        }

        public void show() {
            // Nothing to say, or no context left: nothing is shown.
            if (mContext == null || mText == null || mText.length() == 0) {
                return;
            }
            String text = mText.toString();
            SnackbarListener target = mListener;
            if (target == null && mContext instanceof SnackbarListener) {
                target = (SnackbarListener) mContext;
            }
            if (!mApplicationContext && target != null
                    && target.showSnackbar(new SnackbarMessage().setText(text).setDuration(getDuration()))) {
                return;
            }
            showToast(mContext.getApplicationContext(), text);
        }

        private void showToast(@NonNull Context context, String text) {
            Toast.makeText(context, text, getDuration() > DURATION_STANDARD ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
        }
    }
}
