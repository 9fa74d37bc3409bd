/*
 * Avatar image load task that is never cached and can fall back to a chosen bitmap. When same is
 * true, the fallback is the given current bitmap; otherwise it is the loading bitmap. If the
 * chosen bitmap is null, the parent task's fallback is used.
 */
package ru.pelraro.fragments.adapter;

import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import ru.pelraro.util.bitmapfun.upgrade.ImageLoadTask;

public class AvatarBitmapTask extends ImageLoadTask {

    @Nullable
    private final Bitmap bitmap;

    public AvatarBitmapTask(ImageView imageView, Bitmap loadingBitmap, Bitmap emptyBitmap,
                            @Nullable Bitmap asCurrent, boolean same) {
        super(imageView, loadingBitmap, emptyBitmap);
        bitmap = same ? asCurrent :loadingBitmap;
    }

    @Override
    public Bitmap getFallbackBitmap() {
        if (bitmap == null) {
            return super.getFallbackBitmap();
        }
        return bitmap;
    }

    @Override
    protected boolean isCacheable() {
        return false;
    }


}
