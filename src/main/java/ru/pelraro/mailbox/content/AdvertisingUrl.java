/*
 * Stores a single tracking URL as an ORMLite row with a generated id and a required url column.
 * ORMLite uses the no-argument constructor when it reads rows, and the one-argument constructor
 * builds a row to insert. getId returns 0 until the insert assigns an id.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A tracking URL waiting to be called; the row is deleted once the call went through.
 */
@DatabaseTable(tableName = AdvertisingUrl.TABLE_NAME)
public class AdvertisingUrl implements BaseColumns, Serializable {

    private static final long serialVersionUID = -2749061290426440731L;

    public static final String TABLE_NAME = "advertising_url";
    public static final String COL_NAME_URL = "url";

    @DatabaseField(columnName = "id", generatedId = true)
    private int _id;

    /**
     * With canBeNull=false, inserting a row without a url fails in the database.
     */
    @DatabaseField(columnName = COL_NAME_URL, canBeNull = false)
    private String mUrl;

    public AdvertisingUrl() {
    }

    public AdvertisingUrl(String url) {
        mUrl = url;
    }

    public int getId() {
        return _id;
    }

    public String getUrl() {
        return mUrl;
    }

    @Override
    public String toString() {
        return "AdvertisingUrl{id=" + _id + ", url='" + mUrl + "'}";
    }
}
