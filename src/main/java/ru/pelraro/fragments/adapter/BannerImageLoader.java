/*
 * Base for banner binders that load images through the shared default image cache. Each load is
 * sized by the ImageView's current height and reports to the given callback. Plain loads can show
 * the ad avatar placeholder, while loadWithTitle loads into an image view paired with a title
 * view.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoadCallback;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;
import ru.pelraro.util.bitmapfun.upgrade.ImageViewTarget;
import ru.pelraro.util.bitmapfun.upgrade.TextViewImageTarget;

public abstract class BannerImageLoader<T extends BannersAdapter.ImageBannerHolder> implements BannerBinder<T> {

    void load(ImageView imageView, String url, ImageLoadCallback callback) {
        loadImage(imageView, url, callback, true);
    }

    void loadImage(ImageView imageView, String url, ImageLoadCallback callback, boolean showPlaceholder) {
        Context context = imageView.getContext();
        ImageLoader mImageLoader = ImageLoaderRepository.from(context).getDefaultCache();
        ImageViewTarget target = new ImageViewTarget(imageView);
        if (showPlaceholder) {
            target.setPlaceholder(R.drawable.avatar_ad);
        }
        // getHeight is 0 until the view has been laid out, so the size passed depends on when bind
        // runs.
        mImageLoader.load(context, target, url, imageView.getHeight(), callback);
    }

    void loadWithTitle(ImageView imageView, String url, TextView textView, ImageLoadCallback callback) {
        Context context = imageView.getContext();
        ImageLoaderRepository.from(context).getDefaultCache()
                .load(context, new TextViewImageTarget(imageView, textView), url, imageView.getHeight(), callback);
    }

}
