/*
 * Holds one cloud file's row: name, MIME type, byte size, download link and the message content it
 * belongs to, exposed through the attachment interface the message view reads. Subclasses only
 * pick the table, so each column constant and field here exists once for both tables, and changing
 * a field changes both schemas.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;

/**
 * The columns and accessors shared by the two tables of cloud files attached to a message
 * (AttachCloud, AttachCloudStock); ORMLite maps these fields into each subclass's table.
 */
public abstract class AttachCloudBase implements AttachInformation {

    public static final String COL_NAME_GENERATED_ID = "id";
    public static final String COL_NAME_NAME = "file_name";
    public static final String COL_NAME_CONTENT_TYPE = "content_type";
    public static final String COL_NAME_SIZE = "size";
    public static final String COL_NAME_DOWNLOAD_LINK = "download_link";
    public static final String COL_NAME_MESSAGE_CONTENT = "messageContent";

    /**
     * ORMLite fills this in when the row is created, so an object not yet stored keeps 0 and getId
     * then returns "0".
     */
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
    /**
     * Foreign column holding the MailMessageContent's id. Autorefresh is off, so a row read from
     * the table gets a content object with only that id set.
     */
    @DatabaseField(columnName = COL_NAME_MESSAGE_CONTENT, foreign = true)
    private MailMessageContent messageContent;

    /**
     * The row key as text; these rows have no server id of their own.
     */
    @Override
    public String getId() {
        return String.valueOf(mGeneratedId);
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

    public MailMessageContent getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(MailMessageContent content) {
        messageContent = content;
    }
}
