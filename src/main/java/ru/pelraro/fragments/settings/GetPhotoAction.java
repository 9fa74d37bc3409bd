package ru.pelraro.fragments.settings;

import android.support.v4.app.Fragment;

/**
 * One way of getting a photo; the result comes back to the fragment's onActivityResult.
 */
public interface GetPhotoAction {

    void getPhoto(Fragment fragment, PhotoResultReceiver receiver);
}
