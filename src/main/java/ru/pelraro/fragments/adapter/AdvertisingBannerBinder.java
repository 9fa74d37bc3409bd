/*
 * Fills a banner row from an AdvertisingBanner. Each bind reads the banner's current provider and,
 * from it, shows or hides the rating, the advertising and age badge, and the close and disclaimer
 * buttons. It also loads the provider icon and hands the sorted cards to the holder. Instances
 * come from create and then receive the cards view binder and the click listeners through chained
 * package-level setters. bind uses whatever those fields hold when it runs, and any that was never
 * set is null. A failed icon load reports onAdHidden to the state listener.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.content.AdsCard;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.AdvertisingBanner;

public class AdvertisingBannerBinder implements BannerBinder<BannersAdapter.CardsViewHolder> {

    @NonNull
    private final Context context;
    @NonNull
    private final AdvertisingBanner banner;

    @NonNull
    private final BannerStateListener callback;
    private View.OnClickListener closeClickListener;
    private ViewBinder<AdsCard> cardsSource;
    private View.OnClickListener disclaimerClickListener;

    public static AdvertisingBannerBinder create(@NonNull Context context, @NonNull AdvertisingBanner banner, @NonNull BannerStateListener callback) {
        return new AdvertisingBannerBinder(context, banner, callback);
    }

    private AdvertisingBannerBinder(Context context, AdvertisingBanner banner, BannerStateListener callback) {
        this.context = context;
        this.banner = banner;
        this.callback = callback;
    }


    @Override
    public void bind(@NonNull final BannersAdapter.CardsViewHolder holder) {
        // A negative rating means the provider has none, so the rating bar is hidden; 0 and above,
        // for example 4.5, is shown.
        float rating = (float)getProvider().getRating();
        if (rating >= 0.0) {
            holder.socialRating.setRating(rating);
            holder.socialRating.setVisibility(View.VISIBLE);
        } else {
            holder.socialRating.setVisibility(View.GONE);
        }
        // The badge needs both the label and the age restriction; with either one empty, it is
        // hidden rather than showing half of it.
        if (hasAdvertisingInfo()) {
            holder.ageRestrictionLabel.setText(getBadgeText());
            holder.ageRestrictionLabel.setVisibility(View.VISIBLE);
        } else {
            holder.ageRestrictionLabel.setVisibility(View.GONE);
        }
        // canBeClosedAlt decides whether the close button shows; the listener from
        // setCloseClickListener is attached only in that case.
        if (banner.canBeClosedAlt()) {
            holder.closeButton.setOnClickListener(closeClickListener);
            holder.closeButton.setVisibility(View.VISIBLE);
        } else {
            holder.closeButton.setVisibility(View.GONE);
        }
        //set disclaimer title
        if (!TextUtils.isEmpty(getProvider().getDisclaimerTitle())) {
            holder.disclaimerButton.setText(getProvider().getDisclaimerTitle());
            holder.disclaimerButton.setOnClickListener(disclaimerClickListener);
            holder.disclaimerButton.setVisibility(View.VISIBLE);
        }
        else {
            holder.disclaimerButton.setVisibility(View.GONE);
        }
        loadIcon(holder);
        // setData receives the cards in sorted order together with the cards view binder and the
        // state listener.
        holder.setData(getSortedCards(), cardsSource, callback);
    }
    AdvertisingBannerBinder setCards(ViewBinder<AdsCard> viewBinder) {
        this.cardsSource = viewBinder;
        return this;
    }


    AdvertisingBannerBinder setDisclaimerClickListener(View.OnClickListener listener) {
        this.disclaimerClickListener = listener;
        return this;
    }
    AdvertisingBannerBinder setCloseClickListener(View.OnClickListener listener) {
        this.closeClickListener = listener;
        return this;
    }


    /**
     * Stores the last requested URL in the holder's extras under "last_icon_url", so a recycled
     * holder showing the same icon does not reload it. A reload happens when the URL changed or
     * the view holds no drawable. The view is cleared before the new request so the old icon does
     * not stay visible while loading. An empty URL just clears the icon.
     */
    private void loadIcon(@NonNull BannersAdapter.CardsViewHolder holder) {
        String oldIconUrl = holder.getExtras().getString("last_icon_url");
        String newIconUrl = getProvider().getIconUrl();
        if (!TextUtils.isEmpty(newIconUrl)) {
            if (!newIconUrl.equals(oldIconUrl) || holder.icon.getDrawable() == null) {
                holder.getExtras().putString("last_icon_url", newIconUrl);
                holder.icon.setImageDrawable(null);
                Glide.with(context).load(getProvider().getIconUrl()).listener(new IconLoadListener(callback)).into(holder.icon);
            }
        } else {
            holder.icon.setImageDrawable(null);
        }
    }

    /**
     * Every accessor below goes through this, so each one reads whatever provider the banner holds
     * at the moment of the call.
     */
    private AdsProvider getProvider() {
        return banner.getCurrentProvider();
    }

    /**
     * Joins the label and the age with one space; for example, label "Ad" and age "18+" give "Ad
     * 18+".
     */
    private String getBadgeText() {
        return getProvider().getAdvertisingLabel() + " " + getProvider().getAgeRestrictions();
    }

    private boolean hasAdvertisingInfo() {
        return !TextUtils.isEmpty(getProvider().getAdvertisingLabel()) && !TextUtils.isEmpty(getProvider().getAgeRestrictions());
    }

    /**
     * Sorts a copy, so the provider's own list keeps its order; the order comes from AdsCard's
     * natural ordering.
     */
    private List<AdsCard> getSortedCards() {
        ArrayList<AdsCard> sortedCards = new ArrayList<>(getProvider().getCards());
        Collections.sort(sortedCards);
        return sortedCards;
    }

    /**
     * Holds the state listener only weakly, so a pending Glide request does not keep it alive; if
     * the listener was collected, a failure is ignored.
     */
    private static class IconLoadListener implements RequestListener {

        @NonNull
        private final WeakReference<BannerStateListener> callbackRef;

        @Override
        public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
            // Glide passes the resource untyped; it is cast to Drawable because the load goes into
            // an ImageView as a drawable.
            return onResourceLoaded((Drawable)resource, model, target, dataSource, isFirstResource);
        }

        IconLoadListener(@NonNull BannerStateListener callback) {
            this.callbackRef = new WeakReference<>(callback);
        }

        @Override
        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
            BannerStateListener callback = callbackRef.get();
            if (callback != null) {
                callback.onAdHidden();
            }
            // Returning false lets Glide continue with its normal failure handling on the target.
            return false;

        }


        public boolean onResourceLoaded(Drawable icon, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
            // Returning false lets Glide set the drawable on the target as usual.
            return false;
        }
    }
}
