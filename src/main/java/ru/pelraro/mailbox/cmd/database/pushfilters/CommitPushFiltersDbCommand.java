package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;

/**
 * The server took the filter states: the pending actions up to the given action id are dropped;
 * later actions stay pending. The count is the number of actions dropped.
 */
public class CommitPushFiltersDbCommand extends DatabaseCommand<Long, PushFilterActionEntity, Long> {

    public CommitPushFiltersDbCommand(Context context, long lastActionId) {
        super(context, PushFilterActionEntity.class, lastActionId);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushFilterActionEntity, Long> request(Dao<PushFilterActionEntity, Long> dao) throws SQLException {
        DeleteBuilder<PushFilterActionEntity, Long> delete = dao.deleteBuilder();
        delete.where().le(PushFilterActionEntity._ID, getParams());
        return new AsyncDbHandler.CommonResponse<>(delete.delete());
    }
}
