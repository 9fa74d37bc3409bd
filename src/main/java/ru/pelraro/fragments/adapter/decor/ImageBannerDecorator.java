/*
 * For the row of one particular image banner, hides the error text and makes the ad image visible.
 * A holder that shows any other banner is left as it is.
 */
package ru.pelraro.fragments.adapter.decor;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import ru.pelraro.fragments.adapter.BannerBinder;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * An image ad that has content: its image shows and the error text of a failed load is hidden.
 */
public class ImageBannerDecorator implements BannerBinder<BannersAdapter.ImageBannerHolder> {

    private final AdvertisingBanner mBanner;

    private ImageBannerDecorator(AdvertisingBanner banner) {
        mBanner = banner;
    }

    public static ImageBannerDecorator create(@NonNull AdvertisingBanner banner, @NonNull Context context) {
        return new ImageBannerDecorator(banner);
    }

    @Override
    public void bind(@NonNull BannersAdapter.ImageBannerHolder holder) {
        // Compared by reference, so a holder recycled to a different banner keeps its current
        // state.
        if (holder.getBanner() != mBanner) {
            return;
        }
        // Both getters are null-checked, so a layout missing either view only skips that view.
        if (holder.getErrorText() != null) {
            holder.getErrorText().setVisibility(View.GONE);
        }
        if (holder.getAdImage() != null) {
            holder.getAdImage().setVisibility(View.VISIBLE);
        }
    }
}
