/*
 * Lists the ways to get a photo in a pick-from-list dialog, each pairing a label with an action
 * object and the permissions it needs. getActions picks which constants to offer, and takePhoto
 * checks any permissions before handing off to the action.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.ctrl.dialogs.ActionListDialog;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.PermissionAccess;

public enum ChoosePhotoActions implements ActionListDialog.ListAction {

    /**
     * CAMERA and FRONT_CAMERA share one label and differ only in the flag passed to
     * GetPhotoFromCamera.
     */
    CAMERA(R.string.mapp_from_camera,
            new GetPhotoFromCamera(false)),
    FRONT_CAMERA(R.string.mapp_from_camera,
            new GetPhotoFromCamera(true)),
    /**
     * The only constant that lists a permission; the others run without a permission check.
     */
    GALLERY(R.string.mapp_from_gallery,
            new GetPhotoFromGallery(),
            Permission.WRITE_EXTERNAL_STORAGE),
    OTHER_APP(R.string.mapp_attach_select_from_another_app,
            new GetPhotoFromAnotherApp());

    int resId;
    final GetPhotoAction mGetPhotoAction;
    final List<Permission> mPermissions;

    ChoosePhotoActions(int resId, GetPhotoAction action, Permission... permissions) {
        this.resId = resId;
        mGetPhotoAction = action;
        // Copies the varargs into a list; when no permissions are given the list is empty and
        // takePhoto skips the check.
        mPermissions = new ArrayList<>(Arrays.asList(permissions));
    }

    @Override
    public String toString(Context context) {
        return context.getResources().getString(resId);
    }

    @Override
    public int getId() {
        // The id is the declaration position, so reordering the constants changes each action's
        // id.
        return ordinal();
    }

    @Override
    public int getIconResId() {
        return 0;
    }

    @Override
    public String getTag(Context context) {
        return null;
    }

    public void takePhoto(Fragment fragment, PhotoResultReceiver callback) throws PermissionAccess.PermissionException {
        // If checkAccess throws PermissionException, it propagates out and getPhoto is not called.
        if (!mPermissions.isEmpty()) {
            PermissionAccess pa = new PermissionAccess(fragment.getActivity(), mPermissions);
            pa.checkAccess();
        }
        mGetPhotoAction.getPhoto(fragment, callback);
    }

    public static ChoosePhotoActions[] getActions(boolean isMarshmallow, boolean frontCamera) {
        // The front-camera flag takes precedence: getActions(true, true) and getActions(false,
        // true) both give FRONT_CAMERA, GALLERY, OTHER_APP, while getActions(false, false) gives
        // only GALLERY and OTHER_APP.
        if (frontCamera) {
            return new ChoosePhotoActions[]{FRONT_CAMERA, GALLERY, OTHER_APP};
        }
        if (isMarshmallow) {
            return new ChoosePhotoActions[]{CAMERA, GALLERY, OTHER_APP};
        }
        return new ChoosePhotoActions[]{GALLERY, OTHER_APP};
    }
}
