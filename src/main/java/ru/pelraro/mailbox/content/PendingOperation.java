/*
 * An ORMLite-mapped row of the pending_operation table. It holds an account, a folder id, a sender
 * and a newsletters-only flag under a generated id. Together the four data columns form a unique
 * combination, so the table holds at most one row per such set. Equality and hashing include the
 * id. As a result, an unsaved object with id 0 does not equal its stored copy once the database
 * has assigned an id.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Objects;

@DatabaseTable(tableName = PendingOperation.TABLE_NAME)
public class PendingOperation implements Serializable {
    private static final long serialVersionUID = 6033248218115382685L;

    public static final String TABLE_NAME = "pending_operation";
    public static final String COL_NAME_ID = "id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_FOLDER_ID = "folder_id";
    public static final String COL_NAME_SENDER = "sender_name";
    public static final String COL_NAME_NEWSLETTERS_ONLY = "newsletters_only";

    /**
     * The database assigns this id on create; until then it stays 0.
     */
    @DatabaseField(columnName = COL_NAME_ID, generatedId = true)
    private int mId;
    /**
     * All four uniqueCombo columns together must be unique. Storing the same account, folder,
     * sender and flag twice fails at the database.
     */
    @DatabaseField(columnName = COL_NAME_ACCOUNT, canBeNull = false, uniqueCombo = true)
    private String mAccount;
    @DatabaseField(columnName = COL_NAME_FOLDER_ID, canBeNull = false, uniqueCombo = true)
    private long mFolderId;
    @DatabaseField(columnName = COL_NAME_SENDER, canBeNull = false, uniqueCombo = true)
    private String mSender;
    @DatabaseField(columnName = COL_NAME_NEWSLETTERS_ONLY, canBeNull = false, uniqueCombo = true)
    private boolean mIsNewslettersOnly;

    /**
     * ORMLite builds rows read from the table through this no-argument constructor.
     */
    public PendingOperation() {
    }

    public PendingOperation(String account, long folderId, String sender, boolean isNewslettersOnly) {
        mAccount = account;
        mFolderId = folderId;
        mSender = sender;
        mIsNewslettersOnly = isNewslettersOnly;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public String getAccount() {
        return mAccount;
    }

    public void setAccount(String account) {
        mAccount = account;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    public String getSender() {
        return mSender;
    }

    public void setSender(String sender) {
        mSender = sender;
    }

    public boolean isNewslettersOnly() {
        return mIsNewslettersOnly;
    }

    public void setNewslettersOnly(boolean newslettersOnly) {
        mIsNewslettersOnly = newslettersOnly;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Uses instanceof, so an instance of a subclass with equal fields also compares equal.
        if (!(o instanceof PendingOperation)) {
            return false;
        }
        PendingOperation that = (PendingOperation) o;
        return mId == that.mId && mFolderId == that.mFolderId && mIsNewslettersOnly == that.mIsNewslettersOnly &&
                Objects.equals(mAccount, that.mAccount) && Objects.equals(mSender, that.mSender);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, which keeps the two consistent.
        return Objects.hash(mId, mAccount, mFolderId, mSender, mIsNewslettersOnly);
    }
}
