package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Access gate that passes when every listed runtime permission is granted.
 */
public class PermissionAccess extends ContextualAccess {

    private final Context mContext;
    private final List<Permission> mPermissions;

    public PermissionAccess(Context context, List<Permission> permissions) {
        super(null);
        mContext = context;
        mPermissions = permissions;
    }

    @Override
    public void checkAccess() throws PermissionException {
        List<Permission> denied = getDeniedVitalPermissions(mContext, mPermissions);
        if (!denied.isEmpty()) {
            throw new PermissionException(denied);
        }
    }

    /**
     * The permissions of the list that are not granted, in the list's order; a null list gives an
     * empty result.
     */
    @NonNull
    public static List<Permission> getDeniedVitalPermissions(Context context, List<Permission> permissions) {
        List<Permission> denied = new ArrayList<>();
        if (permissions != null) {
            for (Permission permission : permissions) {
                if (!permission.isGranted(context)) {
                    denied.add(permission);
                }
            }
        }
        return denied;
    }

    public static class PermissionException extends AccessibilityException {

        private static final long serialVersionUID = 5139847710296104152L;
        private final List<Permission> mPermissions;

        public PermissionException(List<Permission> permissions) {
            super("Permissions denied: " + permissions);
            mPermissions = permissions;
        }

        /**
         * The permissions that are not granted; the user is asked for these.
         */
        public List<Permission> getPermissions() {
            return mPermissions;
        }
    }

    /**
     * Remembers which permissions the app has asked for, so that "never asked" can be told apart
     * from "denied for good". Kept in its own preferences file, so it outlives the process.
     */
    public static class History {

        private static final String PREFS_NAME = "permission_access_history";
        private static final String KEY_PREFIX = "requested_";

        private final SharedPreferences mPreferences;

        public History(Context context) {
            mPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        public boolean wasRequested(Permission permission) {
            return mPreferences.getBoolean(KEY_PREFIX + permission.getName(), false);
        }

        public void notifyRequested(Permission permission) {
            mPreferences.edit().putBoolean(KEY_PREFIX + permission.getName(), true).apply();
        }
    }
}
