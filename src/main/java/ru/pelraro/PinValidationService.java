/*
 * Tracks whether the app's PIN lock is open, using a last-entered timestamp in default shared
 * preferences and a timeout chosen from PinExpiredTimeout. unlock opens the lock and starts a
 * timer that stamps the time every 30 seconds. Going to background stamps the time once more and
 * schedules a timer that closes the lock after the timeout. Coming to foreground compares now with
 * the stamp. Both timers are cancelled before either is started, so at most one is held, and
 * listeners from createLifecycleListener drive the foreground and background calls.
 */
package ru.pelraro;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.util.Timer;
import java.util.TimerTask;

import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.utils.TimeUtils;
import ru.pelraro.utils.lifecycle.StackedActivityLifecycleHandler;

public class PinValidationService {

    /**
     * Time source for every stamp and comparison.
     */
    private TimeUtils.TimeProvider clock;
    private Timer validationTimer;
    private Timer expiryTimer;
    private Context context;
    /**
     * Volatile because Timer threads write it while other threads read it through isUnlocked.
     */
    private volatile boolean unlocked;

    public PinValidationService(Context ctx) {
        context = ctx.getApplicationContext();
        clock = new TimeUtils.TimeProvider();
    }

    public PinLifecycleListener createLifecycleListener() {
        return new PinLifecycleListener();
    }

    public class PinLifecycleListener implements StackedActivityLifecycleHandler.ActivityStackListener {

        @Override
        public void onForeground(Activity newActivity) {
            checkPinExpired();
        }

        @Override
        public void onBackground(Activity oldActivity) {
            scheduleLock();
        }
    }
    /**
     * Locks when the timeout is IMMEDIATELY, when the stamp lies in the future, or when more than
     * the timeout has passed, and unlocks when less has passed. Example with MIN1 and a stamp at
     * 100000: at 130000 it unlocks, at 170000 it locks. At exactly stamp plus timeout neither
     * branch runs and the state is unchanged. With no stamp saved, the default -99 is exceeded by
     * any normal time, so it locks.
     */
    public void checkPinExpired() {
        final PinExpiredTimeout pinTimeout = getPinTimeout(context);
        final long lastEntered = readLastEnteredTime(context);
        long time = clock.currentTimeMillis();
        if (pinTimeout == PinExpiredTimeout.IMMEDIATELY ||
                time < lastEntered ||
                time > lastEntered + pinTimeout.getTimeout()) {
            unlocked = false;
        } else if (time < lastEntered + pinTimeout.getTimeout()) {
            unlock();
        }
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    /**
     * The timer's first run has zero delay, so the stamp is written at once and then every 30,000
     * ms until the timers are cancelled.
     */
    public void unlock() {
        unlocked = true;
        startValidationTimer();
    }

    private void startValidationTimer() {
        cancelTimers();
        validationTimer = new Timer();
        validationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                saveLastEnteredTime(context, clock.currentTimeMillis());
            }
        }, 0, 30 * 1000);
    }

    /**
     * If already locked, this only stops the timers. Otherwise the final stamp lets a later
     * checkPinExpired measure from now, and the expiry timer closes the lock in this process after
     * the same timeout.
     */
    public void scheduleLock() {
        cancelTimers();
        if (isUnlocked()) {
            saveLastEnteredTime(context, clock.currentTimeMillis());
            expiryTimer = new Timer();
            expiryTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    unlocked = false;
                }
            }, getPinTimeout(context).getTimeout());
        }
    }

    private void cancelTimers() {
        if (validationTimer != null) {
            validationTimer.cancel();
            validationTimer = null;
        }
        if (expiryTimer != null) {
            expiryTimer.cancel();
            expiryTimer = null;
        }
    }

    /**
     * No stored name means the one-minute default; a stored name must match a constant exactly, as
     * valueOf throws IllegalArgumentException otherwise.
     */
    public static PinExpiredTimeout getPinTimeout(Context context) {
        final String timeoutName =
                CommonDataManager.from(context).getPinStorage().getTimeoutName();

        return timeoutName == null ?
                PinExpiredTimeout.MIN1 :
                PinExpiredTimeout.valueOf(timeoutName);
    }

    public static long readLastEnteredTime(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns -99 when no time has been saved.
        return pref.getLong("app_protection_pin_last_entered_time", -99);
    }

    public static void saveLastEnteredTime(Context context, long time) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("app_protection_pin_last_entered_time", time);
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    /**
     * Lock timeouts in milliseconds, each with a label resource; IMMEDIATELY's 0 makes
     * checkPinExpired always lock and makes the background expiry timer fire at once.
     */
    public enum PinExpiredTimeout {
        IMMEDIATELY(R.string.lock_immediately, 0L),
        MIN1(R.string.lock_1min, 1L * 60L * 1000L),
        MIN5(R.string.lock_5min, 5L * 60L * 1000L),
        MIN15(R.string.lock_15min, 15L * 60L * 1000L),
        MIN30(R.string.lock_30min, 30L * 60L * 1000L);

        private final int mStringId;
        private final long mTimeout;

        PinExpiredTimeout(int stringId, long millis) {
            mStringId = stringId;
            mTimeout = millis;
        }

        /**
         * Fills the summary format with the label lower-cased in the default locale.
         */
        public String getSummary(Context context) {
            return context.getString(R.string.pin_lock_timeout_summary,
                    context.getString(mStringId).toLowerCase());
        }

        public long getTimeout() {
            return mTimeout;
        }
    }
}
