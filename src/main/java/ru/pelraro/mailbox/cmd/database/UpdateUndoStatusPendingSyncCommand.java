package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.PendingSyncAction;

/**
 * Clears the undo status of a stored pending sync action, so the action is no longer undoable and
 * gets synced. The item of the response is the action.
 */
public class UpdateUndoStatusPendingSyncCommand extends DatabaseCommand<PendingSyncAction, PendingSyncAction, Integer> {

    public UpdateUndoStatusPendingSyncCommand(Context context, PendingSyncAction action) {
        super(context, PendingSyncAction.class, action);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PendingSyncAction, Integer> request(Dao<PendingSyncAction, Integer> dao) throws SQLException {
        if (getParams() == null) {
            return new AsyncDbHandler.CommonResponse<>(0);
        }
        UpdateBuilder<PendingSyncAction, Integer> update = dao.updateBuilder();
        update.updateColumnValue(PendingSyncAction.COL_NAME_STATUS_UNDO, false);
        update.where().eq("id", getParams().getId());
        return new AsyncDbHandler.CommonResponse<>(getParams(), update.update());
    }
}
