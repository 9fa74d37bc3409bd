/*
 * Builds one PendingSyncAction from the values held in Params and inserts it: the action type, the
 * id of its sync info record, the login and an undo flag. The inserted object, with the generated
 * id filled in by the insert, is returned as the response item. Params gives value equality over
 * its four fields.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.PendingSyncAction;
import ru.pelraro.mailbox.content.SyncActionType;

/**
 * Queues a sync action: the action type and the id of its stored sync info, for one login. The
 * item is the stored action with its generated id.
 */
public class InsertSyncActionToDb extends DatabaseCommand<InsertSyncActionToDb.Params, PendingSyncAction, Integer> {

    public InsertSyncActionToDb(Context context, Params params) {
        super(context, PendingSyncAction.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PendingSyncAction, Integer> request(Dao<PendingSyncAction, Integer> dao) throws SQLException {
        Params params = getParams();
        // The action id is stored as given; nothing here checks that a row with that id exists.
        PendingSyncAction action = new PendingSyncAction(params.mActionType, params.mActionId, params.mLogin, params.mStatusUndo);
        // Returns 1 on a successful insert and sets the generated id on the action object.
        int count = dao.create(action);
        return new AsyncDbHandler.CommonResponse<>(action, count);
    }

    public static class Params {
        private final SyncActionType mActionType;
        private final int mActionId;
        private final String mLogin;
        private final boolean mStatusUndo;

        /**
         * Shorthand for an action that is not an undo: statusUndo defaults to false.
         */
        public Params(SyncActionType actionType, int actionId, String login) {
            this(actionType, actionId, login, false);
        }

        public Params(SyncActionType actionType, int actionId, String login, boolean statusUndo) {
            mActionType = actionType;
            mActionId = actionId;
            mLogin = login;
            mStatusUndo = statusUndo;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params that = (Params) o;
            // All four fields must match, and a null login equals only another null login.
            return mActionId == that.mActionId && mStatusUndo == that.mStatusUndo
                    && mActionType == that.mActionType
                    && (mLogin != null ? mLogin.equals(that.mLogin) : that.mLogin == null);
        }

        @Override
        public int hashCode() {
            // Combines the same four fields that equals compares, with the multiplier 31, so equal
            // Params hash alike.
            int result = mActionType != null ? mActionType.hashCode() : 0;
            result = 31 * result + mActionId;
            result = 31 * result + (mLogin != null ? mLogin.hashCode() : 0);
            return 31 * result + (mStatusUndo ? 1 : 0);
        }
    }
}
