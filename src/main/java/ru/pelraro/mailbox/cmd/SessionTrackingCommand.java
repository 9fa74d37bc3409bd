package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.Authenticator;

/**
 * Records one application session at start: counts the sessions in the preferences and reports
 * the count with the number of accounts on the device. The tracker is located in the constructor,
 * so an application whose tracker is not registered fails there with IllegalStateException.
 */
public class SessionTrackingCommand extends Command<Context, Integer> {

    static final String EVENT_SESSION_START = "App_Session_Start";
    static final String PREF_KEY_SESSION_COUNT = "session_tracking_count";

    private final AnalyticsTracker mTracker;

    public SessionTrackingCommand(Context context) {
        super(context.getApplicationContext());
        mTracker = AnalyticsTracker.from(context);
    }

    @Override
    protected Integer onExecute(CommandExecutors executors) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getParams());
        int count = prefs.getInt(PREF_KEY_SESSION_COUNT, 0) + 1;
        prefs.edit().putInt(PREF_KEY_SESSION_COUNT, count).apply();
        int accounts = Authenticator.getAccountManagerWrapper(getParams()).getAccountsByType(Authenticator.ACCOUNT_TYPE).length;
        Map<String, String> params = new HashMap<>();
        params.put("session", String.valueOf(count));
        params.put("accounts", String.valueOf(accounts));
        mTracker.logEvent(EVENT_SESSION_START, params);
        return count;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("IPC");
    }
}
