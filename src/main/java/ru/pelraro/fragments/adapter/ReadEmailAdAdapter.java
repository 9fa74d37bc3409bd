package ru.pelraro.fragments.adapter;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.TrackAction;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * One banner of the read-mail screen: picks the view for the banner's current provider, binds it
 * through a ProviderBannerAdapter and tells the screen (AdListener) when the banner is shown, when
 * it moved on to the next provider and when it is gone.
 */
@LogConfig(logTag = "ReadEmailAdAdapter", logLevel = Level.D)
public class ReadEmailAdAdapter implements BannerStateListener, ProviderBannerAdapter.NextBannerListener,
        BannerReadyListener {

    private static final Log LOG = Log.getLog(ReadEmailAdAdapter.class);

    private final Activity mActivity;
    private final AdvertisingBanner mBanner;
    private final AdListener mListener;
    private final Advertising.Location mLocation;
    @Nullable
    private ProviderBannerAdapter mPresenter;
    @Nullable
    private BannersAdapter.AdBannerHolder mHolder;

    public ReadEmailAdAdapter(Activity activity, AdvertisingBanner banner, AdListener listener,
                              Advertising.Location location) {
        mActivity = activity;
        mBanner = banner;
        mListener = listener;
        mLocation = location;
    }

    public void load() {
        mPresenter = new ProviderBannerAdapter(mActivity, mActivity, mBanner, mLocation);
        mPresenter.setListener(this);
        mPresenter.setCallback(this);
        bindHolder();
    }

    /**
     * A banner created while the screen's view was away is bound now.
     */
    public void resume() {
        if (mPresenter != null && mHolder == null) {
            bindHolder();
        }
    }

    @SuppressWarnings("unchecked")
    private void bindHolder() {
        if (mPresenter == null || !mListener.isViewAdded()) {
            return;
        }
        AdsProvider provider = mBanner.getCurrentProvider();
        BannersAdapter.ItemViewType itemType =
                BannersAdapter.ItemViewType.find(0, provider.getType(), provider.getBannerType());
        BannerType type = BannerType.of(itemType);
        if (type == null) {
            // Parallax and carousel banners need a scrolling list; they are not shown over a mail.
            LOG.d("banner type " + itemType + " is not shown on the read screen");
            return;
        }
        ViewGroup view = (ViewGroup) LayoutInflater.from(mActivity).inflate(itemType.getItemViewResource(), null);
        mHolder = (BannersAdapter.AdBannerHolder) itemType.createHolder(view, mListener.createTrackListener(), this);
        mPresenter.bind(mHolder);
        mListener.onBannerTypeBound(type, mHolder);
    }

    @Override
    public void onAdShown() {
        if (mPresenter != null && mHolder != null && mListener.isViewAdded()) {
            mListener.onAdLoaded(mPresenter);
            mListener.onBannerBound(mHolder);
        }
    }

    @Override
    public void onAdHidden() {
        mHolder = null;
        mListener.onBannerRemoved();
    }

    @Override
    public void onNextBanner(ProviderBannerAdapter adapter) {
        mHolder = null;
        mListener.onBannerRemoved();
        bindHolder();
    }

    /**
     * The user closed the banner.
     */
    @Override
    public void onBannerReady(AdvertisingBanner banner) {
        if (mPresenter != null && mHolder != null) {
            mPresenter.releaseHolder(mHolder);
        }
        mHolder = null;
        mListener.onBannerRemoved();
    }

    /**
     * The views a read-mail banner can take.
     */
    public enum BannerType {
        DEFAULT_BANNER,
        BIG_GOOGLE_BANNER,
        BIG_FACEBOOK_BANNER,
        BIG_RB_BANNER;

        @Nullable
        static BannerType of(BannersAdapter.ItemViewType itemType) {
            switch (itemType) {
                case NO_AVATAR:
                case AVATAR_NO_SNIPPET:
                case SNIPPET_NO_AVATAR:
                case AVATAR_EXPAND_SNIPPET:
                    return DEFAULT_BANNER;
                case GOOGLE_BIG_BANNER:
                    return BIG_GOOGLE_BANNER;
                case FACEBOOK_BIG_BANNER:
                    return BIG_FACEBOOK_BANNER;
                case RB_SERVER_BIG_BANNER:
                    return BIG_RB_BANNER;
                default:
                    return null;
            }
        }
    }

    /**
     * The screen that shows the banner.
     */
    public interface AdListener {
        PairCallback<BannersAdapter.BannerHolder, TrackAction> createTrackListener();

        boolean isViewAdded();

        void onAdLoaded(ProviderBannerAdapter adapter);

        void onBannerBound(BannersAdapter.AdBannerHolder bannerHolder);

        void onBannerRemoved();

        void onBannerTypeBound(BannerType type, BannersAdapter.AdBannerHolder holder);
    }

    /**
     * Told when the mail under the banners scrolls.
     */
    public interface ScrollHandler {
        void onScroll();
    }
}
