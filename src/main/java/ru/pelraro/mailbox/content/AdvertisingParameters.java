/*
 * Keeps the ttl and the last refresh time of loaded advertising in one ORMLite row, with plain
 * getters and setters. The ttl is in seconds and the last refresh in milliseconds, so an expiry
 * check must convert one of them: a ttl of 3600 covers 3,600,000 ms after the refresh.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * When the stored advertising was last loaded from the server and how long it stays valid.
 */
@DatabaseTable(tableName = AdvertisingParameters.TABLE_NAME)
public class AdvertisingParameters implements BaseColumns, Serializable {

    private static final long serialVersionUID = 1546027398741623409L;

    public static final String TABLE_NAME = "advertising_parameters";
    public static final String COL_NAME_TTL = "ttl";
    public static final String COL_NAME_LAST_REFRESH = "last_refresh";

    @DatabaseField(columnName = "id", generatedId = true)
    private int _id;

    /**
     * Validity in seconds.
     */
    @DatabaseField(columnName = COL_NAME_TTL)
    private long mTtl;

    /**
     * The time of the last load, in milliseconds.
     */
    @DatabaseField(columnName = COL_NAME_LAST_REFRESH)
    private long mLastRefresh;

    /**
     * The no-argument constructor lets ORMLite create instances when it reads rows.
     */
    public AdvertisingParameters() {
    }

    /**
     * Both values are taken as given; the units are the ones noted on the fields.
     */
    public AdvertisingParameters(long ttl, long lastRefresh) {
        mTtl = ttl;
        mLastRefresh = lastRefresh;
    }

    public long getTtl() {
        return mTtl;
    }

    public void setTtl(long ttl) {
        mTtl = ttl;
    }

    public long getLastRefresh() {
        return mLastRefresh;
    }

    public void setLastRefresh(long lastRefresh) {
        mLastRefresh = lastRefresh;
    }

    @Override
    public String toString() {
        return "AdvertisingParameters{ttl=" + mTtl + ", lastRefresh=" + mLastRefresh + "}";
    }
}
