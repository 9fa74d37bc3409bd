/*
 * Asks the user to confirm signing out, naming the current login in the message. On confirmation
 * it sends a result, requests logout and logs an analytics event. The data manager is fetched in
 * onAttach, so getMessageText and logout depend on the fragment having been attached first.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.content.ContextWrapper;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ExitDialog")
public class ExitDialog extends RepeatDialogFragment {

    private static final Log log = Log.getLog(ExitDialog.class);

    private CommonDataManager dataManager;

    public static ExitDialog newInstance() {
        ExitDialog dialog = new ExitDialog();
        // Id 0, the exit title, and a message resource that getMessageText fills in with the
        // login.
        dialog.setArguments(builder()
                .withId(0L)
                .withTitle(R.string.mapp_exit)
                .withMessage(R.string.mapp_exit_confirm)
                .build());
        return dialog;
    }

    @Override
    public boolean shouldShowCheckBox() {
        return false;
    }

    @Override
    protected String getMessageText() {
        // The message resource is a format string whose argument is the current profile's login.
        return getString(getArguments().getInt("message"), dataManager.getMailboxContext().getProfile().getLogin());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        dataManager = CommonDataManager.from(activity);
    }

    @Override
    protected void onConfirmed() {
        // The result is sent before the logout is requested.
        sendCancelResult();
        logout();
    }

    @Analytics
    private void logout() {
        // The hosting activity must implement DataManager.LogoutLastAccountListener, or this cast
        // throws ClassCastException.
        dataManager.requestLogout(((DataManager.LogoutLastAccountListener) getActivity()));
        // The event is only reported while the fragment is attached to an activity
        ContextWrapper analyticsContext = isAdded() ? getActivity() : new AnalyticsAware();
        // No parameters are attached to this event.
        Map<String, String> params = new LinkedHashMap<>();
        if (!(analyticsContext instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticsContext).trackEvent("Sign_Out_Action", params);
        }
    }
}
