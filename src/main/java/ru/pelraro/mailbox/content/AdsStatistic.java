/*
 * Maps one row of the advertising_banner_stat table through ORMLite: a tracking URL together with
 * the action it reports. There is one nullable foreign key column for each kind of owner:
 * provider, banner, banners content, card and interstitial. The URL and action are set by the
 * constructor or setters, and the owner link is set separately. mapFrom, equals and hashCode look
 * only at the URL and the action, so statistics can be matched and copied without regard to their
 * id or owner.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A tracking URL to call when an action happens to an ad. It belongs to one owner: a banners
 * content, a banner, a provider, a card or an interstitial.
 */
@DatabaseTable(tableName = AdsStatistic.TABLE_NAME)
public class AdsStatistic implements BaseColumns, Serializable, Identifier<Long>, EntityMapper<AdsStatistic> {

    private static final long serialVersionUID = -1207938425290557216L;

    /**
     * The action the URL reports; stored by name.
     */
    public enum ActionType {
        /**
         * ENUM_STRING stores these names in the type column, so renaming a constant breaks rows
         * already saved.
         */
        CLICK,
        ONDEEPLINKCLICK,
        SHOWNONSCROLL,
        CLOSEDBYUSER,
        EXTERNAL_PROVIDER_ERROR,
        INJECT_MIN_LETTER_ERROR
    }

    public static final String TABLE_NAME = "advertising_banner_stat";
    public static final String COL_NAME_URL = "url";
    public static final String COL_NAME_TYPE = "type";
    public static final String COL_NAME_PROVIDER_ID = "provider_id";
    public static final String COL_NAME_BANNER_ID = "banner_id";
    public static final String COL_NAME_CONTENT_ID = "content_id";
    public static final String COL_NAME_CARD_ID = "ads_card_id";
    public static final String COL_NAME_INTERSTITIAL_ID = "interstitial_id";

    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    @DatabaseField(columnName = COL_NAME_URL)
    private String mUrl;

    @DatabaseField(columnName = COL_NAME_TYPE, dataType = DataType.ENUM_STRING)
    private ActionType mType;

    /**
     * Each owner column stores only an id and is not auto-refreshed. A loaded statistic's owner
     * object therefore carries just its id.
     */
    @DatabaseField(columnName = COL_NAME_PROVIDER_ID, foreign = true)
    private AdsProvider mAdsProvider;

    @DatabaseField(columnName = COL_NAME_BANNER_ID, foreign = true)
    private AdvertisingBanner mBanner;

    @DatabaseField(columnName = COL_NAME_CONTENT_ID, foreign = true)
    private BannersContent mBannersContent;

    @DatabaseField(columnName = COL_NAME_CARD_ID, foreign = true)
    private AdsCard mAdsCard;

    @DatabaseField(columnName = COL_NAME_INTERSTITIAL_ID, foreign = true)
    private Interstitial mInterstitial;

    /**
     * ORMLite needs this no-argument constructor to build statistics when it reads rows.
     */
    public AdsStatistic() {
    }

    public AdsStatistic(String url, ActionType type) {
        mUrl = url;
        mType = type;
    }

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        // Passing null throws a NullPointerException, because the Long is unboxed into the
        // primitive field.
        _id = id;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public ActionType getType() {
        return mType;
    }

    public void setType(ActionType type) {
        mType = type;
    }

    public AdsProvider getAdsProvider() {
        return mAdsProvider;
    }

    public void setAdsProvider(AdsProvider adsProvider) {
        mAdsProvider = adsProvider;
    }

    public AdvertisingBanner getBanner() {
        return mBanner;
    }

    public void setBanner(AdvertisingBanner banner) {
        mBanner = banner;
    }

    public BannersContent getBannersContent() {
        return mBannersContent;
    }

    public void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    public AdsCard getAdsCard() {
        return mAdsCard;
    }

    public void setAdsCard(AdsCard adsCard) {
        mAdsCard = adsCard;
    }

    public Interstitial getInterstitial() {
        return mInterstitial;
    }

    public void setInterstitial(Interstitial interstitial) {
        mInterstitial = interstitial;
    }

    /**
     * Copies the URL and the action only; the owner is set by the caller.
     */
    @Override
    public void mapFrom(@NonNull AdsStatistic source, @NonNull AdsStatistic target) {
        target.mUrl = source.mUrl;
        target.mType = source.mType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AdsStatistic that = (AdsStatistic) o;
        // The same URL and action under two different owners compare equal. Two null URLs also
        // match.
        return mType == that.mType && (mUrl != null ? mUrl.equals(that.mUrl) : that.mUrl == null);
    }

    @Override
    public int hashCode() {
        // For example, a null URL with a null type hashes to 31 * 0 + 0, which is 0.
        int result = mUrl != null ? mUrl.hashCode() : 0;
        result = 31 * result + (mType != null ? mType.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Builds a JSON-shaped string of the URL and the action name. A null field prints as the
        // quoted text "null".
        return "{\"url\":\"" + mUrl + "\",\"type\":\"" + mType + "\"}";
    }
}
