/*
 * Writes a new state into one group push filter row, chosen by the filter id, with a single
 * UPDATE. The filter and the state come from the params that MarkPushFilterDbCommand holds.
 */
package ru.pelraro.mailbox.cmd.database.pushfilters;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;

/**
 * Stores the new state of a group filter (all items of one type). The count is the number of rows
 * updated.
 */
public class MarkGroupPushFilterDbCommand extends MarkPushFilterDbCommand<PushGroupFilterEntity> {

    public MarkGroupPushFilterDbCommand(Context context, Params params) {
        super(context, PushGroupFilterEntity.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PushGroupFilterEntity, Long> request(Dao<PushGroupFilterEntity, Long> dao) throws SQLException {
        UpdateBuilder<PushGroupFilterEntity, Long> update = dao.updateBuilder();
        // Only the state column is written, and every other column keeps its value.
        update.updateColumnValue(PushGroupFilterEntity.COL_NAME_STATE, getParams().getState());
        // A filter id with no stored row matches nothing and gives a count of 0.
        update.where().eq(PushGroupFilterEntity._ID, getParams().getFilter().getId());
        return new AsyncDbHandler.CommonResponse<>(update.update());
    }
}
