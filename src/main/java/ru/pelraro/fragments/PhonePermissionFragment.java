/*
 * Presents a phone-permission screen with grant and skip buttons. Grant requests CALL_PHONE and
 * READ_PHONE_STATE together. The result handler acts only on a two-entry result whose second entry
 * is READ_PHONE_STATE and then accepts, explains a permission that can no longer be requested, or
 * declines. Skip declines at once, and each view, choice and result is logged only while the
 * fragment is added.
 */
package ru.pelraro.fragments;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.StubContext;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

public class PhonePermissionFragment extends PermissionRequestFragment {
    public static PhonePermissionFragment newInstance() {

        return new PhonePermissionFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With attachToRoot false the container supplies only layout parameters, and the inflated
        // layout itself is returned.
        ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.reg_libverify_phone_state_permission, container, false);
        layout.findViewById(R.id.button_grand_permission).setOnClickListener(new GrantClickListener());
        layout.findViewById(R.id.button_skip).setOnClickListener(new DeclineClickListener());
        trackViewed();
        return layout;
    }

    @Override
    public void onRequestPermissionsResult(int permissionsRequestCode, String[] permissions, int[] grantResults) {
        // The super call runs first, so the fake-click check applies before this handling.
        super.onRequestPermissionsResult(permissionsRequestCode, permissions, grantResults);
        // This matches the order built in GrantClickListener, where READ_PHONE_STATE sits at index
        // 1. Results of any other shape are ignored.
        if (permissions.length == 2 && Permission.READ_PHONE_STATE.getName().equals(permissions[1])) {
            // The decision reads the current permission state from the activity, not grantResults.
            if (Permission.READ_PHONE_STATE.isGranted(getActivity())) {
                trackResult("Accept");
                notifyAccepted();
            } else if (Permission.READ_PHONE_STATE.cannotBeRequested(getActivity())) {
                trackResult("ShowPermissionDescription");
                showPermissionDescription(Permission.READ_PHONE_STATE);
            } else {
                trackResult("Decline");
                notifyDeclined();
            }
        }
    }

    @Analytics
    private void trackViewed() {
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new StubContext();
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();
        if (!(activity instanceof StubContext)) {
            AnalyticsTracker.from(activity).logEvent("PhonePermissionRequest_View", map);
        }
    }

    @Analytics
    private void trackDecision(String action) {
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new StubContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        // The step value is always "first", and the action is "Accept" or "Decline" from the
        // clicked button.
        map.put("step", String.valueOf("first"));
        map.put("Action", String.valueOf(action));
        if (!(activity instanceof StubContext)) {
            AnalyticsTracker.from(activity).logEvent("PhonePermissionRequest_Action", map);
        }
    }

    @Analytics
    private void trackResult(String action) {
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new StubContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf(action));
        if (!(activity instanceof StubContext)) {
            AnalyticsTracker.from(activity).logEvent("PhonePermissionResult_Action", map);
        }
    }

    private class GrantClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            trackDecision("Accept");
            List<Permission> permissions = new ArrayList<>();
            // The order matters, because the result check expects READ_PHONE_STATE second.
            permissions.add(Permission.CALL_PHONE);
            permissions.add(Permission.READ_PHONE_STATE);
            requestPermissions(permissions, RequestCode.READ_PHONE_STATE_PERMISSION);
        }
    }

    private class DeclineClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            trackDecision("Decline");
            // Skip notifies the host without requesting anything, so no permission result follows.
            notifyDeclined();
        }
    }
}
