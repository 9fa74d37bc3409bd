/*
 * Stores one queued whole-folder mark as a row with login, folder id, operation and local time. It
 * is built once through the full constructor and read back through getters; only the id can change
 * after creation.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A pending "mark the whole folder" operation, kept until the server has taken it. The local mark
 * time bounds the messages the operation covers.
 */
@DatabaseTable(tableName = ChangeFolderMarkSyncInfo.TABLE_NAME)
public class ChangeFolderMarkSyncInfo implements Serializable, Identifier<Integer> {

    public static final String TABLE_NAME = "change_folder_mark_sync_info";

    public static final String COL_NAME_LOGIN = "login";
    public static final String COL_NAME_FOLDER_ID = "folder_id";
    public static final String COL_NAME_OPERATION = "operation";
    public static final String COL_NAME_LOCAL_MARK_TIME = "local_mark_time";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * ORMLite creates this column as NOT NULL, so storing a row whose login is null fails.
     */
    @DatabaseField(columnName = COL_NAME_LOGIN, canBeNull = false)
    private String mLogin;

    @DatabaseField(columnName = COL_NAME_FOLDER_ID)
    private long mFolderId;

    /**
     * Stored as the operation's name and also NOT NULL, so a row needs both an account and an
     * operation.
     */
    @DatabaseField(columnName = COL_NAME_OPERATION, canBeNull = false, dataType = DataType.ENUM_STRING)
    private MarkSyncOperation mOperation;

    @DatabaseField(columnName = COL_NAME_LOCAL_MARK_TIME)
    private long mLocalMarkTime;

    /**
     * ORMLite builds objects from query results through this constructor and then sets the fields
     * from the row.
     */
    public ChangeFolderMarkSyncInfo() {
    }

    public ChangeFolderMarkSyncInfo(String login, long folderId, MarkSyncOperation operation, long localMarkTime) {
        mLogin = login;
        mFolderId = folderId;
        mOperation = operation;
        mLocalMarkTime = localMarkTime;
    }

    @Override
    public Integer getId() {
        return mId;
    }

    /**
     * The id must not be null, because unboxing it into the int field throws NullPointerException.
     */
    @Override
    public void setId(Integer id) {
        mId = id;
    }

    public String getLogin() {
        return mLogin;
    }

    public long getFolderId() {
        return mFolderId;
    }

    public MarkSyncOperation getOperation() {
        return mOperation;
    }

    public long getLocalMarkTime() {
        return mLocalMarkTime;
    }
}
