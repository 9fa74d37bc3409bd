/*
 * Styles the row of one particular advertising banner. The decorator is built with create, given
 * drawable resources through the chained with-setters, and then applies them to the row root and
 * the install button. It does so only when bind receives a holder that shows that same banner
 * object.
 */
package ru.pelraro.fragments.adapter.decor;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.adapter.BannerBinder;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Gives an ad row its look: the background of the row and of its call-to-action button.
 */
public class AdBannerDecorator implements BannerBinder<BannersAdapter.AdBannerHolder> {

    private final AdvertisingBanner mBanner;
    /**
     * Zero, the default int value, stands for not set; bind skips any resource left at 0.
     */
    @DrawableRes
    private int mBackgroundRes;
    @DrawableRes
    private int mButtonBackgroundRes;

    private AdBannerDecorator(AdvertisingBanner banner) {
        mBanner = banner;
    }

    public static AdBannerDecorator create(@NonNull AdvertisingBanner banner, @NonNull Context context) {
        return new AdBannerDecorator(banner);
    }

    public AdBannerDecorator withBackgroundRes(@DrawableRes int backgroundRes) {
        mBackgroundRes = backgroundRes;
        return this;
    }

    public AdBannerDecorator withButtonBackgroundRes(@DrawableRes int buttonBackgroundRes) {
        mButtonBackgroundRes = buttonBackgroundRes;
        return this;
    }

    /**
     * A resource of 0 leaves the background as the layout has it.
     */
    @Override
    public void bind(@NonNull BannersAdapter.AdBannerHolder holder) {
        // Holders are reused for other rows, so the banner is compared by reference and a holder
        // now showing a different banner is left untouched.
        if (holder.getBanner() != mBanner) {
            return;
        }
        // Each view is null-checked, so a layout that lacks the root or the install button just
        // skips that part.
        if (mBackgroundRes != 0 && holder.itemRoot != null) {
            holder.itemRoot.setBackgroundResource(mBackgroundRes);
        }
        if (mButtonBackgroundRes != 0 && holder.installButton != null) {
            holder.installButton.setBackgroundResource(mButtonBackgroundRes);
        }
    }
}
