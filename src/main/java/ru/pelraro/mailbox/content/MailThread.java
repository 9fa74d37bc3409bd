/*
 * Maps one server conversation of an account to a mail_thread row through ORMLite and gathers its
 * per-folder MailThreadRepresentation rows, which the eager foreign collection loads together with
 * the thread. Data tied to a folder, such as the last message id, is found by scanning those
 * representations for a matching folder id. getActualMessagesCount sums their counts beside the
 * server total. acceptVisitor sends the visitor to its thread case, and equality rests on the
 * server id and account, not on the row key.
 */
package ru.pelraro.mailbox.content;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A conversation of one account. "id" is the row key that mail_thread_representation.mail_thread
 * points to; "_id" is the server thread id. A thread has one representation per folder it has
 * messages in.
 */
@DatabaseTable(tableName = MailThread.TABLE_NAME)
public class MailThread implements MailListItem<String> {

    private static final long serialVersionUID = -3591813000475473126L;

    public static final String TABLE_NAME = "mail_thread";
    public static final String COL_NAME_GENERATED_ID = "id";
    public static final String COL_NAME_ID = "_id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_LAST_MODIFIED = "last_modified";
    public static final String COL_NAME_MESSAGES_COUNT = "messages_count";
    public static final String COL_NAME_REPRESENTATIONS = "representations";

    /**
     * Row key that ORMLite fills in on insert; representation rows refer to a thread by this
     * value, and it stays 0 until the thread is stored.
     */
    @DatabaseField(generatedId = true, columnName = COL_NAME_GENERATED_ID)
    private int mGeneratedId;
    /**
     * Together with the account column this forms a unique pair, so one server id can be stored
     * once per account but appear under several accounts.
     */
    @DatabaseField(columnName = COL_NAME_ID, uniqueCombo = true, index = true)
    private String mId;
    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true)
    private String mAccount;
    @DatabaseField(columnName = COL_NAME_LAST_MODIFIED)
    private long mLastModified;
    @DatabaseField(columnName = COL_NAME_MESSAGES_COUNT)
    private int mMessagesCount;

    /**
     * Loaded with the thread; a thread built in memory has a plain list.
     */
    @ForeignCollectionField(columnName = COL_NAME_REPRESENTATIONS, eager = true)
    private transient Collection<MailThreadRepresentation> mRepresentations = new ArrayList<>();

    public MailThread() {
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public void setId(String id) {
        mId = id;
    }

    @Override
    public Integer getGeneratedId() {
        return mGeneratedId;
    }

    @Override
    public void setGeneratedId(@NonNull Integer id) {
        mGeneratedId = id;
    }

    public String getAccountName() {
        return mAccount;
    }

    public void setAccountName(String account) {
        mAccount = account;
    }

    public long getLastModified() {
        return mLastModified;
    }

    public void setLastModified(long lastModified) {
        mLastModified = lastModified;
    }

    /**
     * Message count the server reports for the whole thread.
     */
    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    /**
     * Sum of the per-folder counts of the stored representations.
     */
    public int getActualMessagesCount() {
        // Example: representations holding 2 and 3 messages give 5, and no representations give 0.
        // mMessagesCount is never read here, so the two counts can differ.
        int count = 0;
        for (MailThreadRepresentation representation : getMailThreadRepresentations()) {
            count += representation.getMessagesCount();
        }
        return count;
    }

    @NonNull
    public Collection<MailThreadRepresentation> getMailThreadRepresentations() {
        // When the field is null, a fresh empty list is returned on each call, so anything added
        // to it is not kept on the thread; callers can still iterate without a null check.
        return mRepresentations != null ? mRepresentations : new ArrayList<MailThreadRepresentation>();
    }

    public void setMailThreadRepresentations(Collection<MailThreadRepresentation> representations) {
        mRepresentations = representations;
    }

    @Nullable
    public MailThreadRepresentation getRepresentationByFolder(long folderId) {
        // Linear scan that returns the first representation whose folder id matches. The unique
        // thread-and-folder pair in the representation table means a loaded thread has at most one
        // per folder.
        for (MailThreadRepresentation representation : getMailThreadRepresentations()) {
            if (representation.getFolderId() == folderId) {
                return representation;
            }
        }
        return null;
    }

    @Nullable
    public String getLastMessageId(long folderId) {
        MailThreadRepresentation representation = getRepresentationByFolder(folderId);
        // Null both when the thread has no representation in the folder and when that
        // representation has no last message id.
        return representation != null ? representation.getLastMessageId() : null;
    }

    @Override
    public <T> T acceptVisitor(MailListItemVisitor<T> visitor) {
        return visitor.visitThread(this);
    }

    /**
     * Threads match on server id and account.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailThread that = (MailThread) o;
        // The row key and counts are left out, so an unsaved thread equals a stored one with the
        // same server id and account.
        if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;
        return mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal threads hash alike.
        int result = mId != null ? mId.hashCode() : 0;
        result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "MailThread{id=" + mId + ", generatedId=" + mGeneratedId + ", account=" + mAccount + "}";
    }
}
