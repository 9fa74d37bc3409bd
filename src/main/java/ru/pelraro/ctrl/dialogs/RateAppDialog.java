/*
 * Decides on each creation whether to show a rate-the-app prompt, keeping a launch counter and a
 * window start time in the default SharedPreferences. onCreate increments the counter, repairs the
 * stored start time and asks shouldShowDialog. If the answer is yes it marks the prompt as seen;
 * if not, it turns the fragment into a non-dialog and dismisses it. The yes button opens the app's
 * store page and the no button starts a feedback activity, each reporting an analytics result, and
 * building the dialog reports a view event. resetState zeroes the counter and enables the
 * after-update path.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.my.mail.R;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;
import ru.pelraro.utils.safeutils.ActivityResolver;

public class RateAppDialog extends DialogFragment {

    public static RateAppDialog newInstance(boolean manualLaunch) {
        RateAppDialog instance = new RateAppDialog();
        Bundle args = createArguments(manualLaunch);
        instance.setArguments(args);
        return instance;
    }

    /**
     * Message and title are stored as resource ids and read back with getInt in onCreateDialog.
     */
    protected static Bundle createArguments(boolean manualLaunch) {
        Bundle args = new Bundle();
        args.putInt("extra_message", R.string.rate_dialog_message);
        args.putInt("extra_title", R.string.rate_dialog_title);
        args.putBoolean("extra_manual_launch", manualLaunch);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        SharedPreferences.Editor editor = preferences.edit();
        // The counter grows on every creation of this fragment, whether or not it is shown; only
        // resetState sets it back to zero.
        long launchCount = preferences.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launchCount);
        long dateFirstLaunch = preferences.getLong("platform_independent_date_firstlaunch", 0L);
        // A stored time later than the current uptime can only come from before a reboot, which
        // resets elapsedRealtime. It cannot be carried across the reboot, so the current uptime
        // becomes the start of the window; for example 9,000,000 stored at uptime 2,000,000
        // becomes 2,000,000.
        if (dateFirstLaunch > SystemClock.elapsedRealtime()) {
            dateFirstLaunch = SystemClock.elapsedRealtime();
            editor.putLong("platform_independent_date_firstlaunch", dateFirstLaunch);
        }
        // Zero is the default for a missing key, so on a first run the window starts at the
        // current uptime.
        if (dateFirstLaunch == 0L) {
            dateFirstLaunch = SystemClock.elapsedRealtime();
            editor.putLong("platform_independent_date_firstlaunch", dateFirstLaunch);
        }
        // All puts go to one editor that is applied at the end, so when the prompt is shown, the
        // current uptime written here replaces any value from the two repairs above and restarts
        // the window.
        if (shouldShowDialog(preferences, dateFirstLaunch, launchCount)) {
            setShowsDialog(true);
            editor.putLong("platform_independent_date_firstlaunch", SystemClock.elapsedRealtime());
            editor.putBoolean("saw_rate_dialog", true);
            editor.putBoolean("show_dialog_after_update", false);
            // The key, trailing space included, is the same string read by isManualLaunch and
            // written by resetState; storing true blocks automatic shows until resetState clears
            // it.
            editor.putBoolean("manual_launch ", getArguments().getBoolean("extra_manual_launch"));
        } else {
            // With showsDialog false the fragment displays nothing, and dismissAllowingStateLoss
            // removes it even if state has already been saved.
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
        editor.apply();
    }

    @Analytics
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = new DialogBuilder(getActivity()).setMessage(getArguments().getInt("extra_message")).setTitle(getArguments().getInt("extra_title")).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Analytics
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openStore();
                // When the fragment is no longer added, a new AnalyticsAware is used so the
                // instanceof check below skips tracking; events are tracked only for an added
                // fragment whose activity is not an AnalyticsAware.
                ContextWrapper activity;
                if (isAdded()) {
                    activity = getActivity();
                } else {
                    activity = new AnalyticsAware();
                }
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("Result", String.valueOf("yes"));
                if (!(activity instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(activity).trackEvent("RateApp_Result", params);
                }
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Analytics
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendFeedback();
                ContextWrapper activity;
                if (isAdded()) {
                    activity = getActivity();
                } else {
                    activity = new AnalyticsAware();
                }
                Map<String, String> params = new LinkedHashMap<String, String>();
                params.put("Result", String.valueOf("No"));
                if (!(activity instanceof AnalyticsAware)) {
                    AnalyticsTracker.from(activity).trackEvent("RateApp_Result", params);
                }
            }
        }).setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        }).create().getDialog();
        // Same added check as in the button handlers; the view event is sent with an empty
        // parameter map.
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).trackEvent("RateApp_View", params);
        }
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    private void sendFeedback() {
        startActivity(new Intent(getString(R.string.action_feedback)).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Example: an automatic launch with no stored manual flag, launch count 30, saw_rate_dialog
     * true, show_dialog_after_update false and 100 days since dateFirstLaunch meets every inner
     * condition, so the result is false. At 181 days, or with saw_rate_dialog false, the result
     * stays true. A count of 29 returns false before any timing is checked.
     */
    private boolean shouldShowDialog(SharedPreferences preferences, long dateFirstLaunch, long launchCount) {
        boolean result = true;
        boolean manualLaunch = getArguments().getBoolean("extra_manual_launch");
        if (manualLaunch) {
            result = true;
        } else if (isManualLaunch(preferences)) {
            result = false;
        } else if (launchCount < 30L) {
            result = false;
        } else {
            boolean sawRateDialog = sawRateDialog(preferences);
            // With show_dialog_after_update true, the prompt stays hidden only while both the 180
            // days and the delay from BaseSettingsActivity are unexpired, so it is shown again
            // once the shorter of the two has passed.
            boolean showDialogAfterUpdate = showDialogAfterUpdate(preferences);
            // 15552000000 ms = 180 days
            if (sawRateDialog
                    && SystemClock.elapsedRealtime() < (dateFirstLaunch + 15552000000L)
                    && (!showDialogAfterUpdate
                    || SystemClock.elapsedRealtime() < (dateFirstLaunch + BaseSettingsActivity.getRateDialogDelayAfterUpdate(getActivity().getApplicationContext())))) {
                result = false;
            }
        }
        return result;
    }

    private boolean sawRateDialog(SharedPreferences preferences) {
        return preferences.getBoolean("saw_rate_dialog", false);
    }

    private boolean showDialogAfterUpdate(SharedPreferences preferences) {
        return preferences.getBoolean("show_dialog_after_update", false);
    }

    private boolean isManualLaunch(SharedPreferences preferences) {
        return preferences.getBoolean("manual_launch ", false);
    }

    private void openStore() {
        final String packageName = getString(R.string.package_name);
        Intent tmpIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        // When the query finds no activity for the store URI, the else branch opens a chooser for
        // the store page over https with the browsable category.
        List<?> activities = (List<?>) ActivityResolver.from(getActivity()).queryIntentActivities(tmpIntent, 0).withDefault(Collections.emptyList()).call();
        if (activities.size() > 0) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } else {
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addCategory(Intent.CATEGORY_BROWSABLE), "Choose"));
        }
    }

    /**
     * saw_rate_dialog and the window start are left as they are; with show_dialog_after_update
     * true, the next automatic check after 30 more launches also weighs the after-update delay.
     */
    public static void resetState(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("launch_count", 0);
        editor.putBoolean("show_dialog_after_update", true);
        editor.putBoolean("manual_launch ", false);
        editor.apply();
    }
}
