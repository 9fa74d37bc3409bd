/*
 * Fills a big banner holder from a MyTargetAd: rating bar, icon, description, and the main image
 * with its title view. Both images load through the ad's avatar downloader callback.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;

import ru.pelraro.mailbox.content.MyTargetAd;

class MyTargetBannerBinder<T extends MyTargetAd> extends BannerImageLoader<BannersAdapter.BigBannerHolder> {

    private final T ad;

    protected MyTargetBannerBinder(T ad) {
        this.ad = ad;
    }

    @Override
    public void bind(@NonNull BannersAdapter.BigBannerHolder holder) {
        // A negative rating hides the bar; zero or more shows it with that value.
        if (getAd().getRating() >= 0) {
            holder.ratingBar.setRating(getAd().getRating());
            holder.ratingBar.setVisibility(View.VISIBLE);
        } else {
            holder.ratingBar.setVisibility(View.GONE);
        }

        holder.getImageTitle().setVisibility(View.GONE);
        load(holder.icon, getAd().getIconUrl(), getAd().getAvatarDownloader());

        // TextUtils.isEmpty is true for null or empty text, so an ad without a description shows
        // its title instead.
        if (TextUtils.isEmpty(getAd().getDescription())) {
            holder.description.setText(getAd().getTitle());
        } else {
            holder.description.setText(getAd().getDescription());
        }

        loadWithTitle(holder.image, getAd().getImageUrl(), holder.getImageTitle(), getAd().getAvatarDownloader());
    }

    @NonNull
    protected T getAd() {
        return ad;
    }
}
