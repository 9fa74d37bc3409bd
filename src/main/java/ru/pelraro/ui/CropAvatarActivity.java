/*
 * Builds the avatar in onCreate before any view exists. cropSquare decodes the picture twice,
 * bounds first and then a subsampled bitmap, and cuts it into a square; only a successful crop
 * gets the preview and the two buttons. A failed read or a failed save both finish with RESULT_OK
 * and an empty path, while cancel finishes with RESULT_CANCELED and no data, so callers must test
 * the path as well as the result code.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.my.mail.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.pelraro.mailbox.cmd.resize.ImageResizeUtils;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Cuts a square avatar out of the picture given under "extra_input_stream_wrapper" (an
 * InputStreamWrapper): the centre square of the upright picture, scaled down to AVATAR_SIDE. On
 * confirm it is written as a JPEG and its path returned under "extra_file_path"; a picture that
 * cannot be read returns an empty path.
 */
@LogConfig(logLevel = Level.D, logTag = "CropAvatarActivity")
public class CropAvatarActivity extends BaseMailActivity {

    private static final Log LOG = Log.getLog(CropAvatarActivity.class);
    private static final int AVATAR_SIDE = 600;

    /**
     * Non-null whenever the buttons exist, because onCreate returns before building them when the
     * crop fails.
     */
    private Bitmap mAvatar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InputStreamWrapper source = (InputStreamWrapper) getIntent().getSerializableExtra("extra_input_stream_wrapper");
        mAvatar = source == null ? null : cropSquare(source);
        if (mAvatar == null) {
            // Returns before setContentView, so the activity finishes without ever showing a
            // layout.
            finishWithPath("");
            return;
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView preview = new ImageView(this);
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        preview.setImageBitmap(mAvatar);
        // Height 0 with weight 1 lets the preview take all the space left above the button row.
        root.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        Button done = new Button(this);
        done.setText(R.string.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithPath(saveAvatar());
            }
        });
        // Equal weights with zero width split the row into two halves.
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(done, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        root.addView(buttons);
        setContentView(root);
    }

    private void finishWithPath(String path) {
        Intent data = new Intent();
        data.putExtra("extra_file_path", path);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private Bitmap cropSquare(InputStreamWrapper source) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            decode(source, bounds);
            // A bounds-only decode fills outWidth and outHeight without allocating pixels; an
            // unreadable stream leaves them non-positive, which ends the crop here.
            int side = Math.min(bounds.outWidth, bounds.outHeight);
            if (side <= 0) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = ImageResizeUtils.calculateInSampleSize(side, AVATAR_SIDE);
            Bitmap picture = decode(source, options);
            if (picture == null) {
                return null;
            }
            int pictureSide = Math.min(picture.getWidth(), picture.getHeight());
            // Scale only shrinks. A decoded 1500x1000 picture gives pictureSide 1000 and scale
            // 0.6, so the centre square starting at x 250, y 0 becomes 600x600. A 400x400 result
            // keeps scale 1 and stays 400x400.
            float scale = Math.min(1f, (float) AVATAR_SIDE / pictureSide);
            Matrix matrix = new Matrix();
            // The matrix rotates by the angle ImageResizeUtils reads for the file path and then
            // scales; createBitmap applies both to the cropped square in one pass.
            matrix.postRotate(ImageResizeUtils.getRotation(source.getFilePath()));
            matrix.postScale(scale, scale);
            return Bitmap.createBitmap(picture, (picture.getWidth() - pictureSide) / 2,
                    (picture.getHeight() - pictureSide) / 2, pictureSide, pictureSide, matrix, true);
        } catch (IOException | OutOfMemoryError e) {
            // OutOfMemoryError is caught along with IOException, so a picture too large to decode
            // ends like an unreadable one instead of crashing the screen.
            LOG.e("Unable to read the picture", e);
            return null;
        }
    }

    /**
     * Opens a new stream on every call, because cropSquare decodes twice and the bounds pass
     * consumes the first stream; the finally block closes it even when decoding fails.
     */
    private Bitmap decode(InputStreamWrapper source, BitmapFactory.Options options) throws IOException {
        InputStream in = source.openInputStream(this);
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }
    }

    /**
     * The file sits in the cache directory under a fixed name; each crop replaces the previous one.
     */
    private String saveAvatar() {
        File file = new File(getCacheDir(), "avatar.jpg");
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                // JPEG quality 90 on the 0 to 100 scale; the finally block closes the stream even
                // if compress throws.
                mAvatar.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            LOG.e("Unable to save the avatar", e);
            return "";
        }
    }
}
