package ru.pelraro.fragments.mailbox.newmail;

import android.support.v4.app.Fragment;

import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.RequestCode;

/**
 * Helper of the screens that pick addresses from the contacts: it asks for the permissions that
 * picking needs on behalf of its fragment, whose onRequestPermissionsResult gets the answer.
 */
public class FromEmailsListener {

    private final Fragment mFragment;

    public FromEmailsListener(Fragment fragment) {
        mFragment = fragment;
    }

    public void requestPermission(Permission permission) {
        permission.request(mFragment, RequestCode.GET_CONTACTS_PERMISSION);
    }
}
