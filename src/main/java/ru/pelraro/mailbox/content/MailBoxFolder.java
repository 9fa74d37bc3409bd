/*
 * Maps one mail folder of an account to a row of the "folder" table through ORMLite annotations.
 * It also offers static helpers that turn a folder id into a display name, an analytics label or a
 * threading decision, using the id tests isIncoming, isSpam and the others that the class calls
 * unqualified. A folder is built empty for ORMLite, from a name and server id, or from one entry
 * of the legacy JSON folder list. The JSON constructor derives the sub-folder, lock and system
 * flags from the array instead of reading them. equals and hashCode use only the server id and
 * account, so two loads of the same folder compare equal whatever their row keys.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import com.my.mail.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.Serializable;

/**
 * A folder of one account. The server folder id "_id" with the account is unique; "id" is the
 * row key. Fixed ids mark the system folders (see ContextualMailBoxFolder).
 */
@DatabaseTable(tableName = MailBoxFolder.TABLE_NAME)
public class MailBoxFolder extends ContextualMailBoxFolder implements Serializable, Identifier<Long>,
        RawId<Integer> {

    /**
     * Fixed so that serialized folders still read back; changing it makes older serialized forms
     * fail to deserialize.
     */
    private static final long serialVersionUID = 6505163316981707395L;

    public static final String TABLE_NAME = "folder";

    /**
     * access_type of a folder behind a password.
     */
    public static final int ACCESS_TYPE_LOCK = 1;
    /**
     * Open is 0, the same value as the access_type column default, so a row written without an
     * access type reads back as open.
     */
    public static final int ACCESS_TYPE_OPEN = 0;

    public static final String COL_NAME_GENERATED_ID = "id";
    public static final String COL_NAME_ID = "_id";
    public static final String COL_NAME_ACCOUNT = "account";
    public static final String COL_NAME_NAME = "name";
    public static final String COL_NAME_INDEX = "folder_index";
    public static final String COL_NAME_PARENT_ID = "parent_id";
    public static final String COL_NAME_SUB_FOLDER = "sub_folder";
    public static final String COL_NAME_SYSTEM = "is_system";
    public static final String COL_NAME_ACCESS_TYPE = "access_type";
    public static final String COL_NAME_COLLECTOR_ID = "collector_id";
    public static final String COL_NAME_MSG_COUNT = "msg_count";
    public static final String COL_NAME_UNREAD_COUNT = "unread_count";
    public static final String COL_NAME_THREADS_COUNT = "threads_count";
    public static final String COL_NAME_MESSAGES_LAST_MODIFIED = "messages_last_modified";
    public static final String COL_NAME_THREADS_LAST_MODIFIED = "threads_last_modified";
    public static final String COL_NAME_LAST_MESSAGE_ID = "server_last_message_id";
    public static final String COL_NAME_SYNCED = "is_synced";

    /**
     * The database assigns this row key on insert; it is separate from the server folder id in
     * mId.
     */
    @DatabaseField(generatedId = true, columnName = COL_NAME_GENERATED_ID)
    private int mGeneratedId;
    /**
     * mId and mAccount share one uniqueCombo constraint, so the table refuses a second row with
     * the same server id and account, while equal ids under two accounts are allowed.
     */
    @DatabaseField(columnName = COL_NAME_ID, uniqueCombo = true)
    private long mId;
    @DatabaseField(columnName = COL_NAME_ACCOUNT, uniqueCombo = true, index = true)
    private String mAccount;
    @DatabaseField(columnName = COL_NAME_NAME)
    private String mName;
    @DatabaseField(columnName = COL_NAME_INDEX)
    private int mIndex;
    /**
     * -1 marks a folder without a parent. The field initializer and the column default agree, so
     * new objects and rows lacking the value both read -1, which the JSON constructor relies on.
     */
    @DatabaseField(columnName = COL_NAME_PARENT_ID, defaultValue = "-1")
    private long mParentId = -1;
    @DatabaseField(columnName = COL_NAME_SUB_FOLDER)
    private boolean mSubFolder;
    @DatabaseField(columnName = COL_NAME_SYSTEM)
    private boolean mSystem;
    @DatabaseField(columnName = COL_NAME_ACCESS_TYPE, defaultValue = "0")
    private int mAccessType;
    /**
     * 0 is the column default for rows written without a collector id.
     */
    @DatabaseField(columnName = COL_NAME_COLLECTOR_ID, defaultValue = "0")
    private long mCollectorId;
    @DatabaseField(columnName = COL_NAME_MSG_COUNT)
    private int mMessagesCount;
    @DatabaseField(columnName = COL_NAME_UNREAD_COUNT)
    private int mUnreadCount;
    @DatabaseField(columnName = COL_NAME_THREADS_COUNT)
    private int mThreadsCount;
    /**
     * The getter and setter for this field are named getServerLastModified and
     * setServerLastModified.
     */
    @DatabaseField(columnName = COL_NAME_MESSAGES_LAST_MODIFIED)
    private long mMessagesLastModified;
    @DatabaseField(columnName = COL_NAME_THREADS_LAST_MODIFIED)
    private long mThreadsLastModified;
    @DatabaseField(columnName = COL_NAME_LAST_MESSAGE_ID)
    private String mServerLastMessageId;
    @DatabaseField(columnName = COL_NAME_SYNCED)
    private boolean mSynced;

    public MailBoxFolder() {
    }

    /**
     * Only the name and server id are set; the account stays null and the parent stays -1.
     */
    public MailBoxFolder(String name, long id) {
        mName = name;
        mId = id;
    }

    /**
     * A folder of the legacy folder list: [id, name, parent id, total, unread, locked, readable].
     */
    public MailBoxFolder(JSONArray folder) throws JSONException {
        // Index 0 (id) and index 1 (name) are required: getLong and getString throw JSONException
        // when they are missing. The later fields use opt with defaults, so an array [7, "Work"]
        // gives parent -1, counts 0 and open access.
        mId = folder.getLong(0);
        mName = folder.getString(1);
        mParentId = folder.optLong(2, -1);
        // Only -1 counts as no parent, so [7, "Work", 0] yields parent 0 and a sub folder.
        mSubFolder = mParentId != -1;
        mMessagesCount = folder.optInt(3);
        mUnreadCount = folder.optInt(4);
        // Only the value 1 at index 5 locks the folder; any other number, or a missing element,
        // leaves it open.
        mAccessType = folder.optInt(5) == 1 ? ACCESS_TYPE_LOCK : ACCESS_TYPE_OPEN;
        // The system flag is not read from the array; it is true when the id passes any one of the
        // seven system-folder tests.
        mSystem = isIncoming(mId) || isSpam(mId) || isSent(mId) || isDraft(mId) || isTrash(mId) || isAllMail(mId) || isOutbox(mId);
    }

    /**
     * Display name of a system folder id, or null for a user folder.
     */
    public static String getName(Context context, long folderId) {
        // The tests run in this order and the first match wins; an id that none of the seven tests
        // accept returns null, with no resource lookup.
        if (isIncoming(folderId)) {
            return context.getString(R.string.inbox_folder);
        } else if (isSpam(folderId)) {
            return context.getString(R.string.spam_folder);
        } else if (isSent(folderId)) {
            return context.getString(R.string.sent_folder);
        } else if (isDraft(folderId)) {
            return context.getString(R.string.drafts_folder);
        } else if (isTrash(folderId)) {
            return context.getString(R.string.trash_folder);
        } else if (isAllMail(folderId)) {
            return context.getString(R.string.all_mail_folder);
        } else if (isOutbox(folderId)) {
            return context.getString(R.string.outbox_folder);
        }
        return null;
    }

    /**
     * Folder label for analytics; user folders share one label.
     */
    public static String getStatisticName(long folderId) {
        // Beyond the seven system folders, virtual and meta ids get labels of their own; every
        // other id falls through to "User". Tests run in order, so an id matching two tests takes
        // the earlier label.
        if (isIncoming(folderId)) {
            return "Inbox";
        } else if (isSpam(folderId)) {
            return "Spam";
        } else if (isSent(folderId)) {
            return "Sent";
        } else if (isDraft(folderId)) {
            return "Drafts";
        } else if (isTrash(folderId)) {
            return "Trash";
        } else if (isAllMail(folderId)) {
            return "AllMail";
        } else if (isOutbox(folderId)) {
            return "Outbox";
        } else if (isVirtual(folderId)) {
            return "Virtual";
        } else if (isMetaFolder(folderId)) {
            return "Meta";
        }
        return "User";
    }

    /**
     * Drafts, outbox and the virtual folders list single messages only.
     */
    public static boolean isThreadEnabled(long folderId) {
        // For example, a draft id gives false, and an inbox id passes all three tests and gives
        // true.
        return !isDraft(folderId) && !isOutbox(folderId) && !isVirtual(folderId);
    }

    /**
     * Returns the server folder id, not the generated row key.
     */
    @Override
    public Long getId() {
        return mId;
    }

    @Override
    public void setId(Long id) {
        // The Long is unboxed, so passing null throws NullPointerException.
        mId = id;
    }

    @Override
    public Integer getGeneratedId() {
        // The row key is 0 on a new object until ORMLite fills it in on insert.
        return mGeneratedId;
    }

    @Override
    public void setGeneratedId(Integer generatedId) {
        mGeneratedId = generatedId;
    }

    public String getAccountName() {
        return mAccount;
    }

    public void setAccountName(String account) {
        mAccount = account;
    }

    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getIndex() {
        return mIndex;
    }

    public void setIndex(int index) {
        mIndex = index;
    }

    public long getParentId() {
        return mParentId;
    }

    public void setParentId(long parentId) {
        mParentId = parentId;
    }

    public boolean isSubFolder() {
        return mSubFolder;
    }

    public void setSubFolder(boolean subFolder) {
        mSubFolder = subFolder;
    }

    public boolean isSystem() {
        return mSystem;
    }

    public void setIsSystem(boolean system) {
        mSystem = system;
    }

    public int getAccessType() {
        return mAccessType;
    }

    public void setAccessType(int accessType) {
        mAccessType = accessType;
    }

    /**
     * A folder behind a password.
     */
    public boolean isAccessRestricted() {
        // Only ACCESS_TYPE_LOCK (1) counts as restricted; any other stored value reads as open.
        return mAccessType == ACCESS_TYPE_LOCK;
    }

    public long getCollectorId() {
        return mCollectorId;
    }

    public void setCollectorId(long collectorId) {
        mCollectorId = collectorId;
    }

    public int getMessagesCount() {
        return mMessagesCount;
    }

    public void setMessagesCount(int messagesCount) {
        mMessagesCount = messagesCount;
    }

    public int getUnreadMessagesCount() {
        return mUnreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        mUnreadCount = unreadCount;
    }

    public int getThreadsCount() {
        return mThreadsCount;
    }

    public void setThreadsCount(int threadsCount) {
        mThreadsCount = threadsCount;
    }

    /**
     * Returns the messages-last-modified column; the threads timestamp has its own accessor.
     */
    public long getServerLastModified() {
        return mMessagesLastModified;
    }

    public void setServerLastModified(long lastModified) {
        mMessagesLastModified = lastModified;
    }

    public long getThreadsLastModified() {
        return mThreadsLastModified;
    }

    public void setThreadsLastModified(long threadsLastModified) {
        mThreadsLastModified = threadsLastModified;
    }

    public String getServerLastMessageId() {
        return mServerLastMessageId;
    }

    public void setServerLastMessageId(String serverLastMessageId) {
        mServerLastMessageId = serverLastMessageId;
    }

    /**
     * Folders are the same when account and server id match.
     */
    @Override
    public boolean equals(Object o) {
        // The exact-class check means a subclass instance is never equal to a plain MailBoxFolder.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MailBoxFolder that = (MailBoxFolder) o;
        if (mId != that.mId) return false;
        // Accounts compare null-safely: two folders with the same id and both accounts null are
        // equal.
        return mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null;
    }

    @Override
    public int hashCode() {
        // Folds the high and low 32 bits of the id, as Long.hashCode does, then mixes in the
        // account hash. It uses the same two fields as equals, so equal folders hash alike.
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Shows only id, name and account; counts and flags are left out.
        return "MailBoxFolder{id=" + mId + ", name=" + mName + ", account=" + mAccount + "}";
    }
}
