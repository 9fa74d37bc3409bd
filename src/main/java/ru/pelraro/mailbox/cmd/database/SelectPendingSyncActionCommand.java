/*
 * Fetches the PendingSyncAction with the smallest action_id across all accounts. It returns that
 * row with count 1, or a null item with count 0 when the table is empty.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.PendingSyncAction;

public class SelectPendingSyncActionCommand extends DatabaseCommand<Void, PendingSyncAction, Integer> {

    public SelectPendingSyncActionCommand(Context context) {
        // The command takes no parameters, so null is passed for its Void params type.
        super(context, PendingSyncAction.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PendingSyncAction, Integer> request(Dao<PendingSyncAction, Integer> dao) throws SQLException {
        QueryBuilder<PendingSyncAction, Integer> queryBuilder = dao.queryBuilder();
        queryBuilder.orderBy("action_id", true);
        PendingSyncAction syncAction = queryBuilder.queryForFirst();
        return new AsyncDbHandler.CommonResponse<>(syncAction, syncAction == null ? 0 : 1);
    }
}
