/*
 * An ORMLite row of pending_sync_actions. It records a sync action type, an action id, a login and
 * an undo flag, with a generated integer id exposed through Identifier. Unlike PendingOperation,
 * equality and hashing leave out the id. So an unsaved action equals its stored copy when the
 * other four fields match.
 */
package ru.pelraro.mailbox.content;

import android.provider.BaseColumns;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Objects;

@DatabaseTable(tableName = PendingSyncAction.TABLE_NAME)
public class PendingSyncAction implements BaseColumns, Serializable, Identifier<Integer> {

    public static final String TABLE_NAME = "pending_sync_actions";

    public static final String COL_NAME_ACTION_TYPE = "action_type";
    public static final String COL_NAME_ACTION_ID = "action_id";
    public static final String COL_NAME_LOGIN = "login";
    public static final String COL_NAME_STATUS_UNDO = "status_undo";

    /**
     * The column is named "id" and its value is generated by the database on create.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    private int mId;

    /**
     * ENUM_STRING stores the constant's name. Renaming a SyncActionType constant makes stored rows
     * unreadable, while reordering the constants does not.
     */
    @DatabaseField(columnName = COL_NAME_ACTION_TYPE, canBeNull = false, dataType = DataType.ENUM_STRING)
    private SyncActionType mActionType;

    @DatabaseField(columnName = COL_NAME_ACTION_ID, canBeNull = false)
    private int mActionId;

    @DatabaseField(columnName = COL_NAME_LOGIN, canBeNull = false)
    private String mLogin;

    /**
     * Stays false unless the four-argument constructor sets it.
     */
    @DatabaseField(columnName = COL_NAME_STATUS_UNDO, canBeNull = false)
    private boolean mStatusUndo = false;

    /**
     * ORMLite uses this no-argument constructor when reading rows.
     */
    public PendingSyncAction() {

    }

    public PendingSyncAction(SyncActionType actionType, int actionId, String login) {
        mActionType = actionType;
        mActionId = actionId;
        mLogin = login;
    }

    public PendingSyncAction(SyncActionType actionType, int actionId, String login, boolean statusUndo) {
        this(actionType, actionId, login);
        mStatusUndo = statusUndo;
    }

    @Override
    public Integer getId() {
        return mId;
    }

    @Override
    public void setId(Integer id) {
        // Passing null fails with NullPointerException when it is unboxed into the int field.
        mId = id;
    }

    public SyncActionType getActionType() {
        return mActionType;
    }

    public int getActionId() {
        return mActionId;
    }

    public String getLogin() {
        return mLogin;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public boolean isStatusUndo() {
        return mStatusUndo;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // The exact class is required, so a subclass instance never equals a PendingSyncAction.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        PendingSyncAction that = (PendingSyncAction) object;
        return mActionId == that.mActionId && mStatusUndo == that.mStatusUndo && mActionType == that.mActionType && Objects.equals(mLogin, that.mLogin);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, leaving out mId.
        return Objects.hash(mActionType, mActionId, mLogin, mStatusUndo);
    }
}
