/*
 * Deletes the move-sync record whose id column equals the given id and reports how many rows were
 * removed.
 */
package ru.pelraro.mailbox.cmd.database.folders.sync.move;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeFolderMoveSyncInfo;

public class DeleteFolderMoveSyncInfoCommand extends DatabaseCommand<Integer, ChangeFolderMoveSyncInfo, Integer> {

    public DeleteFolderMoveSyncInfoCommand(Context context, Integer syncInfoId) {
        super(context, ChangeFolderMoveSyncInfo.class, syncInfoId);
    }

    @Override
    public AsyncDbHandler.CommonResponse<ChangeFolderMoveSyncInfo, Integer> request(Dao<ChangeFolderMoveSyncInfo, Integer> dao) throws SQLException {

        DeleteBuilder<ChangeFolderMoveSyncInfo, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("id", getParams());
        // An id with no matching row deletes nothing and gives a count of 0.
        int actionCount = deleteBuilder.delete();
        // The response carries only the count, with no item.
        return new AsyncDbHandler.CommonResponse<ChangeFolderMoveSyncInfo, Integer>(actionCount);
    }
}
