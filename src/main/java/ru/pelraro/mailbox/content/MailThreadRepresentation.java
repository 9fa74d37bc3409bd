/*
 * Stores, through ORMLite, how one thread appears in one folder. It holds the header fields copied
 * from a message by setLastMessage, the folder's message, unread and flagged counts, and any
 * pending local edits. Each row points at its MailThread, which ORMLite refreshes on load, and the
 * pair of thread and folder is unique in the table. The unread and flagged states are derived from
 * the counts, and their setters raise or clear them without losing a positive count. Instances
 * cross component boundaries by Java serialization inside a Parcel, and equality rests on folder,
 * thread id and account.
 */
package ru.pelraro.mailbox.content;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A thread as one folder shows it: its last message there and the counts of its messages in that
 * folder. "changes" holds the ChangesBitmask of unsent edits; "changes_payload" lists the folders a
 * locally moved thread came from, each as "id;".
 */
@DatabaseTable(tableName = MailThreadRepresentation.TABLE_NAME)
public class MailThreadRepresentation implements MailItem<Integer>, Parcelable {

    private static final long serialVersionUID = 8447384771532520617L;

    public static final String TABLE_NAME = "mail_thread_representation";
    private static final Uri CONTENT_URI = Uri.parse("content://com.my.mailbox.content/account");

    public static final String COL_NAME_ID = "_id";
    public static final String COL_NAME_MAIL_THREAD = "mail_thread";
    public static final String COL_NAME_FOLDER_ID = "folder_id";
    public static final String COL_NAME_LAST = "last";
    public static final String COL_NAME_DATE = "date";
    public static final String COL_NAME_SUBJECT = "subject";
    public static final String COL_NAME_FROM = "from";
    public static final String COL_NAME_TO = "to";
    public static final String COL_NAME_CC = "cc";
    public static final String COL_NAME_SNIPPET = "snippet";
    public static final String COL_NAME_MESSAGES_COUNT = "messages_count";
    public static final String COL_NAME_UNREAD_COUNT = "length_unread";
    public static final String COL_NAME_FLAGGED_COUNT = "length_flagged";
    public static final String COL_NAME_HAS_ATTACH = "has_attach";
    public static final String COL_NAME_REPLIED = "is_replied";
    public static final String COL_NAME_FORWARDED = "is_forwarded";
    public static final String COL_NAME_NEWSLETTER = "newsletter";
    public static final String COL_NAME_PRIORITY = "priority";
    public static final String COL_NAME_TRANSACTION_CATEGORY = "transaction_category";
    public static final String COL_NAME_CHANGES = "changes";
    public static final String COL_NAME_CHANGES_PAYLOAD = "changes_payload";

    private static final String PAYLOAD_SEPARATOR = ";";

    /**
     * Row key that ORMLite assigns on insert; getId and getGeneratedId both read and write this
     * one field.
     */
    @DatabaseField(generatedId = true, columnName = COL_NAME_ID)
    private int mId;
    /**
     * Foreign key to the thread's row key. Because of foreignAutoRefresh, the whole thread is
     * loaded when a representation is read, so getMailThreadId and getAccountName work on loaded
     * rows.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = COL_NAME_MAIL_THREAD,
            uniqueCombo = true, index = true)
    private MailThread mMailThread;
    /**
     * With mail_thread this forms a unique pair: one representation per thread and folder.
     */
    @DatabaseField(columnName = COL_NAME_FOLDER_ID, uniqueCombo = true, index = true)
    private long mFolderId;
    /**
     * Server id of the message shown as the thread's latest in this folder; getMailMessageId
     * returns it as well.
     */
    @DatabaseField(columnName = COL_NAME_LAST)
    private String mLastMessageId;
    /**
     * Milliseconds since the epoch, or 0 when no date was set.
     */
    @DatabaseField(columnName = COL_NAME_DATE)
    private long mDate;
    @DatabaseField(columnName = COL_NAME_SUBJECT)
    private String mSubject;
    @DatabaseField(columnName = COL_NAME_FROM)
    private String mFrom;
    @DatabaseField(columnName = COL_NAME_TO)
    private String mTo;
    @DatabaseField(columnName = COL_NAME_CC)
    private String mCc;
    @DatabaseField(columnName = COL_NAME_SNIPPET)
    private String mSnippet;
    @DatabaseField(columnName = COL_NAME_MESSAGES_COUNT)
    private int mMessagesCount;
    /**
     * Kept as counts rather than flags, so the number of unread or flagged messages survives; see
     * setUnread and setFlagged for how the flags map onto them.
     */
    @DatabaseField(columnName = COL_NAME_UNREAD_COUNT)
    private int mUnreadCount;
    @DatabaseField(columnName = COL_NAME_FLAGGED_COUNT)
    private int mFlaggedCount;
    @DatabaseField(columnName = COL_NAME_HAS_ATTACH)
    private boolean mHasAttach;
    @DatabaseField(columnName = COL_NAME_REPLIED)
    private boolean mReplied;
    @DatabaseField(columnName = COL_NAME_FORWARDED)
    private boolean mForwarded;
    @DatabaseField(columnName = COL_NAME_NEWSLETTER)
    private boolean mNewsletter;
    /**
     * Stored by enum name; a stored name that no constant matches is read back as NORMAL.
     */
    @DatabaseField(columnName = COL_NAME_PRIORITY, dataType = DataType.ENUM_STRING,
            unknownEnumName = "NORMAL")
    private MailPriority mPriority = MailPriority.NORMAL;
    /**
     * Same scheme, with NO_CATEGORIES standing in for names that match no constant.
     */
    @DatabaseField(columnName = COL_NAME_TRANSACTION_CATEGORY, dataType = DataType.ENUM_STRING,
            unknownEnumName = "NO_CATEGORIES")
    private MailItemTransactionCategory mTransactionCategory = MailItemTransactionCategory.NO_CATEGORIES;
    /**
     * A value of 0 means no pending edits; it is also the column default and the value cancel
     * restores.
     */
    @DatabaseField(columnName = COL_NAME_CHANGES, defaultValue = "0")
    private int mChanges;
    /**
     * Starts empty; getPayloadAsFoldersList returns no folders for both null and empty values.
     */
    @DatabaseField(columnName = COL_NAME_CHANGES_PAYLOAD, defaultValue = "")
    private String mChangesPayload = "";

    public MailThreadRepresentation() {
    }

    /**
     * The representation of thread in the folder of the given messages, with the first message as
     * the last one.
     */
    public MailThreadRepresentation(MailThread thread, List<MailMessage> messages) {
        // A null or empty list leaves the folder id at 0 and all header fields at their defaults.
        // The order of the caller's list decides which message counts as the last one.
        mMailThread = thread;
        if (messages != null && !messages.isEmpty()) {
            setLastMessage(messages.get(0));
            mFolderId = messages.get(0).getFolderId();
        }
    }

    public static Uri getContentUri(String accountName) {
        // Appends "<account>/mail_thread_representation" to the base URI. withAppendedPath takes
        // the string as already encoded, so a slash inside the account name adds an extra path
        // segment.
        return Uri.withAppendedPath(CONTENT_URI, accountName + "/" + TABLE_NAME);
    }

    @Override
    public Integer getId() {
        return mId;
    }

    @Override
    public void setId(Integer id) {
        mId = id;
    }

    @Override
    public Integer getGeneratedId() {
        // Same field as getId, since the row key is the only id a representation has.
        return mId;
    }

    @Override
    public void setGeneratedId(@NonNull Integer id) {
        mId = id;
    }

    public MailThread getMailThread() {
        return mMailThread;
    }

    public void setMailThread(MailThread mailThread) {
        mMailThread = mailThread;
    }

    public String getMailThreadId() {
        // Null when no thread is attached, as after the no-argument constructor.
        return mMailThread != null ? mMailThread.getId() : null;
    }

    public String getAccountName() {
        return mMailThread != null ? mMailThread.getAccountName() : null;
    }

    @Override
    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    public String getLastMessageId() {
        return mLastMessageId;
    }

    public void setLastMessageId(String lastMessageId) {
        mLastMessageId = lastMessageId;
    }

    @Override
    public String getMailMessageId() {
        // Returns the last message id, so a caller asking this item for its message id gets the
        // thread's newest message in the folder.
        return mLastMessageId;
    }

    /**
     * Takes the header fields of the folder's newest message of the thread.
     */
    public void setLastMessage(MailMessage message) {
        // Both the message and its date must be non-null, since getTime is called directly. The
        // counts and the cc field are left as they were.
        mLastMessageId = message.getId();
        mDate = message.getDate().getTime();
        mSubject = message.getSubject();
        mFrom = message.getFrom();
        mTo = message.getTo();
        mSnippet = message.getSnippet();
        mHasAttach = message.hasAttach();
        mReplied = message.isReplied();
        mForwarded = message.isForwarded();
        mNewsletter = message.isNewsletter();
        mPriority = message.getPriority();
        mTransactionCategory = message.getTransactionCategory();
    }

    @Override
    public Date getDate() {
        // Builds a new Date on each call, so changing the returned object does not change the
        // stored time; an unset date gives the epoch.
        return new Date(mDate);
    }

    public void setDate(Date date) {
        // A null date is stored as 0, the same value an unset date has.
        mDate = date != null ? date.getTime() : 0;
    }

    /**
     * Threads carry no send date of their own.
     */
    @Override
    public long getSendDate() {
        return 0;
    }

    @Override
    public String getSubject() {
        return mSubject;
    }

    public void setSubject(String subject) {
        mSubject = subject;
    }

    @Override
    public String getFrom() {
        return mFrom;
    }

    @Override
    public String getTo() {
        return mTo;
    }

    public String getCC() {
        return mCc;
    }

    @Override
    public ParsedAddress getParsedFrom() {
        // Parsed again from the raw field on every call.
        return new ParsedAddress(mFrom);
    }

    @Override
    public ParsedAddress getParsedTo() {
        return new ParsedAddress(mTo);
    }

    @Override
    public String getSnippet() {
        return mSnippet;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    public int getUnreadCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public void setFlaggedCount(int flaggedCount) {
        mFlaggedCount = flaggedCount;
    }

    /**
     * Unread while any of its messages in the folder is.
     */
    public boolean isUnread() {
        return mUnreadCount > 0;
    }

    public void setUnread(boolean unread) {
        // Setting unread keeps a positive count and raises 0 to 1, so 3 stays 3 and 0 becomes 1;
        // clearing sets 0, so the earlier count is not kept.
        mUnreadCount = unread ? Math.max(1, mUnreadCount) : 0;
    }

    @Override
    public boolean isFlagged() {
        return mFlaggedCount > 0;
    }

    @Override
    public void setFlagged(boolean flagged) {
        // Same rule for the flagged count: flagging with 0 gives 1, flagging with 2 keeps 2, and
        // unflagging gives 0.
        mFlaggedCount = flagged ? Math.max(1, mFlaggedCount) : 0;
    }

    @Override
    public String getFlagMarkableFieldName() {
        // Names the column behind isFlagged, which holds a count rather than a boolean.
        return COL_NAME_FLAGGED_COUNT;
    }

    public String getUnreadMarkableFieldName() {
        // Likewise, names the unread count column behind isUnread.
        return COL_NAME_UNREAD_COUNT;
    }

    @Override
    public boolean hasAttach() {
        return mHasAttach;
    }

    @Override
    public boolean isReplied() {
        return mReplied;
    }

    @Override
    public boolean isForwarded() {
        return mForwarded;
    }

    @Override
    public boolean isNewsletter() {
        return mNewsletter;
    }

    @Override
    public MailPriority getPriority() {
        return mPriority;
    }

    @Override
    public MailItemTransactionCategory getTransactionCategory() {
        return mTransactionCategory;
    }

    public int getLocalChangesBitmask() {
        return mChanges;
    }

    public String getLocalChangesPayload() {
        return mChangesPayload;
    }

    /**
     * The folders of changes_payload in order: "3;950;" gives [3, 950]; unparsable parts are
     * skipped.
     */
    public List<Long> getPayloadAsFoldersList() {
        List<Long> folders = new ArrayList<>();
        // Null or empty payload gives an empty list rather than null.
        if (TextUtils.isEmpty(mChangesPayload)) {
            return folders;
        }
        // split drops trailing empty parts, and empty middle parts, as in "3;;5", fail the isEmpty
        // check. " 7 ;x" gives [7], because parts are trimmed and "x" throws
        // NumberFormatException, which is skipped.
        for (String part : mChangesPayload.split(PAYLOAD_SEPARATOR)) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                try {
                    folders.add(Long.valueOf(trimmed));
                } catch (NumberFormatException e) {
                    // skipped
                }
            }
        }
        return folders;
    }

    /**
     * Drops the local edits not yet sent to the server.
     */
    @Override
    public void cancel() {
        // Only the bitmask is reset; the payload string and the edited fields keep their current
        // values.
        mChanges = 0;
    }

    @Override
    public <T> T acceptVisitor(MailListItemVisitor<T> visitor) {
        // Sends the visitor to its representation case, whereas MailThread uses visitThread.
        return visitor.visitRepresentation(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailThreadRepresentation that = (MailThreadRepresentation) o;
        // The row key is ignored, so a representation built in memory equals a stored one with the
        // same folder, thread id and account. Two representations without a thread are equal when
        // their folder ids match.
        return mFolderId == that.mFolderId
                && TextUtils.equals(getMailThreadId(), that.getMailThreadId())
                && TextUtils.equals(getAccountName(), that.getAccountName());
    }

    @Override
    public int hashCode() {
        String threadId = getMailThreadId();
        int result = threadId != null ? threadId.hashCode() : 0;
        // Folds the 64-bit folder id into an int the same way Long.hashCode does. The account is
        // left out, which is allowed because equal objects still share thread id and folder.
        result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        return "MailThreadRepresentation{id=" + mId + ", thread=" + getMailThreadId() + ", folder="
                + mFolderId + ", last=" + mLastMessageId + ", changes=" + mChanges + "}";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the whole object by Java serialization, including the attached MailThread, whose
        // transient representation list is not written.
        dest.writeSerializable(this);
    }

    public static final Creator<MailThreadRepresentation> CREATOR = new Creator<MailThreadRepresentation>() {
        @Override
        public MailThreadRepresentation createFromParcel(Parcel source) {
            // Reads back what writeToParcel wrote and casts it to this class.
            return (MailThreadRepresentation) source.readSerializable();
        }

        @Override
        public MailThreadRepresentation[] newArray(int size) {
            return new MailThreadRepresentation[size];
        }
    };
}
