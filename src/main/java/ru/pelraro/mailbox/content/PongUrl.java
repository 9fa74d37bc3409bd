/*
 * ORMLite entity for table pong_url, holding a URL and a retry count under an id the database
 * generates. The no-argument constructor is there for ORMLite to create instances when reading
 * rows. The single-URL constructor starts retries at 0. equals and hashCode ignore the id.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Objects;

@DatabaseTable(tableName = PongUrl.TABLE_NAME)
public class PongUrl {

    public static final String TABLE_NAME = "pong_url";
    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_URL = "url";
    public static final String COL_NAME_RETRIES = "retries";
    /**
     * Left at 0 on new objects until ORMLite assigns a value on insert.
     */
    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private int mId;
    @DatabaseField(columnName = COL_NAME_URL)
    private String mUrl;
    @DatabaseField(columnName = COL_NAME_RETRIES)
    private int mRetries;

    public PongUrl() {
    }

    public PongUrl(String url) {
        this(url, 0);
    }

    public PongUrl(String url, int retries) {
        mUrl = url;
        mRetries = retries;
    }

    public Integer getGeneratedId() {
        return mId;
    }

    public void setGeneratedId(Integer generatedId) {
        mId = generatedId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    /**
     * Unboxes into an int field, so passing null throws NullPointerException.
     */
    public void setRetries(Integer retries) {
        mRetries = retries;
    }

    public Integer getRetries() {
        return mRetries;
    }

    /**
     * Because the id is left out, an unsaved PongUrl("u", 2) equals a stored row with URL "u" and
     * 2 retries.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PongUrl pongUrl1 = (PongUrl) o;
        return mRetries == pongUrl1.mRetries &&
                Objects.equals(mUrl, pongUrl1.mUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mUrl, mRetries);
    }
}
