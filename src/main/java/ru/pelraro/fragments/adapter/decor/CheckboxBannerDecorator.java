/*
 * Puts the banner's icon into the checkbox slot of the row showing one particular banner. With no
 * icon URL the ad avatar drawable is set directly. Otherwise the default image cache loads the URL
 * into the checkbox view, with the ad avatar as placeholder.
 */
package ru.pelraro.fragments.adapter.decor;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.my.mail.R;

import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.fragments.adapter.BannerBinder;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.util.bitmapfun.upgrade.ImageViewTarget;

/**
 * Shows the ad's icon in the avatar (checkbox) place of the row; without an icon the ad avatar
 * stands there.
 */
public class CheckboxBannerDecorator implements BannerBinder<BannersAdapter.CheckboxBannerHolder> {

    private final AdvertisingBanner mBanner;
    /**
     * Null means no icon, and bind then shows the fixed ad avatar without starting any load.
     */
    @Nullable
    private String mIconUrl;

    private CheckboxBannerDecorator(AdvertisingBanner banner) {
        mBanner = banner;
    }

    public static CheckboxBannerDecorator create(@NonNull AdvertisingBanner banner) {
        return new CheckboxBannerDecorator(banner);
    }

    public CheckboxBannerDecorator withIconUrl(@Nullable String iconUrl) {
        mIconUrl = iconUrl;
        return this;
    }

    @Override
    public void bind(@NonNull BannersAdapter.CheckboxBannerHolder holder) {
        // The reference comparison skips holders recycled to another banner, and a layout without
        // the checkbox view gets nothing.
        if (holder.getBanner() != mBanner || holder.checkbox == null) {
            return;
        }
        if (mIconUrl == null) {
            holder.checkbox.setImageResource(R.drawable.avatar_ad);
            return;
        }
        // The placeholder covers the view until the load completes; getHeight() is 0 before
        // layout, so the size passed to load is then 0.
        ImageViewTarget target = new ImageViewTarget(holder.checkbox);
        target.setPlaceholder(R.drawable.avatar_ad);
        ImageLoaderRepository.from(holder.checkbox.getContext()).getDefaultCache()
                .load(holder.checkbox.getContext(), target, mIconUrl, holder.checkbox.getHeight(), null);
    }
}
