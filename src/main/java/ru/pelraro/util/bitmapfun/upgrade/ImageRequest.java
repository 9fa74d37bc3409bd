package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import ru.pelraro.mailbox.cmd.Command;

/**
 * Avatar loads for one address, through the image cache of the account that address belongs to.
 */
public interface ImageRequest {

    /**
     * Loads the avatar with no known url: the cache or the name-based fallback supplies it.
     */
    default void load(ImageView imageView, String name, Context context) {
        load(imageView, name, context, null);
    }

    void load(ImageView imageView, String name, Context context, @Nullable String url);

    void load(ImageView imageView, String name, Context context, @Nullable String url, ImageLoadTask task);

    /**
     * Shown while an avatar loads.
     */
    Bitmap getPlaceholderBitmap();

    /**
     * Shown when there is no avatar to load.
     */
    Bitmap getFallbackBitmap();

    /**
     * Avatar side in pixels.
     */
    int getSize();

    /**
     * A command that drops the cached avatars of the account, so they load afresh.
     */
    Command<?, ?> createRemoveCommand(Context context);
}
