/*
 * Persists one banner slot through ORMLite and chooses which ad provider fills it. The stored
 * columns hold the closing flags, the type, the close time, the parallax row counts and the owning
 * BannersContent, while providers and statistics load eagerly as child rows. The current provider
 * is kept only in memory. getCurrentProvider picks the first provider lazily, moveToNext steps
 * forward through a fresh copy of the provider list, and getCurrentMediationPosition reports how
 * far it has got. mapFrom copies the stored values between two instances.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One banner slot of a BannersContent. The slot is filled by one of its providers (ad networks),
 * tried in order: the current provider lives only in memory.
 */
@DatabaseTable(tableName = AdvertisingBanner.TABLE_NAME)
public class AdvertisingBanner implements BaseColumns, Serializable, Identifier<Long>, EntityMapper<AdvertisingBanner>, TrackModel {

    /**
     * Fixed, so serialized banners read back after compatible changes to the class.
     */
    private static final long serialVersionUID = -3243541066916245617L;

    public static final String TABLE_NAME = "advertising_banners";
    public static final String COL_NAME_CAN_BE_CLOSED = "can_be_closed";
    public static final String COL_NAME_CAN_BE_CLOSED_ALT = "can_be_closed_alt";
    public static final String COL_NAME_TYPE = "type";
    public static final String COL_NAME_CLOSE_TIMESTAMP = "close_timestamp";
    public static final String COL_NAME_CONTENT = "content";
    public static final String COL_NAME_PARALLAX_PLACES = "parallax_places";
    public static final String COL_NAME_PARALLAX_COMPAT_PLACES = "parallax_compat_places";
    public static final String COL_NAME_PROVIDERS = "providers";
    public static final String COL_NAME_STATISTICS = "statistics";

    /**
     * ORMLite assigns it on insert and it is 0 before then; because equals and hashCode use it, an
     * unsaved banner never equals its saved copy.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    @DatabaseField(columnName = COL_NAME_CAN_BE_CLOSED)
    private boolean mCanBeClosed;

    @DatabaseField(columnName = COL_NAME_CAN_BE_CLOSED_ALT)
    private boolean mCanBeClosedAlt;

    @DatabaseField(columnName = COL_NAME_TYPE)
    private String mType;

    /**
     * When the user closed the banner, 0 while it is not closed.
     */
    @DatabaseField(columnName = COL_NAME_CLOSE_TIMESTAMP)
    private long mCloseTimestamp;

    /**
     * Foreign reference: the content column stores the owning content's id.
     */
    @DatabaseField(columnName = COL_NAME_CONTENT, foreign = true)
    private BannersContent mBannersContent;

    /**
     * How many list rows a parallax banner covers with avatars and snippets on, and with them off.
     */
    @DatabaseField(columnName = COL_NAME_PARALLAX_PLACES)
    private int mParallaxPlaces;

    @DatabaseField(columnName = COL_NAME_PARALLAX_COMPAT_PLACES)
    private int mParallaxCompatPlaces;

    /**
     * Loaded with the banner and ordered by the provider id column, which fixes the fallback order
     * that moveToNext walks.
     */
    @ForeignCollectionField(columnName = COL_NAME_PROVIDERS, eager = true, orderColumnName = "id")
    private Collection<AdsProvider> mAdsProviders = new ArrayList<>();

    @ForeignCollectionField(columnName = COL_NAME_STATISTICS, eager = true)
    private Collection<AdsStatistic> mStatistics = new ArrayList<>();

    /**
     * Has no DatabaseField, so it is never stored and is null on every row loaded from the
     * database.
     */
    @Nullable
    private AdsProvider mCurrentProvider;

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        _id = id;
    }

    /**
     * Whether the list offers a close action for the banner.
     */
    public boolean canBeClosed() {
        return mCanBeClosed;
    }

    public void setCanBeClosed(boolean canBeClosed) {
        mCanBeClosed = canBeClosed;
    }

    /**
     * Whether the banner shows its own close button.
     */
    public boolean canBeClosedAlt() {
        return mCanBeClosedAlt;
    }

    public void setCanBeClosedAlt(boolean canBeClosedAlt) {
        mCanBeClosedAlt = canBeClosedAlt;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public long getCloseTimestamp() {
        return mCloseTimestamp;
    }

    public void setCloseTimestamp(long closeTimestamp) {
        mCloseTimestamp = closeTimestamp;
    }

    public BannersContent getBannersContent() {
        return mBannersContent;
    }

    public void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    public int getParallaxPlaces() {
        return mParallaxPlaces;
    }

    public void setParallaxPlaces(int parallaxPlaces) {
        mParallaxPlaces = parallaxPlaces;
    }

    public int getParallaxCompatPlaces() {
        return mParallaxCompatPlaces;
    }

    public void setParallaxCompatPlaces(int parallaxCompatPlaces) {
        mParallaxCompatPlaces = parallaxCompatPlaces;
    }

    public List<AdsProvider> getAdsProviders() {
        // Returns a copy, so callers can't change the stored collection; the provider methods
        // below run indexOf on such a copy.
        return new ArrayList<>(mAdsProviders);
    }

    public void setAdsProviders(Collection<AdsProvider> adsProviders) {
        // Replaces the collection itself; a current provider picked earlier stays current even if
        // it is not in the new collection.
        mAdsProviders = adsProviders;
    }

    @Override
    public List<AdsStatistic> getStatistics() {
        return new ArrayList<>(mStatistics);
    }

    public void setStatistics(Collection<AdsStatistic> statistics) {
        mStatistics = statistics;
    }

    @Override
    public AdvertisingBanner getBanner() {
        return this;
    }

    /**
     * The provider now showing the banner; the first provider until moveToNext is called.
     */
    @Nullable
    public AdsProvider getCurrentProvider() {
        // Lazy pick: with providers A and B the first call makes A current; with no providers the
        // result stays null.
        if (mCurrentProvider == null && !mAdsProviders.isEmpty()) {
            mCurrentProvider = mAdsProviders.iterator().next();
        }
        return mCurrentProvider;
    }

    public void setCurrentProvider(@Nullable AdsProvider currentProvider) {
        mCurrentProvider = currentProvider;
    }

    /**
     * The index of the current provider among the providers, -1 when there is none.
     */
    public int getCurrentMediationPosition() {
        // indexOf relies on AdsProvider.equals; with no providers the current provider is null and
        // the result is -1.
        return getAdsProviders().indexOf(getCurrentProvider());
    }

    /**
     * Moves to the next provider in order. Returns false when there is none; the last provider
     * then stays current.
     */
    public boolean moveToNext() {
        List<AdsProvider> list = getAdsProviders();
        // A current provider missing from the list has index -1, which gives a next index of 0.
        int nextIndex = list.indexOf(getCurrentProvider()) + 1;
        // With A, B and C, current A gives index 1 and B becomes current; current C gives 3, equal
        // to the size, so the method returns false and C stays. A next index of 0 means the
        // current provider is not in the list, so nothing moves.
        if (nextIndex <= 0 || nextIndex >= list.size()) {
            return false;
        }
        mCurrentProvider = list.get(nextIndex);
        return true;
    }

    /**
     * Copies the banner's own values and its children, not the id or the owning content.
     */
    @Override
    public void mapFrom(@NonNull AdvertisingBanner source, @NonNull AdvertisingBanner target) {
        target.mCanBeClosed = source.mCanBeClosed;
        target.mCanBeClosedAlt = source.mCanBeClosedAlt;
        target.mType = source.mType;
        target.mCloseTimestamp = source.mCloseTimestamp;
        target.mParallaxPlaces = source.mParallaxPlaces;
        target.mParallaxCompatPlaces = source.mParallaxCompatPlaces;
        // The new lists hold the same provider and statistic objects; the target's current
        // provider is left as it was.
        target.mAdsProviders = new ArrayList<>(source.mAdsProviders);
        target.mStatistics = new ArrayList<>(source.mStatistics);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AdvertisingBanner that = (AdvertisingBanner) o;
        // Compares only the id, the close flag, the close time and the type; the other columns and
        // the children are ignored.
        return _id == that._id
                && mCanBeClosed == that.mCanBeClosed
                && mCloseTimestamp == that.mCloseTimestamp
                && (mType != null ? mType.equals(that.mType) : that.mType == null);
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves. The close time is
        // left out, which still keeps equal banners hashing alike.
        int result = (int) (_id ^ (_id >>> 32));
        result = 31 * result + (mCanBeClosed ? 1 : 0);
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // JSON-shaped log text; providers appear only as a count.
        return "{\"id\":" + _id + ",\"can_be_closed\":" + mCanBeClosed + ",\"type\":\"" + mType
                + "\",\"close_timestamp\":" + mCloseTimestamp + ",\"providers\":" + mAdsProviders.size() + "}";
    }
}
