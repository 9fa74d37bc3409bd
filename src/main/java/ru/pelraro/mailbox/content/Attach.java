/*
 * Stores one message attachment as an ORMLite row and serves its name, size, type and link through
 * AttachInformation. Static helpers format a byte count for display, add up the sizes of a group
 * of attachments, and build a thumbnail URL on the mail API host found through
 * PreferenceHostProvider. equals and hashCode cover only the server-side identity and file facts.
 * The local row id, the message link, the counters and the inline data take no part in them.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.net.Uri;
import android.text.format.Formatter;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.my.mail.R;

import java.util.Collection;

import ru.pelraro.mailbox.cmd.server.PreferenceHostProvider;

/**
 * A file attached to a message (table mails_attachments, schema of From101To102). The server id
 * "_id" together with the account is unique; the row belongs to its message content through
 * mMessageContent_id.
 */
@DatabaseTable(tableName = Attach.TABLE_NAME)
public class Attach implements AttachInformation {

    private static final long serialVersionUID = 2183204620452447520L;

    public static final String TABLE_NAME = "mails_attachments";
    public static final String COL_NAME_GENERATED_ID = "id";
    public static final String COL_NAME_ID = "_id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_ORIGINAL_BODY_LEN = "original_body_len";
    public static final String COL_NAME_CONTENT_TYPE = "content_type";
    public static final String COL_NAME_NAME = "name";
    public static final String COL_NAME_DOWNLOAD_LINK = "download_link";
    public static final String COL_NAME_MESSAGE_CONTENT = "mMessageContent_id";
    public static final String COL_NAME_SHOW_THUMBNAIL = "show_thumbnail";
    public static final String COL_NAME_CID = "cid";
    public static final String COL_NAME_DISPOSITION = "disposition";
    public static final String COL_NAME_TIMES_DOWNLOADED = "times_downloaded";
    public static final String COL_NAME_TIMES_REQUESTED = "times_requested";
    public static final String COL_NAME_PART_ID = "part_id";
    public static final String COL_NAME_THUMBNAIL_HTML = "thumbnail_html";

    /**
     * An attachment shown in the list, or one the HTML body shows in place (cid:).
     */
    public enum Disposition {
        ATTACHMENT, INLINE
    }

    /**
     * A local row key assigned by ORMLite on insert; it is separate from the server id in mId.
     */
    @DatabaseField(generatedId = true, columnName = COL_NAME_GENERATED_ID)
    private int mGeneratedId;
    /**
     * A second insert with the same id and account breaks the combined unique constraint.
     */
    @DatabaseField(columnName = COL_NAME_ID, uniqueCombo = true)
    private String mId;
    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccount;
    /**
     * The column is named original_body_len even though it holds the file size, so queries must
     * use that name.
     */
    @DatabaseField(columnName = COL_NAME_ORIGINAL_BODY_LEN)
    private long mFileSizeInBytes;
    @DatabaseField(columnName = COL_NAME_CONTENT_TYPE)
    private String mContentType;
    @DatabaseField(columnName = COL_NAME_NAME)
    private String mFullName;
    @DatabaseField(columnName = COL_NAME_DOWNLOAD_LINK)
    private String mDownloadLink;
    /**
     * Foreign key stored in the mMessageContent_id column, which queries reach through
     * COL_NAME_MESSAGE_CONTENT.
     */
    @DatabaseField(columnName = COL_NAME_MESSAGE_CONTENT, foreign = true)
    private MailMessageContent mMessageContent;
    @DatabaseField(columnName = COL_NAME_SHOW_THUMBNAIL)
    private boolean mShowThumbnail;
    @DatabaseField(columnName = COL_NAME_CID)
    private String mCid;
    /**
     * Stored as the enum name; an unknown name read back becomes ATTACHMENT instead of failing,
     * and new objects also start as ATTACHMENT.
     */
    @DatabaseField(columnName = COL_NAME_DISPOSITION, dataType = DataType.ENUM_STRING, unknownEnumName = "ATTACHMENT")
    private Disposition mDisposition = Disposition.ATTACHMENT;
    @DatabaseField(columnName = COL_NAME_TIMES_DOWNLOADED)
    private int mTimesDownloaded;
    @DatabaseField(columnName = COL_NAME_TIMES_REQUESTED)
    private int mTimesRequested;
    /**
     * The MIME part of the message the file is in, as the server names it.
     */
    @DatabaseField(columnName = COL_NAME_PART_ID)
    private String mPartId;
    /**
     * Ready HTML of the preview the server made for the file; empty when there is none.
     */
    @DatabaseField(columnName = COL_NAME_THUMBNAIL_HTML)
    private String mThumbnailHtml;

    public Attach() {
    }

    /**
     * An attachment known only by its part id and content id, as the message body refers to it.
     */
    public Attach(String partId, String cid) {
        // All other fields keep their defaults: no server id or account, size 0 and disposition
        // ATTACHMENT.
        mPartId = partId;
        mCid = cid;
    }

    public static String getFormattedSize(long sizeInBytes, Context context) {
        // Gives a short, rounded, locale-aware text with a unit instead of the raw byte count.
        return Formatter.formatShortFileSize(context, sizeInBytes);
    }

    public static long calcTotalAttachesSize(Collection<? extends AttachInformation> attaches) {
        // The sum is kept in a long; an empty collection gives 0, and a null collection throws
        // NullPointerException in the loop.
        long total = 0;
        for (AttachInformation attach : attaches) {
            total += attach.getFileSizeInBytes();
        }
        return total;
    }

    @Override
    public String getId() {
        return mId;
    }

    public String getPartId() {
        return mPartId;
    }

    public String getThumbnailHtml() {
        return mThumbnailHtml;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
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
        return mMessageContent;
    }

    public void setMessageContent(MailMessageContent messageContent) {
        mMessageContent = messageContent;
    }

    public boolean needShowThumbnail() {
        return mShowThumbnail;
    }

    public void setShowThumbnail(boolean showThumbnail) {
        mShowThumbnail = showThumbnail;
    }

    /**
     * The server preview of this attachment, at most width x height.
     */
    public String getThumbnailUrl(Context context, int width, int height) {
        // Passes the server id mId, not the generated row id.
        return getThumbnailUrl(context, mId, width, height);
    }

    /**
     * The server preview of the attachment with the given id on the mail API host:
     * api/v1/messages/attach/thumbnail?id=..&width=..&height=..
     */
    public static String getThumbnailUrl(Context context, String attachId, int width, int height) {
        // Scheme and host come through PreferenceHostProvider under the "new_mail_api" key, with
        // defaults from string resources; every call builds a new provider.
        Uri.Builder builder = new PreferenceHostProvider(context.getApplicationContext(), "new_mail_api",
                R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host).getUrlBuilder();
        // appendEncodedPath adds the path as it is, while appendQueryParameter percent-encodes
        // each value: id "1;2", width 100 and height 80 give
        // ...thumbnail?id=1%3B2&width=100&height=80.
        return builder.appendEncodedPath("api/v1/messages/attach/thumbnail")
                .appendQueryParameter("id", attachId)
                .appendQueryParameter("width", String.valueOf(width))
                .appendQueryParameter("height", String.valueOf(height))
                .build().toString();
    }

    public String getCid() {
        return mCid;
    }

    public void setCid(String cid) {
        mCid = cid;
    }

    public Disposition getDisposition() {
        return mDisposition;
    }

    public void setDisposition(Disposition disposition) {
        mDisposition = disposition;
    }

    /**
     * The fields and order From101To102 names prefetched files by; a change orphans those files.
     */
    @Override
    public int hashCode() {
        // A null field counts as 0, and the long size is folded into 32 bits by XOR of its high
        // and low halves.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
        result = 31 * result + (mFullName != null ? mFullName.hashCode() : 0);
        result = 31 * result + (mContentType != null ? mContentType.hashCode() : 0);
        result = 31 * result + (int) (mFileSizeInBytes ^ (mFileSizeInBytes >>> 32));
        result = 31 * result + (mDownloadLink != null ? mDownloadLink.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof lets an instance of a subclass equal an Attach.
        if (!(o instanceof Attach)) return false;
        Attach that = (Attach) o;
        // Uses the same six fields as hashCode, so equal attachments hash alike; two rows from
        // different messages with the same server id, account and file facts are equal.
        return mFileSizeInBytes == that.mFileSizeInBytes
                && (mId != null ? mId.equals(that.mId) : that.mId == null)
                && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null)
                && (mFullName != null ? mFullName.equals(that.mFullName) : that.mFullName == null)
                && (mContentType != null ? mContentType.equals(that.mContentType) : that.mContentType == null)
                && (mDownloadLink != null ? mDownloadLink.equals(that.mDownloadLink) : that.mDownloadLink == null);
    }
}
