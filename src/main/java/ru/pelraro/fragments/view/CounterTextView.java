/*
 * start shows the seconds and posts mTick on the view every second; each tick lowers the count,
 * shows it and posts itself again until it reaches zero. At zero, the status turns FINISHED and
 * the listener is called. Detaching removes the pending tick and turns RUNNING back to IDLE, so a
 * countdown does not resume when the view is attached again.
 */
package ru.pelraro.fragments.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Counts down whole seconds, showing the time left through a text template (a format string
 * taking the seconds), and tells the listener when it reaches zero.
 */
public class CounterTextView extends TextView {

    private static final long TICK_MILLIS = 1000L;

    public enum Status {
        IDLE, RUNNING, FINISHED
    }

    /**
     * Told once, when the countdown reaches zero.
     */
    public interface OnCountdownFinishedListener {
        void onCountdownFinished();
    }

    /**
     * The template must take exactly one integer, since showSeconds passes the count to
     * String.format.
     */
    private String mTextTemplate = "%d";
    private int mSecondsLeft;
    private Status mStatus = Status.IDLE;
    @Nullable
    private OnCountdownFinishedListener mListener;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            // Tracing start(3): 3 shows at once, 2 after one second, 1 after two, and after three
            // 0 shows and the listener fires.
            mSecondsLeft--;
            // A start of 0 or below shows that value first, then the first tick sets 0 and
            // finishes one second later.
            if (mSecondsLeft <= 0) {
                mSecondsLeft = 0;
                mStatus = Status.FINISHED;
                showSeconds();
                if (mListener != null) {
                    mListener.onCountdownFinished();
                }
            } else {
                showSeconds();
                postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public CounterTextView(Context context) {
        super(context);
    }

    public CounterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CounterTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setTextTemplate(String textTemplate) {
        mTextTemplate = textTemplate;
    }

    public void setOnCountdownFinishedListener(@Nullable OnCountdownFinishedListener listener) {
        mListener = listener;
    }

    public Status getStatus() {
        return mStatus;
    }

    /**
     * Starts again from the given number of seconds; a countdown already running is replaced.
     */
    public void start(int seconds) {
        // Removing the pending tick keeps two tick chains from running at once.
        removeCallbacks(mTick);
        mSecondsLeft = seconds;
        mStatus = Status.RUNNING;
        showSeconds();
        postDelayed(mTick, TICK_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(mTick);
        if (mStatus == Status.RUNNING) {
            mStatus = Status.IDLE;
        }
        super.onDetachedFromWindow();
    }

    private void showSeconds() {
        // Formats with the default locale.
        setText(String.format(mTextTemplate, mSecondsLeft));
    }
}
