/*
 * Reads the pushes matched by the where clause a command put on the query builder, then deletes
 * those same rows by message id. The response lists the pushes read, with the count reported by
 * the delete.
 */
package ru.pelraro.mailbox.cmd.database;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.mailbox.content.AsyncDbHandler;

/**
 * Removes the stored pushes the query finds; the response lists the removed pushes and counts the
 * rows deleted.
 */
public class PushDbResultHandler extends QueryDaoSourceImpl<NewMailPush, String, QueryBuilder<NewMailPush, String>> {

    @Override
    protected QueryBuilder<NewMailPush, String> createBuilder(Dao<NewMailPush, String> dao) {
        return dao.queryBuilder();
    }

    @Override
    protected AsyncDbHandler.CommonResponse<NewMailPush, String> execute(Dao<NewMailPush, String> dao,
            QueryBuilder<NewMailPush, String> builder) throws SQLException {
        List<NewMailPush> pushes = builder.query();
        // Returning early avoids running a delete with an empty IN list; the count is zero.
        if (pushes.isEmpty()) {
            return new AsyncDbHandler.CommonResponse<>(pushes, 0);
        }
        List<String> ids = new ArrayList<>(pushes.size());
        for (NewMailPush push : pushes) {
            ids.add(push.getMessageId());
        }
        DeleteBuilder<NewMailPush, String> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().in(NewMailPush.COL_NAME_MESSAGE_ID, ids);
        // The count is what the delete reports, not the size of the list that was read.
        return new AsyncDbHandler.CommonResponse<>(pushes, deleteBuilder.delete());
    }
}
