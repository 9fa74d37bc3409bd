/*
 * Shows the vital permissions the user still lacks and lets them grant or skip them. The
 * permission list comes from the hosting activity's intent extra and is filtered down to the
 * denied ones each time it is needed. onResume and the permission result both re-check it, so the
 * fragment either reports acceptance or rebuilds one numbered line per missing permission. Each
 * line's info button opens a dialog whose OK button leads to the app's system settings page, and
 * the view, grant and settings taps are logged to analytics.
 */
package ru.pelraro.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.utils.safeutils.ActivityResolver;

public class VitalPermissionsFragment extends PermissionRequestFragment{

    /**
     * Holds one row per denied permission; populateMessageLines clears and refills it.
     */
    private LinearLayout messageContainer;
    /**
     * Skip hands the decline to the parent class without requesting anything.
     */
    private final View.OnClickListener skipListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            notifyDeclined();
        }
    };
    /**
     * Grant goes through trackFakeClick, which both requests the permissions and logs the action.
     */
    private View.OnClickListener grantListener = new View.OnClickListener() {
        @SuppressLint("NewApi")
        @Override
        public void onClick(View v) {
            trackFakeClick();
        }
    };
    /**
     * Set once the user taps grant and never cleared here; after that every row's info button is
     * shown, even when the system would not show a rationale.
     */
    private boolean actionTaken = false;

    @Nullable
    @Analytics
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment manager attaches the returned view to container
        // itself.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.vital_permissions_fragment, container, false);
        messageContainer = (LinearLayout) viewGroup.findViewById(R.id.message_container);
        viewGroup.findViewById(R.id.grand_permission).setOnClickListener(grantListener);
        viewGroup.findViewById(R.id.button_skip).setOnClickListener(skipListener);

        // Events are only logged while the fragment is attached to an activity
        ContextWrapper context = isAdded()?getActivity():new AnalyticsAware();
        Map<String, String> map = new LinkedHashMap<String, String>();
        if(!(context instanceof AnalyticsAware)){
            AnalyticsTracker.from(context).logEvent("PermissionsRequired_View", map);
        }
        return viewGroup;
    }

    @Override
    public void onResume() {
        // Re-checking on every resume covers the user coming back from the settings screen after
        // granting there.
        super.onResume();
        updateContent();
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Analytics
    public void trackFakeClick(){
        // Set before the request so rows rebuilt after the result show their info buttons.
        actionTaken = true;
        // The answer arrives in onRequestPermissionsResult, which calls updateContent.
        requestPermissions(getDeniedPermissions(), RequestCode.GET_VITAL_PERMISSIONS);

        ContextWrapper context = isAdded()?getActivity():new AnalyticsAware();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Action", String.valueOf("Enable"));
        if(!(context instanceof AnalyticsAware)){
            AnalyticsTracker.from(context).logEvent("PermissionsRequired_Action", map);
        }
    }

    /**
     * Ends with notifyAccepted once nothing is denied; otherwise redraws the rows, so a partly
     * granted request shrinks the list, e.g. three denied and one granted leaves rows 1 and 2.
     */
    private void updateContent() {
        if(getDeniedPermissions().isEmpty()){
           notifyAccepted();
        } else {
            populateMessageLines();
        }
    }

    @Analytics
    public void openAppSettings() {
        Intent intent = createAppSettingsIntent();
        // Launches only when some activity handles the settings intent; the event is logged either
        // way.
        if (resolveSettingsComponent() != null){
            startActivity(intent);
        }


        ContextWrapper context = isAdded()?getActivity():new AnalyticsAware();
        Map<String, String> map = new LinkedHashMap<String, String>();
        // Resolves the settings component again: "OKToSettings" when settings could open,
        // "OKClose" when the tap only closed the dialog.
        map.put("Action", String.valueOf(getDialogActionName()));

        if(!(context instanceof AnalyticsAware)){
            AnalyticsTracker.from(context).logEvent("PermissionReqInstr_Action", map);
        }
    }

    private ComponentName resolveSettingsComponent() {
        // Gives null through withDefault when no activity handles the intent.
        ComponentName component = ActivityResolver.from(getActivity())
                .resolveActivity(createAppSettingsIntent())
                .withDefault(null)
                .call();
        return component;
    }

    private String getDialogActionName() {
        return resolveSettingsComponent() == null? "OKClose" : "OKToSettings";
    }

    @NonNull
    public Intent createAppSettingsIntent() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // CLEAR_TASK only takes effect together with NEW_TASK, so settings start in a fresh task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The package URI selects this app's details page; getActivity() must be non-null, so call
        // this only while attached.
        intent.setData(Uri.parse("package:" + getActivity().getPackageName()));
        return intent;
    }

    private void populateMessageLines() {
        List<Permission> permissions = getDeniedPermissions();
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Clearing first keeps repeated calls, on each resume and each permission result, from
        // stacking duplicate rows.
        messageContainer.removeAllViews();

        for (int i = 0; i < permissions.size(); i++) {
            // Rows are numbered from 1: the first denied permission gets "1", the second "2".
            String lineNumber = String.valueOf(i+1);
            String messageText =  getString(permissions.get(i).getPermissionLabel());
            // The description resource is a format string that receives the app name as its
            // argument.
            String description = getString(permissions.get(i).getDescription(), getString(R.string.about_dialog_app_name));
            messageContainer.addView(createMessageLine(inflater, lineNumber, messageText, description));
        }
    }

    @NonNull
    private RelativeLayout createMessageLine(LayoutInflater inflater, String lineNumber, String messageText, String description) {
        // Inflated without a parent, so the XML root's layout params are dropped; the next line
        // sets them to fill the width.
        RelativeLayout messageLine = (RelativeLayout) inflater.inflate(R.layout.permission_message_line, null);
        messageLine.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView messageNumberView = (TextView) messageLine.findViewById(R.id.message_line_number);
        messageNumberView.setText(lineNumber+".");
        TextView messageTextView = (TextView) messageLine.findViewById(R.id.message_text);
        messageTextView.setText(messageText);
        View messageDescriptionButton = messageLine.findViewById(R.id.message_desc_button);
        messageDescriptionButton.setOnClickListener(new PermissionDescriptionClickListener(description));
        // Visibility is worked out from the whole denied list, so every row gets the same state;
        // INVISIBLE keeps the button's space in the row.
        messageDescriptionButton.setVisibility(allShouldShowRationale(getDeniedPermissions()) || actionTaken ? View.VISIBLE : View.INVISIBLE);
        return messageLine;
    }

    @SuppressWarnings("unchecked")
    private List<Permission> getDeniedPermissions() {
        // The activity intent must carry the permission list as a serializable ArrayList under
        // "extra_permissions"; the filtering reruns on each call, so it reflects grants made
        // since.
        ArrayList<Permission> permissionList = (ArrayList<Permission>) getActivity().getIntent().getSerializableExtra("extra_permissions");
        return PermissionAccess.getDeniedVitalPermissions(getActivity(), permissionList);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean allShouldShowRationale(List<Permission> permissions) {
        // Starts true and ANDs each result: an empty list gives true, and [true, false] gives
        // false.
        boolean allShouldShowRationale = true;
        for (Permission permission : permissions) {
            allShouldShowRationale &= permission.shouldShowRationale(getActivity());
        }
        return allShouldShowRationale;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Refreshes for any request code, not just GET_VITAL_PERMISSIONS.
        updateContent();
    }

    /**
     * Carries one row's description text into the dialog it opens.
     */
    private class PermissionDescriptionClickListener implements View.OnClickListener {

        private final String description;

        private PermissionDescriptionClickListener(String description) {
            this.description = description;
        }

        @Override
        public void onClick(View v) {
            DialogBuilder builder = new DialogBuilder(getActivity());
            builder.setTitle(R.string.permissions_dialog_title)
                    .setMessage(description)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK closes the dialog and tries to open app settings, logging which
                            // of the two happened.
                            openAppSettings();
                        }
                    })
                    .create()
                    .show();
        }
    }
}
