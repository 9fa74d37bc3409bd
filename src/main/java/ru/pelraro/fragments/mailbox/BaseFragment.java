package ru.pelraro.fragments.mailbox;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.Fragment;

import java.util.List;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

/**
 * Common base of the app's support-library fragments.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Asks for the runtime permissions by their names; the answer comes to
     * onRequestPermissionsResult with the request code's id.
     */
    @TargetApi(Build.VERSION_CODES.M)
    protected void requestPermissions(List<Permission> permissions, RequestCode requestCode) {
        String[] names = new String[permissions.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = permissions.get(i).getName();
        }
        requestPermissions(names, requestCode.id());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResult(RequestCode.from(requestCode), resultCode, data);
        handleActivityResult(RequestCode.from(requestCode), resultCode, data);
    }

    /**
     * Result of an activity or dialog started with a RequestCode; subclasses switch on the code.
     */
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
    }

    /**
     * The same result for the screens that handle it under this name; called right after
     * onActivityResult(RequestCode, ...).
     */
    public void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
    }
}
