package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A file the sender shared as a link instead of attaching it (table mais_attachlinks).
 */
@DatabaseTable(tableName = AttachLink.TABLE_NAME)
public class AttachLink implements AttachInformation {

    private static final long serialVersionUID = 7312659012334587121L;

    public static final String TABLE_NAME = "mais_attachlinks";
    public static final String COL_NAME_GENERATED_ID = "id";
    public static final String COL_NAME_NAME = "name";
    public static final String COL_NAME_CONTENT_TYPE = "content_type";
    public static final String COL_NAME_SIZE = "size";
    public static final String COL_NAME_DOWNLOAD_LINK = "download_link";
    public static final String COL_NAME_MESSAGE_CONTENT = "messageContent_id";
    public static final String COL_NAME_FILE_ID = "file_id";

    @DatabaseField(generatedId = true, columnName = COL_NAME_GENERATED_ID)
    private int mGeneratedId;
    @DatabaseField(columnName = COL_NAME_NAME)
    private String mFullName;
    @DatabaseField(columnName = COL_NAME_CONTENT_TYPE)
    private String mContentType;
    @DatabaseField(columnName = COL_NAME_SIZE)
    private long mFileSizeInBytes;
    @DatabaseField(columnName = COL_NAME_DOWNLOAD_LINK)
    private String mDownloadLink;
    @DatabaseField(columnName = COL_NAME_MESSAGE_CONTENT, foreign = true)
    private MailMessageContent messageContent;
    /**
     * The server's id of the linked file; null until the links of the group are loaded.
     */
    @DatabaseField(columnName = COL_NAME_FILE_ID)
    private String mFileId;

    public AttachLink() {
    }

    /**
     * The row key as text; these rows have no server id of their own.
     */
    @Override
    public String getId() {
        return String.valueOf(mGeneratedId);
    }

    public String getFileId() {
        return mFileId;
    }

    @Override
    public String getFullName() {
        return mFullName;
    }

    public void setFullName(String fullName) {
        mFullName = fullName;
    }

    @Override
    public long getFileSizeInBytes() {
        return mFileSizeInBytes;
    }

    public void setFileSizeInBytes(long fileSizeInBytes) {
        mFileSizeInBytes = fileSizeInBytes;
    }

    @Override
    public String getContentType() {
        return mContentType;
    }

    public void setContentType(String contentType) {
        mContentType = contentType;
    }

    @Override
    public String getDownloadLink() {
        return mDownloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        mDownloadLink = downloadLink;
    }

    /**
     * Only a linked picture has a preview: the picture itself, scaled down by the loader.
     */
    public boolean needShowThumbnail() {
        return mContentType != null && mContentType.startsWith("image/") && mDownloadLink != null;
    }

    public String getThumbnailUrl() {
        return mDownloadLink;
    }

    public MailMessageContent getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(MailMessageContent content) {
        messageContent = content;
    }
}
