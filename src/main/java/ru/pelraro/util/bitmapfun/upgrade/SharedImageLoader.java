package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * The loader of images that belong to no account (shared by all of them); its disk cache is left
 * out of clearing and of the total size.
 */
public class SharedImageLoader extends ImageLoader {

    public SharedImageLoader(Context context, @Nullable String login) {
        super(context, login);
    }
}
