/*
 * Base fragment for permission requests that records when a request is sent and logs results
 * arriving within 200 ms as fake clicks. Subclasses get helpers to explain a permission the system
 * no longer prompts for and to notify the host. The host is looked up as a
 * PermissionRequestCallbacks implementation on attach and dropped on detach.
 */
package ru.pelraro.fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.List;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.StubContext;
import ru.pelraro.fragments.mailbox.BaseFragment;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;
import ru.pelraro.utils.ActivityLocator;

public class PermissionRequestFragment extends BaseFragment {

    private PermissionRequestCallbacks callbacks;
    /**
     * This holds the wall-clock time of the last request. It starts at 0, so a result with no
     * request before it gives a large interval and is never flagged.
     */
    private long lastRequestTime;

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        callbacks = ActivityLocator.locate(context, PermissionRequestCallbacks.class);
    }

    @Override
    public void onDetach() {
        callbacks = null;
        super.onDetach();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    protected void requestPermissions(List<Permission> permissions, RequestCode requestCode) {
        // The stamp is taken before the system request, so for a request at time t a result at
        // t+150 counts as fake and one at t+250 does not.
        lastRequestTime = System.currentTimeMillis();
        super.requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int permissionsRequestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(permissionsRequestCode, permissions, grantResults);
        if ((System.currentTimeMillis() - lastRequestTime) < 200) {
            // A result this fast is reported as a fake click
            trackFakeClick();
        }
    }

    @Analytics
    private void trackFakeClick() {
        ContextWrapper activity;
        // The event is sent only while the fragment is added, and a StubContext suppresses it
        // otherwise.
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new StubContext();
        }
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        if (!(activity instanceof StubContext)) {
            AnalyticsTracker.from(activity).logEvent("PermissionReqInstrFakeClk_Action", params);
        }
    }

    /**
     * For a permission the system will no longer ask for: explains it in a dialog whose OK opens
     * the app's settings screen, where it can be granted by hand.
     */
    protected void showPermissionDescription(Permission permission) {
        if (!isAdded()) {
            return;
        }
        // The permission's description resource is formatted with the app name string.
        String description = getString(permission.getDescription(), getString(R.string.about_dialog_app_name));
        new DialogBuilder(getActivity())
                .setTitle(R.string.permissions_dialog_title)
                .setMessage(description)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + getActivity().getPackageName()));
                        // The settings screen opens only if some activity handles the intent;
                        // otherwise OK just closes the dialog.
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        }
                    }
                })
                .create()
                .show();
    }

    protected void notifyAccepted() {
        // callbacks is null after onDetach, so notifications sent then are dropped.
        if (callbacks != null) {
            callbacks.onAccepted();
        }
    }

    protected void notifyDeclined() {
        if (callbacks != null) {
            callbacks.onDeclined();
        }
    }

    public interface PermissionRequestCallbacks {
        void onAccepted();
        void onDeclined();
    }
}
