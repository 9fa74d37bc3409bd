/*
 * Sets the advertising string on the label of the row showing one particular banner and makes that
 * label visible.
 */
package ru.pelraro.fragments.adapter.decor;

import android.support.annotation.NonNull;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannerBinder;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * Marks the row as an ad with its label.
 */
public class LabelBannerDecorator implements BannerBinder<BannersAdapter.LabelBannerHolder> {

    private final AdvertisingBanner mBanner;

    private LabelBannerDecorator(AdvertisingBanner banner) {
        mBanner = banner;
    }

    public static LabelBannerDecorator create(@NonNull AdvertisingBanner banner) {
        return new LabelBannerDecorator(banner);
    }

    @Override
    public void bind(@NonNull BannersAdapter.LabelBannerHolder holder) {
        // A holder recycled to another banner, or a layout without a label, is left as it is.
        if (holder.getBanner() != mBanner || holder.label == null) {
            return;
        }
        holder.label.setText(R.string.advertising);
        holder.label.setVisibility(View.VISIBLE);
    }
}
