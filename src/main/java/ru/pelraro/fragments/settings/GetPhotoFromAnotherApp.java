/*
 * Asks the system for any openable image from another app under the FILE_FROM_ANOTHER_APP request
 * code; the receiver goes unused.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.support.v4.app.Fragment;

import ru.pelraro.ui.RequestCode;

/**
 * Asks another app for an image.
 */
public class GetPhotoFromAnotherApp implements GetPhotoAction {

    @Override
    public void getPhoto(Fragment fragment, PhotoResultReceiver receiver) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
        fragment.startActivityForResult(intent, RequestCode.FILE_FROM_ANOTHER_APP.id());
    }
}
