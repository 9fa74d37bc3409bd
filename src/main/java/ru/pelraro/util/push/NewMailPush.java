/*
 * ORMLite entity for the notification table, holding one row per pushed message keyed by its
 * message id. Each row holds what a notification shows (sender, subject, time, attachment and
 * thread flags) plus smart reply state. The COL_NAME constants name the table columns, and
 * MailMessagingService also reads them as keys of the push payload, so renaming one changes both.
 * ORMLite fills the fields through the annotations and builds rows with the implicit no-argument
 * constructor, so adding a constructor with arguments requires declaring a no-argument one as
 * well.
 */
package ru.pelraro.util.push;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;

/**
 * A new-mail push kept while its notification is shown; one row per message id. The counter and
 * the last request time track the smart reply prefetch attempts for the message.
 */
@DatabaseTable(tableName = NewMailPush.TABLE_NAME)
public class NewMailPush {

    public static final String TABLE_NAME = "notification";
    public static final String COL_NAME_MESSAGE_ID = "message_id";
    public static final String COL_NAME_PROFILE_ID = "profile_id";
    public static final String COL_NAME_FOLDER_ID = "folder_id";
    public static final String COL_NAME_THREAD_ID = "thread_id";
    public static final String COL_NAME_SUBJECT = "subject";
    public static final String COL_NAME_SENDER = "sender";
    public static final String COL_NAME_TIMESTAMP = "timestamp";
    public static final String COL_NAME_MAIL_CATEGORY = "mail_category";
    public static final String COL_NAME_HAS_ATTACHMENTS = "has_attachments";
    public static final String COL_NAME_THREAD_HAS_MULTIPLE_MESSAGES = "thread_has_multiple_messages";
    public static final String COL_NAME_REPLY_SELECTED = "reply_selected";
    public static final String COL_NAME_REQUEST_EXECUTED_COUNTER = "request_executed_counter";
    public static final String COL_NAME_LAST_REQUEST_TIME = "last_request_time";

    /**
     * The message id is the primary key, so SavePushCommand's createOrUpdate overwrites the row of
     * a message that is pushed again instead of adding a second row.
     */
    @DatabaseField(columnName = COL_NAME_MESSAGE_ID, id = true)
    private String mMessageId;
    /**
     * ORMLite creates a database index on this column.
     */
    @DatabaseField(columnName = COL_NAME_PROFILE_ID, index = true)
    private String mProfileId;
    /**
     * Holds 0 when the push payload has no folder_id, because MailMessagingService's parseLong
     * maps an empty value to 0.
     */
    @DatabaseField(columnName = COL_NAME_FOLDER_ID)
    private long mFolderId;
    @DatabaseField(columnName = COL_NAME_THREAD_ID)
    private String mThreadId;
    @DatabaseField(columnName = COL_NAME_SUBJECT)
    private String mSubject;
    @DatabaseField(columnName = COL_NAME_SENDER)
    private String mSender;
    /**
     * Stored in milliseconds. MailMessagingService converts the payload's seconds, so a value of
     * 1000 becomes 1000000. NotificationHandler passes it to setWhen.
     */
    @DatabaseField(columnName = COL_NAME_TIMESTAMP)
    private long mTimestamp;
    /**
     * ENUM_STRING stores the constant's name, so reordering the enum keeps stored rows readable
     * but renaming a constant does not. The push payload never sets it, so rows created from
     * pushes keep NO_CATEGORIES.
     */
    @DatabaseField(columnName = COL_NAME_MAIL_CATEGORY, dataType = DataType.ENUM_STRING)
    private MailItemTransactionCategory mMailCategory = MailItemTransactionCategory.NO_CATEGORIES;
    @DatabaseField(columnName = COL_NAME_HAS_ATTACHMENTS)
    private boolean mHasAttachments;
    @DatabaseField(columnName = COL_NAME_THREAD_HAS_MULTIPLE_MESSAGES)
    private boolean mThreadHasMultipleMessages;
    @DatabaseField(columnName = COL_NAME_REPLY_SELECTED)
    private boolean mReplySelected;
    /**
     * Starts at 0 for a new push. According to the class comment, it counts smart reply prefetch
     * attempts for this message.
     */
    @DatabaseField(columnName = COL_NAME_REQUEST_EXECUTED_COUNTER)
    private int mRequestExecutedCount;
    /**
     * Starts at 0 for a new push. It pairs with the counter above.
     */
    @DatabaseField(columnName = COL_NAME_LAST_REQUEST_TIME)
    private long mLastRequestedTime;

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getProfileId() {
        return mProfileId;
    }

    public void setProfileId(String profileId) {
        mProfileId = profileId;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public void setThreadId(String threadId) {
        mThreadId = threadId;
    }

    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        mSender = sender;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public MailItemTransactionCategory getMailCategory() {
        return mMailCategory;
    }

    public void setMailCategory(MailItemTransactionCategory mailCategory) {
        mMailCategory = mailCategory;
    }

    public boolean hasAttachments() {
        return mHasAttachments;
    }

    public void setHasAttachments(boolean hasAttachments) {
        mHasAttachments = hasAttachments;
    }

    public boolean isThreadHasMultipleMessages() {
        return mThreadHasMultipleMessages;
    }

    public void setThreadHasMultipleMessages(boolean threadHasMultipleMessages) {
        mThreadHasMultipleMessages = threadHasMultipleMessages;
    }

    public boolean isReplySelected() {
        return mReplySelected;
    }

    public void setReplySelected(boolean replySelected) {
        mReplySelected = replySelected;
    }

    public int getRequestExecutedCount() {
        return mRequestExecutedCount;
    }

    public void setRequestExecutedCount(int requestExecutedCount) {
        mRequestExecutedCount = requestExecutedCount;
    }

    public long getLastRequestedTime() {
        return mLastRequestedTime;
    }

    public void setLastRequestedTime(long lastRequestedTime) {
        mLastRequestedTime = lastRequestedTime;
    }

    @Override
    public String toString() {
        // Prints only the identifying fields and leaves out the subject, the sender and the flags.
        return "NewMailPush{messageId='" + mMessageId + "', profileId='" + mProfileId
                + "', folderId=" + mFolderId + "}";
    }
}
