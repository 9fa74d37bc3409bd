/*
 * Stores one push filter row through ORMLite and carries it between Android components as a
 * Parcelable. Each row is unique by the combination of item id, filter type and account, and the
 * account column is indexed. The generated _id is a separate key, and it is what getId and setId
 * expose. All constructors chain down to the five-argument one; state defaults to true, and
 * account and title default to null. equals and hashCode use only the content fields, so an entity
 * built in memory matches its stored copy even though their _id values differ.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.RawId;

@DatabaseTable(tableName = PushFilterEntity.TABLE_NAME)
public class PushFilterEntity implements BaseColumns, RawId<Long>, PushFilterItem {

    public static final String TABLE_NAME = "push_filter_item";
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.my.mailbox.content.push_filter_item";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.my.mailbox.content.push_filter_item";
    public static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content");
    public static final String ACCOUNT_INDEX = "push_filter_index";

    public static final String COL_NAME_ACCOUNT = "account";

    public static final String COL_NAME_ITEM_TYPE = "item_type";

    public static final String COL_NAME_STATE = "state";

    public static final String COL_NAME_TITLE = "title";

    /**
     * Android's Parcelable factory, which delegates to the protected Parcel constructor at the end
     * of the class.
     */
    public static final Parcelable.Creator<PushFilterEntity> CREATOR = new Parcelable.Creator<PushFilterEntity>() {
        public PushFilterEntity createFromParcel(Parcel source) {
            return new PushFilterEntity(source);
        }

        public PushFilterEntity[] newArray(int size) {
            return new PushFilterEntity[size];
        }
    };

    private static final long serialVersionUID = 1555694650847932266L;

    @DatabaseField(columnName = _ID, generatedId = true)
    private long _id;

    /**
     * Stored under the column name "id", which is not the _ID primary key. Together with type and
     * account it forms the unique combination, so the same item id can appear once per type per
     * account.
     */
    @DatabaseField(columnName = "id", uniqueCombo = true)
    private long mItemId;

    @DatabaseField(columnName = COL_NAME_ITEM_TYPE, uniqueCombo = true)
    private Type mType;

    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true, indexName = ACCOUNT_INDEX)
    private String mAccountName;

    @DatabaseField(columnName = COL_NAME_STATE)
    private boolean mState;

    @DatabaseField(columnName = COL_NAME_TITLE)
    private String mFilterTitle;

    /**
     * ORMLite needs a no-argument constructor to create rows it reads. This one gives item id -1,
     * type SERVICE, state true, and null account and title.
     */
    public PushFilterEntity() {
        this(-1, Type.SERVICE);
    }

    public PushFilterEntity(long itemId, Type type) {
        this(itemId, type, null, true, null);
    }

    public PushFilterEntity(long itemId, Type type, String accountName, String title) {
        this(itemId, type, accountName, true, title);
    }

    public PushFilterEntity(long itemId, Type type, String account, boolean state) {
        this(itemId, type, account, state, null);
    }

    public PushFilterEntity(long itemId, Type type, String account, boolean state, String title) {
        mItemId = itemId;
        mType = type;
        mAccountName = account;
        mState = state;
        mFilterTitle = title;
    }

    /**
     * Copies the content fields but not _id, so the copy keeps the default 0 until setGeneratedId
     * is called.
     */
    public PushFilterEntity(PushFilterEntity entity) {
        this(entity.mItemId, entity.mType, entity.mAccountName, entity.mState, entity.mFilterTitle);
    }

    @Override
    public Long getGeneratedId() {
        return _id;
    }

    @Override
    public void setGeneratedId(Long id) {
        // The Long is unboxed into a primitive, so passing null throws NullPointerException.
        this._id = id;
    }

    /**
     * Returns the database row id, not mItemId; use getItemId for the filtered item's id.
     */
    @Override
    public Long getId() {
        return getGeneratedId();
    }

    @Override
    public void setId(Long id) {
        setGeneratedId(id);
    }

    @Override
    public String getAccount() {
        return mAccountName;
    }

    @Override
    public Type getFilterType() {
        return mType;
    }

    @Override
    public boolean getState() {
        return mState;
    }

    public void setState(boolean state) {
        this.mState = state;
    }

    @Override
    public String getTitle() {
        return mFilterTitle;
    }

    @Override
    public Long getItemId() {
        return mItemId;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("filter [ ");
        sb.append("id = ").append(_id);
        sb.append(", itemId = ").append(mItemId);
        sb.append(", account = ").append(mAccountName);
        sb.append(", filterType = ").append(mType);
        sb.append(", state = ").append(mState);
        sb.append(", title = ").append(mFilterTitle);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        PushFilterEntity that = (PushFilterEntity) o;

        if (mItemId != that.mItemId) {
            return false;
        }
        if (mState != that.mState) {
            return false;
        }
        if (mAccountName != null ? !mAccountName.equals(that.mAccountName) : that.mAccountName != null) {
            return false;
        }
        if (mType != that.mType) {
            return false;
        }
        if (mFilterTitle != null ? !mFilterTitle.equals(that.mFilterTitle) : that.mFilterTitle != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its high and low halves; for example, (1L <<
        // 32) | 5 gives 1 ^ 5 = 4.
        int result = (int) (mItemId ^ (mItemId >>> 32));
        result = 31 * result + (mAccountName != null ? mAccountName.hashCode() : 0);
        // Account and title are null-checked, but type is hashed directly, so hashCode requires a
        // non-null type.
        result = 31 * result + mType.hashCode();
        result = 31 * result + (mState ? 1 : 0);
        result = 31 * result + (mFilterTitle != null ? mFilterTitle.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here must match the read order in the Parcel constructor field by field:
        // _id, item id, account, type, state, title.
        dest.writeLong(this._id);
        dest.writeLong(this.mItemId);
        dest.writeString(this.mAccountName);
        // A null type is written as -1. Any other value is an ordinal that the reader maps back
        // through Type.values(), so both sides must share the same enum order.
        dest.writeInt(this.mType == null ? -1 : this.mType.ordinal());
        // The boolean travels as a byte; the reader treats any non-zero byte as true.
        dest.writeByte(mState ? (byte) 1 : (byte) 0);
        dest.writeString(this.mFilterTitle);
    }

    protected PushFilterEntity(Parcel in) {
        this._id = in.readLong();
        this.mItemId = in.readLong();
        this.mAccountName = in.readString();
        int tmpMType = in.readInt();
        this.mType = tmpMType == -1 ? null : Type.values()[tmpMType];
        this.mState = in.readByte() != 0;
        this.mFilterTitle = in.readString();
    }
}
