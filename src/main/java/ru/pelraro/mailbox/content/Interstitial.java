/*
 * An ORMLite-persisted record of interstitial ad settings for one placement location. It holds the
 * location (a unique, indexed enum string), a timeout, and two eagerly loaded child collections of
 * statistics and providers. Besides these it keeps an unpersisted cursor, mCurrent, that
 * moveToNext advances through the providers so a caller can try them one after another. equals,
 * hashCode and compareTo rest on the location alone, matching the column's unique constraint.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@DatabaseTable(tableName = Interstitial.TABLE_NAME)
public class Interstitial implements Comparable<Interstitial>, AdvertisingContent<Interstitial> {
    private static final long serialVersionUID = 5133661466178952065L;
    public static final String TABLE_NAME = "interstitial";
    public static final String LOCATION_INDEX = TABLE_NAME + "_location_index";
    public static final String COL_NAME_STATISTIC = "statistics";
    public static final String COL_NAME_MEDIATIONS_LIST = "mediations_list";
    private static final String COL_NAME_TIMEOUT = "timeout";
    public static final String COL_NAME_LOCATION = "location";
    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    /**
     * Stored as the enum constant's name, non-null and unique, so the table holds at most one row
     * per location.
     */
    @DatabaseField(columnName = COL_NAME_LOCATION, dataType = DataType.ENUM_STRING, indexName = LOCATION_INDEX, canBeNull = false, unique = true)
    private Advertising.Location mLocation;

    @DatabaseField(columnName = COL_NAME_TIMEOUT)
    private long mTimeout;

    /**
     * Eager, so the children load with the parent row; the empty ArrayList is only what an object
     * built in code starts with.
     */
    @ForeignCollectionField(columnName = COL_NAME_STATISTIC, eager = true)
    private Collection<AdsStatistic> mStatistics = new ArrayList<>();

    @ForeignCollectionField(columnName = COL_NAME_MEDIATIONS_LIST, eager = true)
    private Collection<AdsProvider> mProviders = new ArrayList<>();

    /**
     * Has no DatabaseField annotation, so it is never stored and is null on every freshly loaded
     * row.
     */
    @Nullable
    private AdsProvider mCurrent;

    @Override
    public Long getId() {
        return _id;
    }

    @Override
    public void setId(Long id) {
        _id = id;
    }

    @Override
    public Advertising.Type getType() {
        return Advertising.Type.INTERSTITIAL;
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
        mLocation = location;
    }

    public Collection<AdsProvider> getProviders() {
        return mProviders;
    }

    public void setProviders(Collection<AdsProvider> providers) {
        mProviders = providers;
    }

    public long getTimeout() {
        return mTimeout;
    }

    public void setTimeout(long timeout) {
        mTimeout = timeout;
    }

    @Nullable
    public AdsProvider getCurrent() {
        return mCurrent;
    }

    public void setCurrent(@Nullable final AdsProvider current) {
        mCurrent = current;
    }

    /**
     * Copies the providers into a list on each call so indexOf works on any Collection, and finds
     * the current one by equals. A null or unknown current jumps to the first provider, returning
     * false only if there are none. Otherwise it steps once; past the end it stays on the last and
     * returns false. Example with providers A, B: null gives A and true, A gives B and true, B
     * stays B and returns false.
     */
    public boolean moveToNext() {
        List<AdsProvider> list = new ArrayList<>(mProviders);
        final int currentIndex = list.indexOf(getCurrent());
        if (currentIndex < 0) {
            final int size = list.size();
            if (size < 1) {
                return false;
            }
            setCurrent(list.get(0));
        } else {
            final int nextIndex = currentIndex + 1;
            if (nextIndex >= list.size()) {
                // currentIndex is the last index here, so the cursor stays on the last provider
                // while the end is reported.
                setCurrent(list.get(list.size() - 1));
                return false;
            }
            setCurrent(list.get(nextIndex));
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Interstitial that = (Interstitial) o;

        // Enum constants compare by reference; id, timeout, statistics and providers play no part.
        if (mLocation != that.mLocation) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return mLocation != null ? mLocation.hashCode() : 0;
    }

    @Override
    public int compareTo(@NonNull Interstitial another) {
        // Orders by the enum's declaration order. A null location on either side throws
        // NullPointerException, while equals and hashCode accept null.
        return mLocation.compareTo(another.mLocation);
    }

    @Override
    public void mapFrom(Interstitial from, Interstitial to) {
        to.mLocation = from.mLocation;
        to.mTimeout = from.mTimeout;
    }
}
