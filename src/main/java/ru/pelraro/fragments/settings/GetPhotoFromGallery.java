/*
 * Starts the app's own media browser for a result under the FILE_FROM_GALLERY_BROWSER request
 * code; unlike the camera action it passes nothing to the receiver.
 */
package ru.pelraro.fragments.settings;

import android.content.Intent;
import android.support.v4.app.Fragment;

import ru.pelraro.mediabrowser.MediaBrowserActivity;
import ru.pelraro.ui.RequestCode;

/**
 * Opens the app's gallery; the chosen files come back as "EXT_FILE_SET".
 */
public class GetPhotoFromGallery implements GetPhotoAction {

    @Override
    public void getPhoto(Fragment fragment, PhotoResultReceiver receiver) {
        Intent intent = new Intent(fragment.getContext(), MediaBrowserActivity.class);
        fragment.startActivityForResult(intent, RequestCode.FILE_FROM_GALLERY_BROWSER.id());
    }
}
