/*
 * Maps one row of the ads_whitelist table through ORMLite: a sender address tied by a foreign key
 * to the BannersContent that owns it. The owner is attached after construction with
 * setBannersContent. mapFrom and equality both look at the sender alone, so entries can be matched
 * by sender whatever their generated id or owner.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;
import android.support.annotation.NonNull;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A sender whose letters may carry the banners of one BannersContent.
 */
@DatabaseTable(tableName = AdsWhitelistEntity.TABLE_NAME)
public class AdsWhitelistEntity implements BaseColumns, Serializable, EntityMapper<AdsWhitelistEntity> {

    private static final long serialVersionUID = -6301874233985741167L;

    public static final String TABLE_NAME = "ads_whitelist";
    public static final String COL_NAME_SENDER = "sender";
    public static final String COL_NAME_CONTENT = "content";

    @DatabaseField(columnName = "id", generatedId = true)
    private int _id;

    /**
     * The sender is compared with String.equals, so senders that differ only in letter case count
     * as different entries.
     */
    @DatabaseField(columnName = COL_NAME_SENDER)
    private String mSender;

    /**
     * Only the owner's id is stored in this column; a loaded entry's BannersContent carries just
     * that id.
     */
    @DatabaseField(columnName = COL_NAME_CONTENT, foreign = true)
    private BannersContent mBannersContent;

    /**
     * ORMLite needs this no-argument constructor to build entries when it reads rows.
     */
    public AdsWhitelistEntity() {
    }

    public AdsWhitelistEntity(String sender) {
        mSender = sender;
    }

    public String getSender() {
        return mSender;
    }

    public void setBannersContent(BannersContent bannersContent) {
        mBannersContent = bannersContent;
    }

    @Override
    public void mapFrom(@NonNull AdsWhitelistEntity source, @NonNull AdsWhitelistEntity target) {
        // The generated id and the owner are left untouched on the target.
        target.mSender = source.mSender;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AdsWhitelistEntity that = (AdsWhitelistEntity) o;
        // Entries with the same sender are equal even under different owners; two null senders are
        // also equal.
        return mSender != null ? mSender.equals(that.mSender) : that.mSender == null;
    }

    @Override
    public int hashCode() {
        return mSender != null ? mSender.hashCode() : 0;
    }
}
