package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import java.io.File;

import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Log;

/**
 * Starts the camera app with a new file to write the photo to; the path is handed to the receiver
 * before the camera starts.
 */
public class GetPhotoFromCamera implements GetPhotoAction {

    private static final Log LOG = Log.getLog(GetPhotoFromCamera.class);

    private static final String EXTRA_CAMERA_FACING = "android.intent.extras.CAMERA_FACING";

    private final boolean mFrontCamera;

    public GetPhotoFromCamera(boolean frontCamera) {
        mFrontCamera = frontCamera;
    }

    @Override
    public void getPhoto(Fragment fragment, PhotoResultReceiver receiver) {
        File photo = createPhotoFile(fragment.getContext());
        receiver.setPhotoFilePath(photo.getAbsolutePath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
        if (mFrontCamera) {
            intent.putExtra(EXTRA_CAMERA_FACING, 1);
        }
        LOG.d("take photo to " + photo);
        fragment.startActivityForResult(intent, RequestCode.TAKE_PHOTO.id());
    }

    /**
     * A new file per shot, named by time, in the app's external files when there are some, else in
     * its internal files.
     */
    static File createPhotoFile(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
    }
}
