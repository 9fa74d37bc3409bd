/*
 * Binds an interacted ad to a checkbox banner row, adding the row's checkbox to the views the base
 * binder registers as clickable for the ad.
 */
package ru.pelraro.fragments.adapter;

import android.support.annotation.NonNull;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import ru.pelraro.mailbox.content.InteractedMyTargetAd;
import ru.pelraro.utils.ArrayUtils;

public class BannerClickableViews extends MyTargetAdBinder<BannersAdapter.CheckboxBannerHolder> {

    public BannerClickableViews(InteractedMyTargetAd ad) {
        super(ad);
    }

    @NonNull
    @Override
    protected List<View> getClickableViews(@NonNull BannersAdapter.CheckboxBannerHolder banner) {
        List<View> clickableViews = super.getClickableViews(banner);
        // The base list is turned into an array and passed to ArrayUtils.concat with a one-element
        // array holding the checkbox. The result is wrapped by Arrays.asList, which gives a
        // fixed-size list.
        return Arrays.asList(ArrayUtils.concat(clickableViews.toArray(new View[clickableViews.size()]), new View[]{banner.checkbox}));
    }

}
