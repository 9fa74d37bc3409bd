/*
 * Adapts one ImageLoader to the ImageRequest interface: each call forwards to that loader, which
 * owns the bitmaps, caches and executor, and the avatar side comes from the account_avatar_size
 * dimension.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.Nullable;
import android.widget.ImageView;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.Command;

/**
 * Avatar request of one address, loaded through the given account's loader with that loader's
 * placeholder and default avatar. A null url shows the default avatar.
 */
public class AccountImageRequest implements ImageRequest {

    private final ImageLoader mLoader;
    private final String mEmail;

    public AccountImageRequest(ImageLoader loader, String email) {
        mLoader = loader;
        mEmail = email;
    }

    @Override
    public void load(ImageView imageView, String name, Context context, @Nullable String url) {
        // Each call gets a fresh task whose loading bitmap is the loader's placeholder and whose
        // empty bitmap is its default avatar, shown for a null url or a failed load.
        load(imageView, name, context, url, new ImageLoadTask(imageView, getPlaceholderBitmap(), getFallbackBitmap()));
    }

    @Override
    public void load(ImageView imageView, String name, Context context, @Nullable String url, ImageLoadTask task) {
        // The side is read through the view's own context and passed as both width and height,
        // giving a square decode.
        mLoader.load(task, url, getSize(imageView.getContext()));
    }

    @Override
    public Bitmap getPlaceholderBitmap() {
        return mLoader.getPlaceholderImage();
    }

    @Override
    public Bitmap getFallbackBitmap() {
        return mLoader.getDefaultAvatar();
    }

    @Override
    public int getSize() {
        // Without a view, the loader's application context supplies the dimension.
        return getSize(mLoader.getContext());
    }

    @Override
    public Command<?, ?> createRemoveCommand(Context context) {
        return mLoader.createRemoveCommand(context);
    }

    private static int getSize(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.account_avatar_size);
    }
}
