/*
 * Maps a fixed set of Android runtime permissions to a label string and a description string, and
 * wraps checking, requesting and tracking each one. Every request path calls notifyRequested
 * first, which records the permission in an access history held by MailApplication.
 * shouldShowRationale reads that history back, so a permission never requested counts as showable
 * even when the platform's rationale flag is false. cannotBeRequested is the inverse: it is true
 * once the permission has been requested and the platform no longer reports a rationale.
 */
package ru.pelraro.mailbox.content;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import com.my.mail.R;

import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.ui.RequestCode;

public enum Permission {
    WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_external_storage,
            R.string.permission_external_storage_description),
    READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE, R.string.permission_phone_state,
            R.string.permission_phone_state_description),
    READ_CONTACTS(Manifest.permission.READ_CONTACTS, R.string.permission_show_contacts,
            R.string.permission_contacts_description),
    /**
     * READ_CONTACTS and WRITE_CONTACTS share both string resources, and CALL_PHONE below reuses
     * the phone state description, so a UI built from these values shows the same text for those
     * pairs.
     */
    WRITE_CONTACTS(Manifest.permission.WRITE_CONTACTS, R.string.permission_show_contacts,
            R.string.permission_contacts_description),
    USE_FINGERPRINT(Manifest.permission.USE_FINGERPRINT, R.string.permission_use_fingerprint,
            R.string.permission_fingerprint_description),
    ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, R.string.permission_get_location,
            R.string.permission_get_location_description),
    ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION, R.string.permission_get_location,
            R.string.permission_get_location_description),
    CALL_PHONE(Manifest.permission.CALL_PHONE, R.string.call_phone,
            R.string.permission_phone_state_description);

    @StringRes
    private final int mText;
    @StringRes
    private final int mDescription;
    private final String mPermissionName;

    Permission(String permissionName, @StringRes int text, @StringRes int description) {
        mPermissionName = permissionName;
        mText = text;
        mDescription = description;
    }

    @StringRes
    public int getPermissionLabel() {
        return mText;
    }

    @StringRes
    public int getDescription() {
        return mDescription;
    }

    public String getName() {
        return mPermissionName;
    }

    /**
     * True only when the permission is not granted and either the platform suggests a rationale or
     * this app has never requested it.
     */
    public boolean shouldBeRequested(@NonNull Activity activity) {
        return !isGranted(activity) && shouldShowRationale(activity);
    }

    /**
     * Ignores whether the permission is already granted, so a granted permission that was
     * requested earlier can also return true here.
     */
    public boolean cannotBeRequested(@NonNull Activity activity) {
        return !shouldShowRationale(activity);
    }

    public boolean isGranted(@NonNull Context context) {
        int check;
        // On M and later the compat check is used; on older releases the check runs against the
        // Binder calling pid and uid, and any RuntimeException is treated as not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            check = ContextCompat.checkSelfPermission(context, getName());
        } else {
            try {
                check = context.checkPermission(getName(), Binder.getCallingPid(), Binder.getCallingUid());
            } catch (RuntimeException e) {
                return false;
            }
        }
        return PackageManager.PERMISSION_GRANTED == check;
    }

    public boolean shouldShowRationale(@NonNull Activity activity) {
        // The second operand makes a first-time request count as showable, because the platform
        // flag is false before any request has been made.
        return ActivityCompat.shouldShowRequestPermissionRationale(activity, mPermissionName)
                // не было request
                || !getAccessHistory(activity).wasRequested(this);
    }

    public void notifyRequested(@NonNull Context context) {
        getAccessHistory(context).notifyRequested(this);
    }

    /**
     * Casts the application context, so the app's Application class must be MailApplication or
     * this throws ClassCastException.
     */
    private PermissionAccess.History getAccessHistory(@NonNull Context context) {
        return ((MailApplication) context.getApplicationContext()).getPermissionsAccessHistory();
    }

    /**
     * Does nothing when already granted; otherwise it marks the permission as requested before
     * asking, so shouldShowRationale sees it as requested afterwards, and the result goes to the
     * activity with requestCode.id().
     */
    public void request(@NonNull Activity activity, RequestCode requestCode) {
        if (!isGranted(activity)) {
            notifyRequested(activity);
            ActivityCompat.requestPermissions(activity, new String[]{
                    getName()
            }, requestCode.id());
        }
    }

    /**
     * The grant check and the history use the host activity, while the system dialog result is
     * delivered to the fragment itself.
     */
    public void request(@NonNull Fragment fragment, RequestCode requestCode) {
        FragmentActivity activity = fragment.getActivity();
        if (!isGranted(activity)) {
            notifyRequested(activity);
            fragment.requestPermissions(new String[]{
                    getName()
            }, requestCode.id());
        }
    }

    /**
     * Builds the names in list order and marks each permission as requested as a side effect, so
     * call it only right before the names are passed to a real request.
     */
    public static String[] permissionsToNames(@NonNull Context context, List<Permission> permissions) {
        String[] result = new String[permissions.size()];
        for (int i = 0; i < permissions.size(); i++) {
            Permission permission = permissions.get(i);
            permission.notifyRequested(context);
            result[i] = permission.getName();
        }
        return result;
    }
}
