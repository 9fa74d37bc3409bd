/*
 * Binds a big banner from an InteractedMyTargetAd. The base binder fills rating, icon, description
 * and image, and then the ad is registered on the container with six views as its clickable set.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.InteractedMyTargetAd;

public class InteractedBannerBinder extends MyTargetBannerBinder<InteractedMyTargetAd> {

    private InteractedBannerBinder(@NonNull InteractedMyTargetAd ad) {
        super(ad);
    }

    public static InteractedBannerBinder create(@NonNull InteractedMyTargetAd ad) {
        return new InteractedBannerBinder(ad);
    }

    @Override
    public void bind(@NonNull BannersAdapter.BigBannerHolder holder) {
        // Base binding runs first, so the views are already filled when they are handed to the ad.
        super.bind(holder);
        List<View> clickableViews = new ArrayList<>(Arrays.asList(
                holder.title,
                holder.description,
                holder.action,
                holder.icon,
                holder.image,
                holder.container
        ));
        getAd().registerView(holder.container, clickableViews);
    }

}
