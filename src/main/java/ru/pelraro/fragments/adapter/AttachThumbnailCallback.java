/*
 * Listens for an attachment thumbnail load and updates one attachment row. While loading it shows
 * a placeholder; when the image arrives it sets the rotation, cross-fades from the current
 * drawable and shows the thumbnail layout. It then sizes the thumbnail container to the image's
 * aspect ratio at a fixed height, with the width clamped between resource limits. The row holder
 * is held through a weak reference, so a result that arrives after the holder is collected is
 * dropped.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.my.mail.R;

import java.lang.ref.WeakReference;

import ru.pelraro.filemanager.thumbnail.ThumbnailDrawable;
import ru.pelraro.fragments.view.AutoRotateImageView;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoadListener;
import ru.pelraro.util.bitmapfun.upgrade.LoadingImages;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "ThumbnailLoadedListener")
public class AttachThumbnailCallback extends ImageLoadListener {

    private static final Log LOG = Log.getLog(AttachThumbnailCallback.class);

    private final int minWidth;
    private final int maxWidth;
    private final int thumbHeight;
    private final WeakReference<AttachBinder.BaseAttachHolder> holderRef;

    public AttachThumbnailCallback(Context context, AttachBinder.BaseAttachHolder holder) {
        // The base listener gets the thumbnail view, which getImageView returns for the
        // placeholder step.
        super(holder.thumbnail);
        Resources resources = context.getResources();
        // Pixel sizes are read once, so later resource changes do not affect this listener.
        this.minWidth = resources.getDimensionPixelOffset(R.dimen.attachment_min_width);
        this.maxWidth = resources.getDimensionPixelOffset(R.dimen.attachment_max_width);
        this.thumbHeight = resources.getDimensionPixelOffset(R.dimen.attachment_height);
        this.holderRef = new WeakReference<>(holder);
    }

    @Override
    public void onLoadingStarted(LoadingImages.PlaceholderDrawable drawable) {
        ImageView imageView = getImageView();
        // The view can be gone by the time loading starts; then the placeholder is skipped.
        if (imageView != null) {
            imageView.setImageDrawable(drawable);
        }
    }

    @Override
    public void onImageLoaded(ThumbnailDrawable bitmapDrawable) {
        AttachBinder.BaseAttachHolder holder = holderRef.get();
        if (holder != null) {
            // Orientation must be set first because resizeToImage reads it from the view.
            holder.thumbnail.setOrientation(bitmapDrawable.getOrientation());
            LOG.d("holder.mThumbnail.getDrawable() = " + holder.thumbnail.getDrawable() +
                    " bitmapDrawable = " + bitmapDrawable);
            // If something is already shown, such as the placeholder, it fades into the new image
            // over 200 ms instead of switching abruptly.
            if (holder.thumbnail.getDrawable() != null) {
                TransitionDrawable transitionDrawable = new TransitionDrawable(
                        new Drawable[]{holder.thumbnail.getDrawable(), bitmapDrawable});
                transitionDrawable.setCrossFadeEnabled(true);
                holder.thumbnail.setImageDrawable(transitionDrawable);
                transitionDrawable.startTransition(200);
            } else {
                holder.thumbnail.setImageDrawable(bitmapDrawable);
            }
            holder.thumbnail.setBackgroundResource(R.drawable.preview_animation);
            holder.icon.setImageDrawable(null);
            holder.thumbnailLayout.setVisibility(View.VISIBLE);
            resizeToImage(holder.thumbnail, bitmapDrawable, holder.bigThumbnailContainer);
        }
    }

    private void resizeToImage(
            AutoRotateImageView imageView,
            BitmapDrawable bitmapDrawable,
            View bigThumbnailContainer) {
        final float width;
        // Unrotated images use the bitmap size. Images turned by 90 or 270 degrees use it with
        // width and height swapped.
        if (imageView.getOrientation() % 180 == 0) {
            width = computeWidth(bitmapDrawable.getBitmap());
        } else {
            Bitmap bitmap = bitmapDrawable.getBitmap();
            width = computeScaledWidth(bitmap.getHeight(), bitmap.getWidth());
        }
        bigThumbnailContainer.setLayoutParams(new RelativeLayout.LayoutParams((int) width, thumbHeight));
    }

    private int computeWidth(Bitmap bitmap) {
        return computeScaledWidth(bitmap.getWidth(), bitmap.getHeight());
    }

    private int computeWidthFromMatrix(Matrix imageMatrix) {
        final float[] values = new float[9];
        imageMatrix.getValues(values);
        return computeScaledWidth(values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
    }

    /**
     * Shrinks the width by the same factor that brings the height down to thumbHeight, then clamps
     * it. For example, with thumbHeight 100, a 400×200 image gives round(400 × 0.5) = 200 before
     * clamping. Images no taller than thumbHeight are not scaled up.
     */
    private int computeScaledWidth(float width, float height) {
        if (height > thumbHeight) {
            width = Math.round(width * (thumbHeight / height));
        }
        width = Math.max(minWidth, width);
        return Math.round(Math.min(maxWidth, width));
    }
}
