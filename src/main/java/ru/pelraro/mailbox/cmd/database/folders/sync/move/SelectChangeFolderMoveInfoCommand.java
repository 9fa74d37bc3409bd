/*
 * Loads the move-sync record with the given id. It returns the record with a count of 1, or a null
 * item with a count of 0 when none exists.
 */
package ru.pelraro.mailbox.cmd.database.folders.sync.move;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeFolderMoveSyncInfo;

public class SelectChangeFolderMoveInfoCommand extends DatabaseCommand<Integer, ChangeFolderMoveSyncInfo, Integer> {

    public SelectChangeFolderMoveInfoCommand(Context context, Integer syncInfoId) {
        super(context, ChangeFolderMoveSyncInfo.class, syncInfoId);
    }

    @Override
    public AsyncDbHandler.CommonResponse<ChangeFolderMoveSyncInfo, Integer> request(Dao<ChangeFolderMoveSyncInfo, Integer> dao) throws SQLException {
        QueryBuilder<ChangeFolderMoveSyncInfo, Integer> qb = dao.queryBuilder();
        qb.where().eq("id", getParams());
        // queryForFirst yields null when no row matches, and only the first row if several do.
        ChangeFolderMoveSyncInfo changeFolderMoveSyncInfo = qb.queryForFirst();
        // Callers can test the count rather than checking the item for null.
        int resultCount = changeFolderMoveSyncInfo == null ? 0 : 1;
        AsyncDbHandler.CommonResponse<ChangeFolderMoveSyncInfo, Integer> result
                = new AsyncDbHandler.CommonResponse<ChangeFolderMoveSyncInfo, Integer>(changeFolderMoveSyncInfo, resultCount);
        return result;
    }

}
