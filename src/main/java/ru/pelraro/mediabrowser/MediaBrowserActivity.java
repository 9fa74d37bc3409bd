/*
 * A gallery screen that supplies its own browser and media fragments, plays custom open and close
 * transition animations, and closes right after creation when external storage write permission is
 * not granted.
 */
package ru.pelraro.mediabrowser;

import android.os.Bundle;

import com.my.mail.R;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.filemanager.BaseFragment;
import ru.pelraro.filemanager.GalleryActivity;
import ru.pelraro.filemanager.GalleryMediaFragment;
import ru.pelraro.mailbox.content.Permission;

public class MediaBrowserActivity extends GalleryActivity {

    @Override
    protected BaseFragment createBrowserFragment() {
        // The browser fragment gets the image cache from the default cache of this activity's
        // image loader repository.
        return new MediaBrowserFileFragment(ImageLoaderRepository.from(this).getDefaultCache().getImageCache());
    }

    @Override
    protected GalleryMediaFragment createMediaFragment() {
        return new MediaBrowserFragment();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.activity_open_in, R.anim.activity_exit_in);
        // The permission is checked after super.onCreate, so the base setup still runs before
        // finish() closes the screen.
        if (!Permission.WRITE_EXTERNAL_STORAGE.isGranted(this)) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Runs on every pause, so the exit animation also plays when another screen covers this
        // one.
        overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
    }
}
