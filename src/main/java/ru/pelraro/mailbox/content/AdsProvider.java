/*
 * Maps one row of the ads_mediation table through ORMLite: an ad network entry with its placement,
 * timeouts, colours, creative texts and disclaimers. It links to its banner or interstitial by
 * foreign key and eagerly loads its tracking statistics, parallax images and carousel cards.
 * mapFrom copies values and child lists but never the id, the banner or interstitial link, or the
 * in-memory parallax picks. Equality and hashing use only the id, the network and the placement.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.fragments.adapter.AdsBinderFactory;

/**
 * One ad network (mediation entry) able to fill a banner or an interstitial, with the creative it
 * delivered when the server filled it itself.
 */
@DatabaseTable(tableName = AdsProvider.TABLE_NAME)
public class AdsProvider implements BaseColumns, Serializable, Identifier<Long>, EntityMapper<AdsProvider>, TrackModel {

    private static final long serialVersionUID = 2466131573338232318L;

    /**
     * The network; each one builds its own views.
     */
    public enum Type {
        /**
         * Each constant builds its own binder factory instance, so constants that share a factory
         * class, like RB_SERVER and RB_SERVER_BIG, still hold separate objects.
         */
        RB_SERVER(new AdsBinderFactory.PubNative()),
        RB_SERVER_BIG(new AdsBinderFactory.PubNative()),
        RB_SERVER_CAROUSEL(new AdsBinderFactory.PubNativeCarousel()),
        MY_TARGET(new AdsBinderFactory.MyTarget()),
        MY_TARGET_BIG(new AdsBinderFactory.MyTarget()),
        FACEBOOK(new AdsBinderFactory.Facebook()),
        FACEBOOK_BIG(new AdsBinderFactory.Facebook()),
        GOOGLE(new AdsBinderFactory.Google()),
        GOOGLE_BIG(new AdsBinderFactory.Google()),
        GOOGLE_DFP(new AdsBinderFactory.Google()),
        FLURRY(new AdsBinderFactory.Flurry());

        private final AdsBinderFactory mBinderFactory;

        Type(AdsBinderFactory binderFactory) {
            mBinderFactory = binderFactory;
        }

        public AdsBinderFactory getBinderFactory() {
            return mBinderFactory;
        }
    }

    /**
     * The look of a banner of the provider.
     */
    public enum BannerType {
        DEFAULT_BANNER,
        BIG_RB_BANNER,
        BIG_GOOGLE_BANNER,
        BIG_FACEBOOK_BANNER,
        PARALLAX
    }

    public static final String TABLE_NAME = "ads_mediation";
    public static final String COL_NAME_CONTENT_BG_COLOR = "content_bg_color";
    public static final String COL_NAME_STROKE_COLOR = "stroke_color";
    public static final String COL_NAME_PROVIDER = "provider";
    public static final String COL_NAME_PLACEMENT_ID = "placement_id";
    public static final String COL_NAME_TIMEOUT = "timeout";
    public static final String COL_NAME_CALL_TO_ACTION = "call_to_action";
    public static final String COL_NAME_TITLE = "title";
    public static final String COL_NAME_DESCRIPTION = "description";
    public static final String COL_NAME_EXTERN_ID = "extern_id";
    public static final String COL_NAME_URL_SCHEME = "url_scheme";
    public static final String COL_NAME_RATING = "rating";
    public static final String COL_NAME_ICON_URL = "icon_url";
    public static final String COL_NAME_TRACKING_LINK = "tracking_link";
    public static final String COL_NAME_BANNER_ID = "banner_id";
    public static final String COL_NAME_INTERSTITIAL_ID = "interstitial_id";
    public static final String COL_NAME_BANNER_TYPE = "banner_type";
    public static final String COL_NAME_DELAY_TIMEOUT = "delay_timeout";
    public static final String COL_NAME_ADVERTISING_LABEL = "advertising_label";
    public static final String COL_NAME_AGE_RESTRICTIONS = "age_restrictions";
    public static final String COL_NAME_DISCLAIMER_TITLE = "disclaimer_title";
    public static final String COL_NAME_DISCLAIMER_DESCRIPTION = "disclaimer_description";
    public static final String COL_NAME_STATISTICS = "statistics";
    public static final String COL_NAME_PARALLAX_IMAGES = "parallax_images";
    public static final String COL_NAME_CARDS = "cards";

    /**
     * ORMLite generates this id on insert; an unsaved provider keeps 0, which equals and hashCode
     * still use.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    /**
     * The colour is stored as a long and cut to its low 32 bits by the getter. For example,
     * 0xFF112233L reads back as the ARGB int -15654349.
     */
    @DatabaseField(columnName = COL_NAME_CONTENT_BG_COLOR)
    private long mContentBgColor;

    @DatabaseField(columnName = COL_NAME_STROKE_COLOR)
    private long mStrokeColor;

    /**
     * ENUM_STRING stores the constant's name, so renaming a Type constant breaks reading rows
     * already saved.
     */
    @DatabaseField(columnName = COL_NAME_PROVIDER, dataType = DataType.ENUM_STRING)
    private Type mType;

    @DatabaseField(columnName = COL_NAME_PLACEMENT_ID)
    private String mPlacementId;

    @DatabaseField(columnName = COL_NAME_TIMEOUT)
    private long mTimeout;

    @DatabaseField(columnName = COL_NAME_CALL_TO_ACTION)
    private String mCallToAction;

    @DatabaseField(columnName = COL_NAME_TITLE)
    private String mTitle;

    @DatabaseField(columnName = COL_NAME_DESCRIPTION)
    private String mDescription;

    @DatabaseField(columnName = COL_NAME_EXTERN_ID)
    private String mExternId;

    @DatabaseField(columnName = COL_NAME_URL_SCHEME)
    private String mUrlScheme;

    @DatabaseField(columnName = COL_NAME_RATING)
    private double mRating;

    @DatabaseField(columnName = COL_NAME_ICON_URL)
    private String mIconUrl;

    @DatabaseField(columnName = COL_NAME_TRACKING_LINK)
    private String mTrackLink;

    /**
     * With foreignAutoRefresh, the banner's own columns are loaded together with the provider.
     */
    @DatabaseField(columnName = COL_NAME_BANNER_ID, foreign = true, foreignAutoRefresh = true)
    private AdvertisingBanner mBanner;

    /**
     * Without auto-refresh, a loaded provider's interstitial carries only its id.
     */
    @DatabaseField(columnName = COL_NAME_INTERSTITIAL_ID, foreign = true)
    private Interstitial mInterstitial;

    /**
     * The default applies to providers built in code, for example before a parser sets a banner
     * type.
     */
    @DatabaseField(columnName = COL_NAME_BANNER_TYPE, dataType = DataType.ENUM_STRING)
    private BannerType mBannerType = BannerType.DEFAULT_BANNER;

    @DatabaseField(columnName = COL_NAME_DELAY_TIMEOUT)
    private long mDelayTimeout;

    @DatabaseField(columnName = COL_NAME_ADVERTISING_LABEL)
    private String mAdvertisingLabel;

    @DatabaseField(columnName = COL_NAME_AGE_RESTRICTIONS)
    private String mAgeRestrictions;

    @DatabaseField(columnName = COL_NAME_DISCLAIMER_TITLE)
    private String mDisclaimerTitle;

    @DatabaseField(columnName = COL_NAME_DISCLAIMER_DESCRIPTION)
    private String mDisclaimerDescription;

    /**
     * All three collections are eager, so they are read along with the provider. They start as
     * empty lists, so getters work on providers that were never loaded.
     */
    @ForeignCollectionField(columnName = COL_NAME_STATISTICS, eager = true)
    private Collection<AdsStatistic> mStatistics = new ArrayList<>();

    @ForeignCollectionField(columnName = COL_NAME_PARALLAX_IMAGES, eager = true)
    private Collection<AdsParallaxImage> mParallaxImages = new ArrayList<>();

    /**
     * Cards come back sorted by their id column, which is the order they were inserted in.
     */
    @ForeignCollectionField(columnName = COL_NAME_CARDS, eager = true, orderColumnName = "id")
    private Collection<AdsCard> mCards = new ArrayList<>();

    /**
     * The parallax images picked for the current list size; kept in memory only.
     */
    @Nullable
    private AdsParallaxImage mCurrentParallaxPortraitImage;
    /**
     * These fields carry no DatabaseField, so they are never written to the table. They stay null
     * until a caller picks images.
     */
    @Nullable
    private AdsParallaxImage mCurrentParallaxLandscapeImage;

    @Override
    public Long getId() {
        // The long id is boxed on return.
        return _id;
    }

    @Override
    public void setId(Long id) {
        // Passing null throws a NullPointerException, because the Long is unboxed into the
        // primitive field.
        _id = id;
    }

    public int getContentBgColor() {
        // The cast keeps only the low 32 bits of the stored long, which is the ARGB colour int.
        return (int) mContentBgColor;
    }

    public void setContentBgColor(long contentBgColor) {
        mContentBgColor = contentBgColor;
    }

    public int getStrokeColor() {
        // Uses the same low-32-bit cast as getContentBgColor.
        return (int) mStrokeColor;
    }

    public void setStrokeColor(long strokeColor) {
        mStrokeColor = strokeColor;
    }

    public Type getType() {
        return mType;
    }

    public void setType(Type type) {
        mType = type;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public void setPlacementId(String placementId) {
        mPlacementId = placementId;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    public String getCtaText() {
        return mCallToAction;
    }

    public void setCtaText(String callToAction) {
        mCallToAction = callToAction;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getExternId() {
        return mExternId;
    }

    public void setExternId(String externId) {
        mExternId = externId;
    }

    public String getUrlScheme() {
        return mUrlScheme;
    }

    public void setUrlScheme(String urlScheme) {
        mUrlScheme = urlScheme;
    }

    public double getRating() {
        return mRating;
    }

    public void setRating(double rating) {
        mRating = rating;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getTrackLink() {
        return mTrackLink;
    }

    public void setTrackLink(String trackLink) {
        mTrackLink = trackLink;
    }

    @Override
    public AdvertisingBanner getBanner() {
        return mBanner;
    }

    public void setBanner(AdvertisingBanner banner) {
        mBanner = banner;
    }

    public Interstitial getInterstitial() {
        return mInterstitial;
    }

    public void setInterstitial(Interstitial interstitial) {
        mInterstitial = interstitial;
    }

    public BannerType getBannerType() {
        return mBannerType;
    }

    public void setBannerType(BannerType bannerType) {
        mBannerType = bannerType;
    }

    /**
     * How long an interstitial waits before it may be closed, in milliseconds; 0 for no wait.
     */
    public long getDelayTimeout() {
        return mDelayTimeout;
    }

    public void setDelayTimeout(long delayTimeout) {
        mDelayTimeout = delayTimeout;
    }

    public String getAdvertisingLabel() {
        return mAdvertisingLabel;
    }

    public void setAdvertisingLabel(String advertisingLabel) {
        mAdvertisingLabel = advertisingLabel;
    }

    public String getAgeRestrictions() {
        return mAgeRestrictions;
    }

    public void setAgeRestrictions(String ageRestrictions) {
        mAgeRestrictions = ageRestrictions;
    }

    public String getDisclaimerTitle() {
        return mDisclaimerTitle;
    }

    public void setDisclaimerTitle(String disclaimerTitle) {
        mDisclaimerTitle = disclaimerTitle;
    }

    public String getDisclaimerDescription() {
        return mDisclaimerDescription;
    }

    public void setDisclaimerDescription(String disclaimerDescription) {
        mDisclaimerDescription = disclaimerDescription;
    }

    @Override
    public List<AdsStatistic> getStatistics() {
        // Returns a new list each time, so adding to or removing from the result leaves the
        // provider's collection unchanged. The elements themselves are shared.
        return new ArrayList<>(mStatistics);
    }

    public void setStatistics(Collection<AdsStatistic> statistics) {
        // Keeps the given collection itself, not a copy, so later changes by the caller show
        // through the getters.
        mStatistics = statistics;
    }

    public List<AdsParallaxImage> getParallaxImages() {
        // Returns a copy of the list, as getStatistics does.
        return new ArrayList<>(mParallaxImages);
    }

    public void setParallaxImages(Collection<AdsParallaxImage> parallaxImages) {
        mParallaxImages = parallaxImages;
    }

    public List<AdsCard> getCards() {
        // Returns a copy in the collection's id order.
        return new ArrayList<>(mCards);
    }

    public void setCards(Collection<AdsCard> cards) {
        mCards = cards;
    }

    @Nullable
    public AdsParallaxImage getParallaxPortraitImage() {
        // Returns only what setCurrentParallaxPortraitImage last stored; it is not derived from
        // getParallaxImages.
        return mCurrentParallaxPortraitImage;
    }

    public void setCurrentParallaxPortraitImage(@Nullable AdsParallaxImage image) {
        mCurrentParallaxPortraitImage = image;
    }

    @Nullable
    public AdsParallaxImage getParallaxLandscapeImage() {
        return mCurrentParallaxLandscapeImage;
    }

    public void setCurrentParallaxLandscapeImage(@Nullable AdsParallaxImage image) {
        mCurrentParallaxLandscapeImage = image;
    }

    /**
     * Copies the provider's own values and its children, not the id or the owner.
     */
    @Override
    public void mapFrom(@NonNull AdsProvider source, @NonNull AdsProvider target) {
        target.mContentBgColor = source.mContentBgColor;
        target.mStrokeColor = source.mStrokeColor;
        target.mType = source.mType;
        target.mPlacementId = source.mPlacementId;
        target.mTimeout = source.mTimeout;
        target.mCallToAction = source.mCallToAction;
        target.mTitle = source.mTitle;
        target.mDescription = source.mDescription;
        target.mExternId = source.mExternId;
        target.mUrlScheme = source.mUrlScheme;
        target.mRating = source.mRating;
        target.mIconUrl = source.mIconUrl;
        target.mTrackLink = source.mTrackLink;
        // The banner and interstitial links are not copied, so the target keeps its own.
        target.mBannerType = source.mBannerType;
        target.mDelayTimeout = source.mDelayTimeout;
        target.mAdvertisingLabel = source.mAdvertisingLabel;
        target.mAgeRestrictions = source.mAgeRestrictions;
        target.mDisclaimerTitle = source.mDisclaimerTitle;
        target.mDisclaimerDescription = source.mDisclaimerDescription;
        // Each target list is new, but its elements are the source's own objects. Changing one
        // child through either provider changes it for both.
        target.mStatistics = new ArrayList<>(source.mStatistics);
        target.mParallaxImages = new ArrayList<>(source.mParallaxImages);
        target.mCards = new ArrayList<>(source.mCards);
    }

    /**
     * Identity is the id, the network and the placement; the creative texts are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AdsProvider that = (AdsProvider) o;
        // Two unsaved providers, both with id 0, are equal when their network and placement match,
        // even if their creatives differ.
        return _id == that._id
                && mType == that.mType
                && (mPlacementId != null ? mPlacementId.equals(that.mPlacementId) : that.mPlacementId == null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its halves, as Long.hashCode does. For
        // example, id 5 gives 5, and then 31 * 5 plus the type's hash.
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        result = 31 * result + (mPlacementId != null ? mPlacementId.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Only the identity fields appear, which keeps log lines short.
        return "AdsProvider{id=" + _id + ", type=" + mType + ", placementId='" + mPlacementId + "'}";
    }
}
