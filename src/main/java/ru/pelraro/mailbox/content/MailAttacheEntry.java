package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * A file attached to a message being written: where its data comes from (a local file, a message
 * on the server, a cloud document) is told by the subclass and its source type.
 */
public abstract class MailAttacheEntry implements Parcelable, Serializable {

    private static final long serialVersionUID = 6196430536081377612L;

    /**
     * Where the data of an entry comes from; each source rebuilds its entry from a stored row.
     */
    public enum SourceType {
        LOCAL {
            @Override
            public MailAttacheEntry createEntry(AttachPersistInfo info) {
                return new MailAttacheEntryLocalFile(info);
            }
        },
        REMOTE {
            @Override
            public MailAttacheEntry createEntry(AttachPersistInfo info) {
                return new MailAttacheEntryRemote(info);
            }
        },
        CLOUD {
            @Override
            public MailAttacheEntry createEntry(AttachPersistInfo info) {
                return new MailAttachEntryCloud(info);
            }
        };

        public abstract MailAttacheEntry createEntry(AttachPersistInfo info);
    }

    private String mId;
    private String mPartId;
    private String mCid;
    private long mFileSizeInBytes;
    private String mFullName;
    private String mFilePath;
    private String mUri;
    private String mContentType;
    private boolean mHasThumbnail;
    private long mScaledSize;
    private int mScaleFactor = 1;
    private UploadType mUploadType = UploadType.DEFAULT;

    protected MailAttacheEntry(long fileSizeInBytes, String fullName, String filePath, String uri) {
        this(fileSizeInBytes, fullName, filePath, uri, 0, 1);
    }

    protected MailAttacheEntry(long fileSizeInBytes, String fullName, String filePath, String uri,
                               long scaledSize, int scaleFactor) {
        mFileSizeInBytes = fileSizeInBytes;
        mFullName = fullName;
        mFilePath = filePath;
        mUri = uri;
        mScaledSize = scaledSize;
        mScaleFactor = scaleFactor;
        mId = String.valueOf(uri != null ? uri : filePath);
    }

    /**
     * Restores an entry from its stored row; the scale is not restored here, a scaled entry is
     * wrapped again by the caller.
     */
    protected MailAttacheEntry(AttachPersistInfo info) {
        this(info.getSize(), info.getFullName(), info.getFilePath(), info.getUri());
        mId = info.getEntryId();
        mPartId = info.getPartId();
        mCid = info.getCid();
        mContentType = info.getContentType();
        mHasThumbnail = info.hasThumbnail();
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected MailAttacheEntry(Parcel in) {
        mId = in.readString();
        mPartId = in.readString();
        mCid = in.readString();
        mFileSizeInBytes = in.readLong();
        mFullName = in.readString();
        mFilePath = in.readString();
        mUri = in.readString();
        mContentType = in.readString();
        mHasThumbnail = in.readInt() != 0;
        mScaledSize = in.readLong();
        mScaleFactor = in.readInt();
        mUploadType = UploadType.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeString(mPartId);
        out.writeString(mCid);
        out.writeLong(mFileSizeInBytes);
        out.writeString(mFullName);
        out.writeString(mFilePath);
        out.writeString(mUri);
        out.writeString(mContentType);
        out.writeInt(mHasThumbnail ? 1 : 0);
        out.writeLong(mScaledSize);
        out.writeInt(mScaleFactor);
        out.writeInt(mUploadType.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Opens the data of the entry; may block on disk or network, so not on the main thread.
     */
    public abstract InputStream getInputStreamBlocking(@NonNull Context context) throws IOException;

    @NonNull
    public abstract SourceType getSourceType();

    /**
     * Local entries have their data on the device.
     */
    public boolean isLocal() {
        return getSourceType() != SourceType.REMOTE;
    }

    /**
     * Appends the identity of the entry to a content URI.
     */
    public Uri buildUri(@NonNull Uri.Builder builder) throws UnsupportedEncodingException {
        return builder.appendQueryParameter("id", getId())
                .appendQueryParameter("name", getFullName())
                .build();
    }

    @NonNull
    public String getId() {
        return mId;
    }

    public void setId(@NonNull String id) {
        mId = id;
    }

    public String getPartId() {
        return mPartId;
    }

    public void setPartId(String partId) {
        mPartId = partId;
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public long getFileSizeInBytes() {
        return mFileSizeInBytes;
    }

    @NonNull
    public String getFullName() {
        return mFullName == null ? "" : mFullName;
    }

    /**
     * The name shown to the user: the full name, else the last segment of the path.
     */
    public String getDisplayName() {
        if (!TextUtils.isEmpty(mFullName)) {
            return mFullName;
        }
        return mFilePath == null ? "" : mFilePath.substring(mFilePath.lastIndexOf('/') + 1);
    }

    public String getFilePath() {
        return mFilePath;
    }

    @NonNull
    public String getUri() {
        return mUri == null ? "" : mUri;
    }

    public void setUri(String uri) {
        mUri = uri;
    }

    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    /**
     * The file type: the lower-cased extension of the name, empty when it has none.
     */
    @NonNull
    public String getType() {
        String name = getFullName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public boolean hasThumbnail() {
        return mHasThumbnail;
    }

    public void setHasThumbnail(boolean hasThumbnail) {
        mHasThumbnail = hasThumbnail;
    }

    public long getScaledSize() {
        return mScaledSize;
    }

    public int getScaleFactor() {
        return mScaleFactor;
    }

    public UploadType getUploadType() {
        return mUploadType;
    }

    public void setUploadType(UploadType uploadType) {
        mUploadType = uploadType;
    }

    /**
     * Two entries are the same attachment when source, id and name match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MailAttacheEntry)) {
            return false;
        }
        MailAttacheEntry that = (MailAttacheEntry) o;
        return getSourceType() == that.getSourceType()
                && TextUtils.equals(getId(), that.getId())
                && getFullName().equals(that.getFullName());
    }

    @Override
    public int hashCode() {
        int result = getSourceType().hashCode();
        result = 31 * result + (getId() != null ? getId().hashCode() : 0);
        result = 31 * result + getFullName().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{id='" + mId + "', name='" + mFullName + "', size="
                + mFileSizeInBytes + ", uri='" + mUri + "'}";
    }
}
