/*
 * Turns a MailAttacheEntry into a row that can outlive the editor, and returns its fields through
 * getters. Each row links to one SendMessagePersistParamsImpl through an indexed foreign key. The
 * constructor copies the entry's file and identity fields, but the category and the send-params
 * link are set afterwards by the caller. equals and hashCode compare content rather than the row
 * id, so two objects describing the same attachment in the same category count as equal.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import ru.pelraro.mailbox.content.cache.Copyable;

/**
 * One attachment of a message being written, stored with its send parameters so the editor can
 * be restored. The category tells which list of the editor the attachment belongs to.
 */
@DatabaseTable(tableName = AttachPersistInfo.TABLE_NAME)
public class AttachPersistInfo implements BaseColumns, Serializable, Identifier<Long>, Copyable<AttachPersistInfo> {

    private static final long serialVersionUID = 3466394925817373531L;

    /**
     * Stored by name (ENUM_STRING), so the table holds each constant's name, not its position.
     * Reordering is harmless, but renaming changes the stored value.
     */
    public enum Category {
        INITIAL,
        INLINE,
        ADDED,
        UPLOAD_TO_CLOUD,
        EXISTING_ON_SERVER,
        REMOVED
    }

    public static final String TABLE_NAME = "attach_persist_info";
    public static final String SEND_PARAMS_ID = "send_params_id";
    public static final String SEND_PARAMS_ID_INDEX = "attach_persist_info_send_params_id_index";
    public static final String COL_NAME_ENTRY_ID = "entry_id";
    public static final String COL_NAME_PART_ID = "part_id";
    public static final String COL_NAME_CID = "cid";
    public static final String COL_NAME_SIZE = "size";
    public static final String COL_NAME_FULL_NAME = "full_name";
    public static final String COL_NAME_FILE_PATH = "file_path";
    public static final String COL_NAME_URI = "uri";
    public static final String COL_NAME_CONTENT_TYPE = "content_type";
    public static final String COL_NAME_HAS_THUMBNAIL = "has_thumbnail";
    public static final String COL_NAME_SOURCE_TYPE = "source_type";
    public static final String COL_NAME_CATEGORY = "category";
    public static final String COL_NAME_SCALE_FACTOR = "scale_factor";
    public static final String COL_NAME_SCALED_SIZE = "scaled_size";

    @DatabaseField(columnName = "id", generatedId = true)
    private long _id;

    /**
     * Autorefresh makes ORMLite load the whole send-parameters row whenever this row is read, at
     * one extra query per row. The index serves lookups of all attachments belonging to one
     * send-parameters row.
     */
    @DatabaseField(columnName = SEND_PARAMS_ID, foreign = true, foreignAutoRefresh = true, indexName = SEND_PARAMS_ID_INDEX)
    private SendMessagePersistParamsImpl mSendMessagePersistParams;

    @DatabaseField(columnName = COL_NAME_ENTRY_ID)
    private String mEntryId;

    @DatabaseField(columnName = COL_NAME_PART_ID)
    private String mPartId;

    @DatabaseField(columnName = COL_NAME_CID)
    private String mCid;

    @DatabaseField(columnName = COL_NAME_SIZE)
    private long mSize;

    @DatabaseField(columnName = COL_NAME_FULL_NAME)
    private String mFullName;

    @DatabaseField(columnName = COL_NAME_FILE_PATH)
    private String mFilePath;

    @DatabaseField(columnName = COL_NAME_URI)
    private String mUri;

    @DatabaseField(columnName = COL_NAME_CONTENT_TYPE)
    private String mContentType;

    @DatabaseField(columnName = COL_NAME_HAS_THUMBNAIL)
    private boolean mHasThumbnail;

    /**
     * Like the category, the source type is stored as the enum's name.
     */
    @DatabaseField(columnName = COL_NAME_SOURCE_TYPE, dataType = DataType.ENUM_STRING)
    private MailAttacheEntry.SourceType mSourceType;

    @DatabaseField(columnName = COL_NAME_CATEGORY, dataType = DataType.ENUM_STRING)
    private Category mCategory;

    /**
     * Starts at 1, so an object built without an entry counts as unscaled; rows loaded from the
     * table overwrite it.
     */
    @DatabaseField(columnName = COL_NAME_SCALE_FACTOR)
    private int mScaleFactor = 1;

    @DatabaseField(columnName = COL_NAME_SCALED_SIZE)
    private long mScaledSize;

    public AttachPersistInfo() {
    }

    /**
     * A scaled entry is stored as its original entry plus the scale, so it can be wrapped again
     * on restore.
     */
    public AttachPersistInfo(MailAttacheEntry entry) {
        // A wrapper carries a scale on top of another entry. Identity and file fields therefore
        // come from the inner entry, while the scale is read from the entry passed in. An
        // unwrapped entry serves as both.
        MailAttacheEntry source = entry instanceof MailAttachEntryWrapper
                ? ((MailAttachEntryWrapper) entry).getWrappedEntry() : entry;
        mEntryId = source.getId();
        mPartId = source.getPartId();
        mCid = source.getCid();
        mSize = source.getFileSizeInBytes();
        mFullName = source.getFullName();
        mFilePath = source.getFilePath();
        mUri = source.getUri();
        mContentType = source.getContentType();
        mHasThumbnail = source.hasThumbnail();
        mSourceType = source.getSourceType();
        // Read from entry, not source, so the wrapper's scale is kept. For example, a wrapper with
        // factor 2 stores 2 here, while mSize holds the inner entry's size.
        mScaleFactor = entry.getScaleFactor();
        mScaledSize = entry.getScaledSize();
    }

    @Override
    public Long getId() {
        return _id;
    }

    /**
     * The argument must not be null, because unboxing it into the primitive long throws
     * NullPointerException.
     */
    @Override
    public void setId(Long id) {
        _id = id;
    }

    public SendMessagePersistParamsImpl getSendMessagePersistParams() {
        return mSendMessagePersistParams;
    }

    public void setSendMessagePersistParams(SendMessagePersistParamsImpl sendMessagePersistParams) {
        mSendMessagePersistParams = sendMessagePersistParams;
    }

    public String getEntryId() {
        return mEntryId;
    }

    public String getPartId() {
        return mPartId;
    }

    public String getCid() {
        return mCid;
    }

    public long getSize() {
        return mSize;
    }

    public String getFullName() {
        return mFullName;
    }

    public String getFilePath() {
        return mFilePath;
    }

    public String getUri() {
        return mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public String getContentType() {
        return mContentType;
    }

    public boolean hasThumbnail() {
        return mHasThumbnail;
    }

    public MailAttacheEntry.SourceType getSourceType() {
        return mSourceType;
    }

    public Category getCategory() {
        return mCategory;
    }

    public void setCategory(Category category) {
        mCategory = category;
    }

    public int getScaleFactor() {
        return mScaleFactor;
    }

    public long getScaledSize() {
        return mScaledSize;
    }

    /**
     * The link to the send parameters is not copied; the new owner sets it.
     */
    @Override
    public AttachPersistInfo copy() {
        AttachPersistInfo copy = new AttachPersistInfo();
        // Keeps the row id, so saving the copy through a DAO targets the same stored row.
        copy._id = _id;
        copy.mEntryId = mEntryId;
        copy.mPartId = mPartId;
        copy.mCid = mCid;
        copy.mSize = mSize;
        copy.mFullName = mFullName;
        copy.mFilePath = mFilePath;
        copy.mUri = mUri;
        copy.mContentType = mContentType;
        copy.mHasThumbnail = mHasThumbnail;
        copy.mSourceType = mSourceType;
        copy.mCategory = mCategory;
        copy.mScaleFactor = mScaleFactor;
        copy.mScaledSize = mScaledSize;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        AttachPersistInfo that = (AttachPersistInfo) o;
        // Compares content only. The row id, part id, cid, file path, content type, thumbnail flag
        // and send-parameters link are ignored, so a freshly built object equals a loaded row with
        // the same content.
        return mSize == that.mSize
                && mScaleFactor == that.mScaleFactor
                && mScaledSize == that.mScaledSize
                && mSourceType == that.mSourceType
                && mCategory == that.mCategory
                && (mEntryId != null ? mEntryId.equals(that.mEntryId) : that.mEntryId == null)
                && (mUri != null ? mUri.equals(that.mUri) : that.mUri == null)
                && (mFullName != null ? mFullName.equals(that.mFullName) : that.mFullName == null);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, leaving out the scale factor and scaled
        // size. Equal objects therefore always hash alike, and entries that differ only in scale
        // share a hash.
        int result = mEntryId != null ? mEntryId.hashCode() : 0;
        result = 31 * result + (mUri != null ? mUri.hashCode() : 0);
        result = 31 * result + (mFullName != null ? mFullName.hashCode() : 0);
        // Folds the long into an int by XOR of its two halves. For example, size 4294967301 (2^32
        // + 5) gives 5 ^ 1 = 4.
        result = 31 * result + (int) (mSize ^ (mSize >>> 32));
        result = 31 * result + (mSourceType != null ? mSourceType.hashCode() : 0);
        result = 31 * result + (mCategory != null ? mCategory.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints only id, name, category and source type; paths, URIs and sizes are left out.
        return "AttachPersistInfo{id=" + _id + ", name='" + mFullName + "', category=" + mCategory
                + ", source=" + mSourceType + "}";
    }
}
