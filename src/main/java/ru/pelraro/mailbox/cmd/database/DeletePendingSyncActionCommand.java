/*
 * Deletes the pending sync action rows that match both an action id and an action type, returning
 * how many were removed. ActionParams carries that pair, and its equality and hash use both
 * values.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;
import java.util.Objects;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.PendingSyncAction;
import ru.pelraro.mailbox.content.SyncActionType;

public class DeletePendingSyncActionCommand extends DatabaseCommand<DeletePendingSyncActionCommand.ActionParams, PendingSyncAction, Integer> {

    public DeletePendingSyncActionCommand(Context context, DeletePendingSyncActionCommand.ActionParams params) {
        super(context, PendingSyncAction.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PendingSyncAction, Integer> request(Dao<PendingSyncAction, Integer> dao) throws SQLException {
        DeleteBuilder<PendingSyncAction, Integer> builder = dao.deleteBuilder();
        builder.where().eq("action_id", getParams().getActionId())
                .and().eq("action_type", getParams().getActionType());
        // A row must match both id and type; the same id under another type stays.
        int deleted = builder.delete();
        return new AsyncDbHandler.CommonResponse<>(deleted);
    }

    public static class ActionParams {

        private SyncActionType actionType;
        private int actionId;

        public ActionParams(SyncActionType actionType, int actionId) {
            this.actionType = actionType;
            this.actionId = actionId;
        }

        public SyncActionType getActionType() {
            return actionType;
        }

        public int getActionId() {
            return actionId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final ActionParams that = (ActionParams) o;

            // Enum constants are singletons, so == compares the types.
            return actionId == that.actionId && actionType == that.actionType;
        }

        @Override
        public int hashCode() {
            // Objects.hash gives 31 * (31 + hash of type) + actionId, a null type counting as 0: a
            // null type with id 5 gives 31 * 31 + 5 = 966.
            return Objects.hash(actionType, actionId);
        }

    }

}
