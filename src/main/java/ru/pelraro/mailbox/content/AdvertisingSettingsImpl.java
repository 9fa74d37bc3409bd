/*
 * Stores the placement and timing settings of one BannersContent as an ORMLite row and answers the
 * AdvertisingSettings queries from it. isFolderAllowed parses the allowed folders string on every
 * call instead of keeping a parsed list. mapFrom, equals and hashCode work only on the setting
 * values and leave the row id and the owning content alone.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * The banner settings of one BannersContent. Allowed folders are stored as a comma-separated list
 * of folder ids; an empty list allows every folder.
 */
@DatabaseTable(tableName = AdvertisingSettingsImpl.TABLE_NAME)
public class AdvertisingSettingsImpl implements BaseColumns, Serializable, AdvertisingSettings, EntityMapper<AdvertisingSettingsImpl> {

    private static final long serialVersionUID = 4929366734311946712L;

    public static final String TABLE_NAME = "advertising_settings";
    public static final String COL_NAME_FIRST = "first";
    public static final String COL_NAME_INTERVAL = "interval";
    public static final String COL_NAME_BOLD_TITLE = "bold_title";
    public static final String COL_NAME_MIN_LETTERS_FOR_INJECTION = "min_letters_for_injection";
    public static final String COL_NAME_ALLOWED_FOLDERS = "allowed_folders";
    public static final String COL_NAME_BANNERS_TTL = "banners_ttl";
    public static final String COL_NAME_CLOSE_DURATION = "close_duration";
    public static final String COL_NAME_PREFETCH_BEFORE = "prefetch_before";
    public static final String COL_NAME_RELOAD_ENABLED = "reload_enabled";
    public static final String COL_NAME_LAST_REFRESH = "last_refresh";
    public static final String COL_NAME_CONTENT = "content";

    /**
     * The split token for mAllowedFolders; entries are trimmed, so "3, 7" and "3,7" match the same
     * folders.
     */
    private static final String FOLDERS_SEPARATOR = ",";

    /**
     * ORMLite assigns it on insert; equals and hashCode ignore it.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int _id;

    @DatabaseField(columnName = COL_NAME_FIRST)
    private int mFirstPosition;

    @DatabaseField(columnName = COL_NAME_INTERVAL)
    private int mInterval;

    @DatabaseField(columnName = COL_NAME_BOLD_TITLE)
    private boolean mBoldTitle;

    @DatabaseField(columnName = COL_NAME_MIN_LETTERS_FOR_INJECTION)
    private int mLetterInjectionMin;

    /**
     * A comma-separated list of folder ids such as "3,7"; null and "" both allow every folder.
     */
    @DatabaseField(columnName = COL_NAME_ALLOWED_FOLDERS)
    private String mAllowedFolders;

    @DatabaseField(columnName = COL_NAME_BANNERS_TTL)
    private long mBannersTtl;

    @DatabaseField(columnName = COL_NAME_CLOSE_DURATION)
    private long mCloseDuration;

    @DatabaseField(columnName = COL_NAME_PREFETCH_BEFORE)
    private int mPrefetchDistance;

    /**
     * Stored under the reload_enabled column.
     */
    @DatabaseField(columnName = COL_NAME_RELOAD_ENABLED)
    private boolean mForegroundReloadEnabled;

    /**
     * mapFrom copies it, but equals and hashCode leave it out, so two settings that differ only
     * here are equal.
     */
    @DatabaseField(columnName = COL_NAME_LAST_REFRESH)
    private long mLastRefresh;

    /**
     * Foreign reference: the content column stores the owning content's id.
     */
    @DatabaseField(columnName = COL_NAME_CONTENT, foreign = true)
    private BannersContent mBannersContent;

    @Override
    public int getFirstPosition() {
        return mFirstPosition;
    }

    public void setFirstPosition(int firstPosition) {
        mFirstPosition = firstPosition;
    }

    @Override
    public int getInterval() {
        return mInterval;
    }

    public void setInterval(int interval) {
        mInterval = interval;
    }

    public boolean isBoldTitle() {
        return mBoldTitle;
    }

    public void setBoldTitle(boolean boldTitle) {
        mBoldTitle = boldTitle;
    }

    @Override
    public int getLetterInjectionMin() {
        return mLetterInjectionMin;
    }

    public void setLetterInjectionMin(int letterInjectionMin) {
        mLetterInjectionMin = letterInjectionMin;
    }

    public String getAllowedFolders() {
        return mAllowedFolders;
    }

    public void setAllowedFolders(String allowedFolders) {
        mAllowedFolders = allowedFolders;
    }

    /**
     * True when no folders are listed or the folder id is among them.
     */
    public boolean isFolderAllowed(long folderId) {
        // TextUtils.isEmpty covers both null and "", so either one allows every folder.
        if (TextUtils.isEmpty(mAllowedFolders)) {
            return true;
        }
        // "3, 7" splits into "3" and " 7"; after trimming, folder 7 matches but folder 70 does
        // not, because whole strings are compared.
        for (String folder : mAllowedFolders.split(FOLDERS_SEPARATOR)) {
            // String.valueOf gives the plain decimal form, so an entry with leading zeros or a
            // plus sign never matches.
            if (folder.trim().equals(String.valueOf(folderId))) {
                return true;
            }
        }
        // A non-empty list that lacks the id, or holds only blank entries such as " , ", denies
        // the folder.
        return false;
    }

    public long getBannersTtl() {
        return mBannersTtl;
    }

    public void setBannersTtl(long bannersTtl) {
        mBannersTtl = bannersTtl;
    }

    public long getCloseDuration() {
        return mCloseDuration;
    }

    public void setCloseDuration(long closeDuration) {
        mCloseDuration = closeDuration;
    }

    @Override
    public int getPrefetchDistance() {
        return mPrefetchDistance;
    }

    public void setPrefetchDistance(int prefetchDistance) {
        mPrefetchDistance = prefetchDistance;
    }

    public boolean isForegroundReloadEnabled() {
        return mForegroundReloadEnabled;
    }

    public void setForegroundReloadEnabled(boolean foregroundReloadEnabled) {
        mForegroundReloadEnabled = foregroundReloadEnabled;
    }

    public long getLastRefresh() {
        return mLastRefresh;
    }

    public void setLastRefresh(long lastRefresh) {
        mLastRefresh = lastRefresh;
    }

    public BannersContent getBannersContent() {
        return mBannersContent;
    }

    public void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    /**
     * Copies every setting; the id and the owning content stay.
     */
    @Override
    public void mapFrom(@NonNull AdvertisingSettingsImpl source, @NonNull AdvertisingSettingsImpl target) {
        target.mFirstPosition = source.mFirstPosition;
        target.mInterval = source.mInterval;
        target.mBoldTitle = source.mBoldTitle;
        target.mLetterInjectionMin = source.mLetterInjectionMin;
        target.mAllowedFolders = source.mAllowedFolders;
        target.mBannersTtl = source.mBannersTtl;
        target.mCloseDuration = source.mCloseDuration;
        target.mPrefetchDistance = source.mPrefetchDistance;
        target.mForegroundReloadEnabled = source.mForegroundReloadEnabled;
        // The last refresh is copied too, although equals ignores it.
        target.mLastRefresh = source.mLastRefresh;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AdvertisingSettingsImpl that = (AdvertisingSettingsImpl) o;
        // TextUtils.equals treats two null folder lists as equal, but null and "" differ here even
        // though isFolderAllowed treats them alike.
        return mFirstPosition == that.mFirstPosition
                && mInterval == that.mInterval
                && mBoldTitle == that.mBoldTitle
                && mLetterInjectionMin == that.mLetterInjectionMin
                && mBannersTtl == that.mBannersTtl
                && mCloseDuration == that.mCloseDuration
                && mPrefetchDistance == that.mPrefetchDistance
                && mForegroundReloadEnabled == that.mForegroundReloadEnabled
                && TextUtils.equals(mAllowedFolders, that.mAllowedFolders);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal settings hash alike; each long is
        // folded into 32 bits by XOR of its high and low halves.
        int result = mFirstPosition;
        result = 31 * result + mInterval;
        result = 31 * result + (mBoldTitle ? 1 : 0);
        result = 31 * result + mLetterInjectionMin;
        result = 31 * result + (mAllowedFolders != null ? mAllowedFolders.hashCode() : 0);
        result = 31 * result + (int) (mBannersTtl ^ (mBannersTtl >>> 32));
        result = 31 * result + (int) (mCloseDuration ^ (mCloseDuration >>> 32));
        result = 31 * result + mPrefetchDistance;
        result = 31 * result + (mForegroundReloadEnabled ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        // Short log form with only the four list-placement values.
        return "{\"first\":" + mFirstPosition + ",\"interval\":" + mInterval + ",\"min_letters_for_injection\":"
                + mLetterInjectionMin + ",\"prefetch_before\":" + mPrefetchDistance + "}";
    }
}
