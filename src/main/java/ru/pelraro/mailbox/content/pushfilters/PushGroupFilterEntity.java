/*
 * Stores an on/off filter for a whole filter type through ORMLite and carries it as a Parcelable.
 * The type column is unique, so the table holds at most one row per type. Equality and hashing
 * depend only on type and state, so the generated id never affects comparisons. There is no title
 * column, and getTitle returns null. The parcel format is the id, then the type ordinal (-1 for
 * null), then state as a byte, and reading follows the same order.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.RawId;

@DatabaseTable(tableName = PushGroupFilterEntity.TABLE_NAME)
public class PushGroupFilterEntity implements BaseColumns, Serializable, RawId<Long>, PushFilter {
    public static final String TABLE_NAME = "push_filter_group";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.push_filter_group";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.push_filter_group";
    private static final long serialVersionUID = -7301280405338696448L;
    public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content");
    /**
     * The constructors that take no id set this to -1; the real value is assigned later through
     * setGeneratedId.
     */
    @DatabaseField(columnName = _ID, generatedId = true)
    private long mId;

    /**
     * Unique, so a second row with the same type is rejected by the database.
     */
    @DatabaseField(columnName = COL_NAME_ITEM_TYPE, unique = true)
    private Type mItemType;

    @DatabaseField(columnName = COL_NAME_STATE)
    private boolean mState;
    /**
     * These are compile-time constants, so the annotations above can reference them even though
     * they are declared further down.
     */
    public static final String COL_NAME_ITEM_TYPE = "item_type";
    public static final String COL_NAME_STATE = "state";

    public static final Parcelable.Creator<PushGroupFilterEntity> CREATOR = new Parcelable.Creator<PushGroupFilterEntity>() {
        public PushGroupFilterEntity createFromParcel(Parcel source) {
            return new PushGroupFilterEntity(source);
        }

        public PushGroupFilterEntity[] newArray(int size) {
            return new PushGroupFilterEntity[size];
        }
    };

    /**
     * No-argument constructor for ORMLite. It defaults to type FOLDER and a disabled state.
     */
    public PushGroupFilterEntity() {
        this(-1, Type.FOLDER, false);
    }

    public PushGroupFilterEntity(Type itemType, boolean state) {
        this(-1, itemType, state);
    }

    public PushGroupFilterEntity(long id, Type itemType, boolean state) {
        mId = id;
        mItemType = itemType;
        mState = state;
    }

    @Override
    public Long getGeneratedId() {
        return mId;
    }

    @Override
    public void setGeneratedId(Long id) {
        this.mId = id;
    }

    @Override
    public Long getId() {
        return getGeneratedId();
    }

    @Override
    public void setId(Long id) {
        setGeneratedId(id);
    }

    @Override
    public Type getFilterType() {
        return mItemType;
    }

    @Override
    public boolean getState() {
        return mState;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PushGroupFilterEntity that = (PushGroupFilterEntity) o;

        if (mState != that.mState) {
            return false;
        }
        if (mItemType != that.mItemType) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The type is hashed without a null check, so a group read from a parcel with type -1
        // (null) cannot be hashed.
        int result = mItemType.hashCode();
        result = 31 * result + (mState ? 1 : 0);
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("filterGroup [ ");
        sb.append("id = ").append(mId);
        sb.append(", itemType = ").append(mItemType);
        sb.append(", state = ").append(mState);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in the same order as the reads in the Parcel constructor below.
        dest.writeLong(this.mId);
        dest.writeInt(this.mItemType == null ? -1 : this.mItemType.ordinal());
        dest.writeByte(mState ? (byte) 1 : (byte) 0);
    }

    protected PushGroupFilterEntity(Parcel in) {
        this.mId = in.readLong();
        int tmpMType = in.readInt();
        this.mItemType = tmpMType == -1 ? null : Type.values()[tmpMType];
        this.mState = in.readByte() != 0;
    }

    /**
     * Group filters have no title column, so this always returns null.
     */
    @Override
    public String getTitle() {
        return null;
    }
}
