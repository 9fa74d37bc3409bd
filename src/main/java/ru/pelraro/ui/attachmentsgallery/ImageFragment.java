/*
 * Shows one image attachment on a gallery page. onCreateView shows the previously downloaded file
 * when it still exists; otherwise, on a fresh creation, it starts LoadImageEvent. When the
 * download completes, onImageLoaded records the path and decodes the file into the view if the
 * view is still alive. The path goes into the instance state, so a recreated page skips the
 * download. The long-press dialog targets this page, and saveToCloud adds a tagged progress dialog
 * fragment.
 */
package ru.pelraro.ui.attachmentsgallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.util.Collections;
import java.util.Map;

import ru.pelraro.ctrl.dialogs.AttachmentActionsDialog;
import ru.pelraro.ctrl.dialogs.SaveMultipleToCloudProgress;
import ru.pelraro.ctrl.dialogs.SaveToCloudBaseProgress;
import ru.pelraro.fragments.mailbox.AbstractSaveAttachesEvent;
import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.ui.RequestCode;

/**
 * Gallery page of an image attachment: the image is downloaded and shown fitted to the screen. A
 * long press offers the actions of AttachmentActionsDialog, when the holder enables them.
 */
public class ImageFragment extends AttachFragment {

    /**
     * These tags let findFragmentByTag detect a dialog that is already showing, so saveToCloud
     * never adds a second progress dialog.
     */
    private static final String TAG_ACTIONS_DIALOG = "attachment_actions_dialog";
    private static final String TAG_SAVE_TO_CLOUD = "SAVE_ATTACH_TO_CLOUD";

    /**
     * Set to null in onDestroyView, because a download can finish after the view is gone.
     */
    private ImageView mImageView;
    /**
     * The downloaded file, kept across recreation so the image is not loaded again.
     */
    private String mImagePath;

    public static ImageFragment newInstance(AttachPagerAdapter.AttachHolder holder, String messageId, String account) {
        ImageFragment fragment = new ImageFragment();
        fragment.setArguments(createArguments(holder, messageId, account));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mImagePath = savedInstanceState.getString("image_path");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mImageView = new ImageView(getContext());
        mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Without enabled actions no listener is set, so a long press does nothing.
        if (getAttachHolder().isActionsEnabled()) {
            mImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showActions();
                    return true;
                }
            });
        }
        // The file may have been removed since it was saved, so its existence is checked before
        // decoding. A new download starts only when there is no restored state.
        if (mImagePath != null && new File(mImagePath).exists()) {
            showImage(mImagePath);
        } else if (savedInstanceState == null) {
            runAccessEvent(new LoadImageEvent(this));
        }
        return mImageView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mImageView = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This stays null until the first download has finished.
        outState.putString("image_path", mImagePath);
    }

    private void showActions() {
        AttachmentActionsDialog dialog = new AttachmentActionsDialog();
        // The dialog gets this page as its target fragment, with request code 0.
        dialog.setTargetFragment(this, 0);
        dialog.show(getFragmentManager(), TAG_ACTIONS_DIALOG);
    }

    /**
     * Only mail attachments can be copied to the cloud; other kinds are left as they are.
     */
    public void saveToCloud() {
        AttachInformation attach = getAttach();
        if (!(attach instanceof Attach) || getFragmentManager().findFragmentByTag(TAG_SAVE_TO_CLOUD) != null) {
            return;
        }
        SaveToCloudBaseProgress progressDialog = SaveMultipleToCloudProgress.newInstanceForAttach(getResources(), (Attach) attach);
        progressDialog.setTargetWithRequestCode(this, RequestCode.SAVE_TO_CLOUD);
        // commitAllowingStateLoss avoids the exception that commit throws once the state is saved,
        // at the cost of possibly losing the dialog.
        getFragmentManager().beginTransaction()
                .add(progressDialog, TAG_SAVE_TO_CLOUD)
                .commitAllowingStateLoss();
    }

    private void onImageLoaded(File file) {
        // The path is kept even when there is no view, so the next onCreateView shows the file
        // without loading it again.
        mImagePath = file.getAbsolutePath();
        if (mImageView != null) {
            showImage(mImagePath);
        }
    }

    /**
     * Decoded at the largest power-of-two reduction that still covers the screen.
     */
    private void showImage(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The bounds-only decode reads the image size without allocating pixels.
        BitmapFactory.decodeFile(path, bounds);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Each axis gets its own factor, and the smaller one wins. For example, factors 4 by width
        // and 2 by height give 2, so neither side falls below the screen.
        options.inSampleSize = Math.min(
                ImageResizeUtils.calculateInSampleSize(bounds.outWidth, metrics.widthPixels),
                ImageResizeUtils.calculateInSampleSize(bounds.outHeight, metrics.heightPixels));
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // decodeFile returns null for a file it cannot decode, which leaves the view without an
        // image.
        mImageView.setImageBitmap(bitmap);
    }

    /**
     * Static, so the serializable event holds no hidden reference to an enclosing fragment.
     */
    private static class LoadImageEvent extends AbstractSaveAttachesEvent<ImageFragment> {

        private static final long serialVersionUID = -6480725316923841187L;

        LoadImageEvent(ImageFragment owner) {
            super(owner, Collections.singletonList(owner.getAttach()), owner.getMessageId(), owner.getAccount());
        }

        @Override
        public void onSuccessComplete(ImageFragment fragment, String dirFullPath, Map<String, File> dataSet) {
            if (!dataSet.isEmpty()) {
                // Exactly one attachment was requested, so the first value of the map is its file.
                fragment.onImageLoaded(dataSet.values().iterator().next());
            }
        }
    }
}
