/*
 * Finishes a thumbnail tile once its bitmap arrives. It shows the bitmap and works out its
 * displayed size after rotation. If the aspect layout accepts that size, it recomputes the tile
 * width from the tile's current height. A drawable without a bitmap gets a white broken-image icon
 * on a colored background instead. The holder is held through a WeakReference, so a result for a
 * collected holder is dropped.
 */
package ru.pelraro.fragments.mailbox.newmail.filepicker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.my.mail.R;

import java.lang.ref.WeakReference;

import ru.pelraro.filemanager.loaders.ThumbnailLoadListener;
import ru.pelraro.filemanager.thumbsource.ThumbnailSource;
import ru.pelraro.fragments.view.ScalingImageView;

public class ThumbnailImageLoadListener implements ThumbnailLoadListener<ScalingImageView> {

    private final int minWidth;
    private final int maxWidth;

    /**
     * minWidth and maxWidth are pixel bounds for the recomputed tile width.
     */
    public ThumbnailImageLoadListener(ThumbnailAdapter.ThumbnailViewHolder holder, int minWidth, int maxWidth) {
        this.viewRef = new WeakReference<>(holder);
        this.minWidth = minWidth;
        this.maxWidth = maxWidth;
    }

    private WeakReference<ThumbnailAdapter.ThumbnailViewHolder> viewRef;

    @Override
    public void onImageLoaded(@NonNull BitmapDrawable drawable, ThumbnailSource source, ScalingImageView view) {
        ThumbnailAdapter.ThumbnailViewHolder holder = viewRef.get();
        if (holder != null) {
            // A drawable with no bitmap is treated as a failed load.
            if ( drawable.getBitmap() != null ) {
                // Restores MATRIX, because showBrokenImage may have switched this recycled view to
                // CENTER_INSIDE.
                holder.getThumbnailView().setScaleType(ImageView.ScaleType.MATRIX);
                holder.getThumbnailView().setImageDrawable(drawable);

                AspectRatioFrameLayout aspectLayout = holder.getAspectLayout();
                // Rotations of 90 or 270 swap width and height.
                Point bitmapDimension = getRotatedSize(drawable.getBitmap(), holder.getThumbnailView().getImageRotation());

                // The layout is resized only when updateAspectSize returns true.
                if ( aspectLayout.updateAspectSize( bitmapDimension ) ) {
                    // Note that the rotated width and height are passed here.
                    resizeLayout(aspectLayout, bitmapDimension.x, bitmapDimension.y);
                }
            } else {
                showBrokenImage(holder);
            }
        }
    }

    private void showBrokenImage(@NonNull ThumbnailAdapter.ThumbnailViewHolder holder) {
        Context context = holder.getAspectLayout().getContext();
        // If no drawable is returned, nothing changes and the view stays cleared from binding.
        Drawable brokenDrawable = context.getDrawable(R.drawable.browser_broken_image);
        if ( brokenDrawable != null ) {
            brokenDrawable.setTint(ContextCompat.getColor(context, R.color.white));
            holder.getThumbnailView().setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            holder.getThumbnailView().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.filepicker_allmedia_btn_bg)));
            holder.getThumbnailView().setImageDrawable(brokenDrawable);
        }
    }

    private Point getRotatedSize(Bitmap bitmap, int degree) {
        if (degree == 90 || degree == 270) {
            return new Point (bitmap.getHeight(), bitmap.getWidth());
        } else {
            return new Point (bitmap.getWidth(), bitmap.getHeight());
        }
    }

    private void resizeLayout(AspectRatioFrameLayout layout, int imageWidth, int imageHeight) {
        ViewGroup.LayoutParams params = layout.getLayoutParams();

        // Keeps the image's aspect ratio at the current height. For example, a height of 200 with
        // a 400x300 image gives 200*400/300=266, which is then clamped to the width bounds. The
        // 1.0f forces float math, so the ratio is not lost to integer division.
        int adaptedWidth = (int) (params.height * 1.0f * imageWidth / imageHeight);
        params.width = Math.max(minWidth, Math.min(maxWidth, adaptedWidth));

        layout.setLayoutParams(params);
    }

}
