/*
 * Stores one queued move of a folder's messages with the account, source and destination folder
 * ids, and local time. The fields are fixed by the full constructor, and only the id is written
 * later, by ORMLite on insert or through setId.
 */
package ru.pelraro.mailbox.content;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A pending "move everything from one folder to another" operation, kept until the server has
 * taken it. The local move time bounds the messages the operation covers.
 */
@DatabaseTable(tableName = ChangeFolderMoveSyncInfo.TABLE_NAME)
public class ChangeFolderMoveSyncInfo implements Serializable, Identifier<Integer> {

    public static final String TABLE_NAME = "change_folder_move_sync_info";

    public static final String COL_NAME_LOGIN = "login";
    public static final String COL_NAME_FOLDER_ID = "folder_id";
    public static final String COL_NAME_FOLDER_DESTINATION_ID = "folder_destination_id";
    public static final String COL_NAME_LOCAL_MOVE_TIME = "local_move_time";

    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * NOT NULL in the table, so a row without a login cannot be stored. The folder ids are
     * primitives and default to 0 instead.
     */
    @DatabaseField(columnName = COL_NAME_LOGIN, canBeNull = false)
    private String mLogin;

    @DatabaseField(columnName = COL_NAME_FOLDER_ID)
    private long mFolderId;

    @DatabaseField(columnName = COL_NAME_FOLDER_DESTINATION_ID)
    private long mFolderDestinationId;

    @DatabaseField(columnName = COL_NAME_LOCAL_MOVE_TIME)
    private long mLocalMoveTime;

    /**
     * ORMLite builds query results through this constructor and then fills every column.
     */
    public ChangeFolderMoveSyncInfo() {
    }

    public ChangeFolderMoveSyncInfo(String login, long folderId, long folderDestinationId, long localMoveTime) {
        mLogin = login;
        mFolderId = folderId;
        mFolderDestinationId = folderDestinationId;
        mLocalMoveTime = localMoveTime;
    }

    @Override
    public Integer getId() {
        return mId;
    }

    /**
     * Passing null fails, because unboxing into the int field throws NullPointerException.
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

    public long getFolderDestinationId() {
        return mFolderDestinationId;
    }

    public long getLocalMoveTime() {
        return mLocalMoveTime;
    }
}
