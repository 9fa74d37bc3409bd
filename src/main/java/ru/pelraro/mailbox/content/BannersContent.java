/*
 * ORMLite entity for banner-type advertising content. Each row has a location and links to a
 * settings row, and four child collections (banners, statistics, whitelist, mail categories) are
 * loaded eagerly with it. It also holds a frequency and a sender regex that defaults to matching
 * everything. Equality and hashCode use only location, frequency and sender regex, so id, settings
 * and collections do not count. compareTo orders by location in reverse, mapFrom copies only the
 * location, and toString renders settings and banners as JSON.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Log;

@DatabaseTable(tableName = BannersContent.TABLE_NAME)
public class BannersContent implements Comparable<BannersContent>, AdvertisingContent<BannersContent> {

    public static final String TABLE_NAME = "advertising_content";
    public static final String COL_NAME_SETTINGS = "settings";
    public static final String COL_NAME_BANNERS = "banners";
    public static final String COL_NAME_STATISTIC = "statistics";
    public static final String COL_NAME_WHITELIST = "whitelist";
    public static final String COL_NAME_MAIL_CATEGORIES = "mail_categories";

    public static final String COL_NAME_LOCATION = "location";
    public static final String LOCATION_INDEX = "banners_content_location_index";
    public static final String COL_NAME_FREQUENCY = "frequency";
    public static final String COL_NAME_SENDER_REGEX = "sender_regex";

    /**
     * ".*" matches any sender string, so content with no stored regex is not limited by sender.
     */
    private static final String DEFAULT_SENDER_REGEX = ".*";

    private static final long serialVersionUID = -6749539232476043866L;
    private static final Log LOG = Log.getLog(BannersContent.class);

    @DatabaseField(generatedId = true, columnName = "id")
    private long _id;

    @DatabaseField(foreign = true, foreignColumnName = "id",
            foreignAutoRefresh = true, columnName = COL_NAME_SETTINGS)
    private AdvertisingSettingsImpl mAdvertisingSettings;

    /**
     * eager = true fills the collection when the row is read. The ArrayList default gives unsaved
     * objects an empty, non-null collection.
     */
    @ForeignCollectionField(columnName = COL_NAME_STATISTIC, eager = true)
    private Collection<AdsStatistic> mStatistics = new ArrayList<>();

    @ForeignCollectionField(columnName = COL_NAME_BANNERS, eager = true)
    private Collection<AdvertisingBanner> mAdvertisingBanners = new ArrayList<>();

    @ForeignCollectionField(columnName = COL_NAME_WHITELIST, eager = true)
    private Collection<AdsWhitelistEntity> mWhitelist = new ArrayList<>();

    @ForeignCollectionField(columnName = COL_NAME_MAIL_CATEGORIES, eager = true)
    private Collection<AdsMailCategoryEntity> mMailCategories = new ArrayList<>();

    /**
     * ENUM_STRING stores the constant's name, so renaming a Location constant leaves stored rows
     * unreadable. canBeNull = false makes a row with no location fail to insert.
     */
    @DatabaseField(columnName = COL_NAME_LOCATION, canBeNull = false, indexName = LOCATION_INDEX,
            dataType = DataType.ENUM_STRING)
    private Advertising.Location mLocation;

    @DatabaseField(columnName = COL_NAME_FREQUENCY)
    private int mFrequency;

    @DatabaseField(columnName = COL_NAME_SENDER_REGEX)
    private String mSenderRegex = DEFAULT_SENDER_REGEX;

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        // The Long is unboxed here, so setId(null) throws NullPointerException.
        this._id = id;
    }

    public AdvertisingSettingsImpl getSettings() {
        return mAdvertisingSettings;
    }

    public void setAdvertisingSettings(AdvertisingSettingsImpl advertisingSettings) {
        mAdvertisingSettings = advertisingSettings;
    }

    public Collection<AdvertisingBanner> getBanners() {
        return mAdvertisingBanners;
    }

    public void setAdvertisingBanners(Collection<AdvertisingBanner> advertisingBanners) {
        mAdvertisingBanners = advertisingBanners;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.BANNERS;
    }

    @Override
    public Collection<AdsStatistic> getStatistics() {
        return mStatistics;
    }

    public void setStatistics(Collection<AdsStatistic> statistics) {
        mStatistics = statistics;
    }

    @Override
    public Advertising.Location getLocation() {
        return mLocation;
    }

    public void setLocation(Advertising.Location location) {
        this.mLocation = location;
    }

    public Collection<AdsWhitelistEntity> getWhitelist() {
        return mWhitelist;
    }

    public void setWhitelist(Collection<AdsWhitelistEntity> whitelist) {
        mWhitelist = whitelist;
    }

    public Collection<AdsMailCategoryEntity> getMailCategories() {
        return mMailCategories;
    }

    public void setMailCategories(Collection<AdsMailCategoryEntity> mailCategories) {
        mMailCategories = mailCategories;
    }

    public void setFrequency(int frequency) {
        this.mFrequency = frequency;
    }

    public int getFrequency() {
        return mFrequency;
    }

    public void setSenderRegex(String senderRegex) {
        mSenderRegex = senderRegex;
    }

    public String getSenderRegex() {
        return mSenderRegex;
    }

    @Override
    public String toString() {
        JSONObject jsonObj = new JSONObject();
        try {
            // org.json drops the key when the value is null, so content with no settings omits
            // "settings".
            jsonObj.put(COL_NAME_SETTINGS, getSettings());
            if (getBanners() != null) {
                // Arrays.toString joins each banner's toString as "[a, b]", and JSONArray parses
                // that back. This only works if each banner prints valid JSON; otherwise the
                // JSONException path returns Object.toString.
                jsonObj.put(COL_NAME_BANNERS, new JSONArray(Arrays.toString(getBanners().toArray())));
            }
        } catch (JSONException e) {
            LOG.d("invalid content", e);
            return super.toString();
        }
        return jsonObj.toString();
    }

    @Override
    public int compareTo(@NonNull BannersContent another) {
        // The arguments are swapped, so sorting is descending by enum order: a location declared
        // later comes first. A null location throws NullPointerException.
        return another.getLocation().compareTo(getLocation());
    }

    @Override
    public void mapFrom(BannersContent source, BannersContent target) {
        // Only the location is carried over; frequency, regex, settings and collections in target
        // keep their own values.
        target.mLocation = source.mLocation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BannersContent that = (BannersContent) o;

        if (mFrequency != that.mFrequency) return false;
        if (mLocation != that.mLocation) return false;
        // Two null regexes count as equal here, matching the zero hash used for null below.
        return mSenderRegex != null ? mSenderRegex.equals(that.mSenderRegex) : that.mSenderRegex == null;
    }

    @Override
    public int hashCode() {
        int result = mLocation != null ? mLocation.hashCode() : 0;
        result = 31 * result + mFrequency;
        result = 31 * result + (mSenderRegex != null ? mSenderRegex.hashCode() : 0);
        return result;
    }
}
