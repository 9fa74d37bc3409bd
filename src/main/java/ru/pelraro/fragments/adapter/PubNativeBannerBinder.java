package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import java.util.List;

import ru.pelraro.fragments.adapter.decor.CheckboxBannerDecorator;
import ru.pelraro.fragments.adapter.decor.LabelBannerDecorator;
import ru.pelraro.mailapp.chrometabs.CustomTabLauncher;
import ru.pelraro.mailbox.content.AdsParallaxImage;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;

/**
 * A native banner the RB server serves whole: no SDK is asked, so there is no "no ad" to answer and
 * the factory hands it no state listener. The row shows the provider's title, text and call to
 * action, its icon in the avatar place (the big row: its icon and picture) and the ad label; the
 * button opens its tracking link.
 */
public class PubNativeBannerBinder extends BannerPresenter<BannersAdapter.AdBannerHolder> {

    public PubNativeBannerBinder(@NonNull Context context, @Nullable Activity activity, @NonNull AdvertisingBanner banner,
                                 @NonNull Advertising.Location location) {
        super(context, banner, location);
        getStatsHelper().register(BannersAdapter.LabelBannerHolder.class, LabelBannerDecorator.create(banner));
    }

    @Override
    protected String getAdType() {
        return "pubnative";
    }

    @Override
    protected void onBannerBound() {
        final BannersAdapter.AdBannerHolder holder = getBanner();
        final AdsProvider provider = getProvider();
        holder.stop();
        holder.titleView.setText(provider.getTitle());
        holder.descriptionView.setText(provider.getDescription());
        holder.ctaView.setText(provider.getCtaText());
        holder.ctaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tracked as a tap on the row is, then the link opens as the parallax banner's does.
                holder.onClick(view);
                CustomTabLauncher.create(provider.getTrackLink()).withFlags(Intent.FLAG_ACTIVITY_NEW_TASK).open(getContext());
            }
        });
        if (holder instanceof BannersAdapter.CheckboxBannerHolder) {
            CheckboxBannerDecorator.create(getAdvertisingBanner()).withIconUrl(provider.getIconUrl())
                    .bind((BannersAdapter.CheckboxBannerHolder) holder);
        }
        if (holder instanceof BannersAdapter.RbServerBigHolder) {
            // The big row: the icon, and the provider's first image as its picture.
            new BannerImageLoader<BannersAdapter.RbServerBigHolder>() {
                @Override
                public void bind(@NonNull BannersAdapter.RbServerBigHolder big) {
                    load(big.icon, provider.getIconUrl(), null);
                    List<AdsParallaxImage> images = provider.getParallaxImages();
                    if (!images.isEmpty()) {
                        loadImage(big.getAdImage(), images.get(0).getUrl(), null, false);
                    }
                }
            }.bind((BannersAdapter.RbServerBigHolder) holder);
        }
    }
}
