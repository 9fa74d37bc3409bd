/*
 * Builds the view binders that show ads from one ad network, with one factory class per network.
 * Each class covers only some of the four ad formats and throws UnsupportedOperationException for
 * the rest, so callers must pick a factory that supports the format they ask for. Only Google
 * builds read-email overlays, only PubNative builds parallax banners, and interstitials come from
 * Google, Facebook and Flurry. The factory is Serializable, so the chosen network can be stored or
 * passed along and used to create binders later.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;

import java.io.Serializable;

import ru.pelraro.MailApplication;
import ru.pelraro.fragments.FacebookInterstitialBinder;
import ru.pelraro.fragments.FlurryInterstitialBinder;
import ru.pelraro.fragments.mailbox.MailListCallback;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.Interstitial;

public interface AdsBinderFactory extends Serializable {
    /**
     * Every factory here supports this format, though PubNative does not pass stateListener on.
     */
    BannerPresenter createBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner, Advertising.Location location,
                                                BannerStateListener stateListener);
    InterstitialBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial, MailListCallback callback);
    BannerPresenter createParallaxBannerBinder(Context context, AdvertisingBanner banner, Advertising.Location location);
    AdsOverlay createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner);

    class Google implements AdsBinderFactory {

        /**
         * A fixed serialVersionUID keeps a serialized factory readable after the class is
         * recompiled; each class, subclasses included, declares its own.
         */
        private static final long serialVersionUID = -5692829579597641244L;

        /**
         * The covariant return type gives callers holding a Google reference the concrete
         * GoogleBannerBinder without a cast.
         */
        @Override
        public GoogleBannerBinder createBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner,
                                                                     Advertising.Location location, BannerStateListener stateListener) {
            return new GoogleBannerBinder(context, banner, location, stateListener);
        }

        @Override
        public InterstitialBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial, MailListCallback callback) {
            // Only the activity's application context reaches the binder.
            return new GoogleInterstitialBinder(activity.getApplicationContext(), interstitial, callback);
        }

        @Override
        public AdsOverlay createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner) {
            // The application object must be a MailApplication, or this cast throws
            // ClassCastException; the AdsManager comes from its data manager.
            MailApplication mailApplication = (MailApplication) context.getApplicationContext();
            AdsManager adsManager = mailApplication.getDataManager().getAdsManager();
            return new ReadEmailBannerBinder(context, adsManager, banner);
        }

        @Override
        public BannerPresenter createParallaxBannerBinder(Context context, AdvertisingBanner banner, Advertising.Location location) {
            throw new UnsupportedOperationException();
        }
    }

    class PubNative implements AdsBinderFactory {

        private static final long serialVersionUID = -575445202243779121L;

        @Override
        public BannerPresenter createBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner,
                                                  Advertising.Location location, BannerStateListener stateListener) {
            // stateListener is dropped here, and activity may be null per its annotation.
            return new PubNativeBannerBinder(context, activity, banner, location);
        }

        @Override
        public InterstitialBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial, MailListCallback callback) {
            throw new UnsupportedOperationException("not yet");
        }

        @Override
        public AdsOverlay createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BannerPresenter createParallaxBannerBinder(Context context, AdvertisingBanner banner, Advertising.Location location) {
            // The only factory here that builds a parallax banner.
            return new ParallaxBannerBinder(context, banner, location);
        }
    }

    /**
     * Inherits PubNative's throwing interstitial and read-email methods, swaps the banner for a
     * carousel binder that does receive stateListener, and turns off the parallax banner that
     * PubNative supports.
     */
    class PubNativeCarousel extends  PubNative {

        private static final long serialVersionUID = -6151680291668848666L;

        @Override
        public BannerPresenter createBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner,
                                                  Advertising.Location location, BannerStateListener stateListener) {
            return new PubNativeCarouselBannerBinder(context, activity, banner, location, stateListener);
        }

        @Override
        public BannerPresenter createParallaxBannerBinder(Context context, AdvertisingBanner banner, Advertising.Location location) {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Supports banners only; the other three formats throw.
     */
    class MyTarget implements AdsBinderFactory {

        private static final long serialVersionUID = 295238352876757059L;

        @Override
        public BannerPresenter createBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner,
                                                  Advertising.Location location, BannerStateListener stateListener) {
            return new MyTargetNativeBinder(context, banner, location, stateListener);
        }

        @Override
        public InterstitialBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial, MailListCallback callback) {
            throw new UnsupportedOperationException("not supported yet");
        }

        @Override
        public AdsOverlay createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner) {
            throw new UnsupportedOperationException("not supported yet");
        }

        @Override
        public BannerPresenter createParallaxBannerBinder(Context context, AdvertisingBanner banner, Advertising.Location location) {
            throw new UnsupportedOperationException();
        }
    }

    class Facebook implements AdsBinderFactory {

        private static final long serialVersionUID = 2169036309959738412L;

        @Override
        public FacebookBannerBinder createBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner,
                                                       Advertising.Location location, BannerStateListener stateListener) {
            return new FacebookBannerBinder(context, banner, location, stateListener);
        }

        @Override
        public InterstitialBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial, MailListCallback callback) {
            // As with Google, only the application context is passed to the interstitial binder.
            return new FacebookInterstitialBinder(activity.getApplicationContext(), interstitial, callback);
        }

        @Override
        public AdsOverlay createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BannerPresenter createParallaxBannerBinder(Context context, AdvertisingBanner banner, Advertising.Location location) {
            throw new UnsupportedOperationException();
        }
    }

    class Flurry implements AdsBinderFactory {

        private static final long serialVersionUID = 9041814566935462596L;

        @Override
        public BannerPresenter createBannerBinder(Context context, @Nullable Activity activity, AdvertisingBanner banner,
                                                Advertising.Location location, BannerStateListener stateListener) {
            return new FlurryBannerBinder(context, banner, location, stateListener);
        }

        @Override
        public InterstitialBinder createInterstitialsBinder(FragmentActivity activity, Interstitial interstitial, MailListCallback callback) {
            // Unlike Google and Facebook, this hands the activity itself to the interstitial
            // binder.
            return new FlurryInterstitialBinder(activity, interstitial, callback);
        }

        @Override
        public AdsOverlay createReadEmailBannerBinder(@NonNull Context context, @NonNull AdvertisingBanner banner) {
            throw new UnsupportedOperationException();
        }

        @Override
        public BannerPresenter createParallaxBannerBinder(Context context, AdvertisingBanner banner, Advertising.Location location) {
            throw new UnsupportedOperationException();
        }
    }
}
