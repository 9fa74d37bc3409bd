/*
 * Inserts one move-sync record and returns that same object together with the value the insert
 * reported.
 */
package ru.pelraro.mailbox.cmd.database.folders.sync.move;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeFolderMoveSyncInfo;

public class InsertChangeFolderMoveSyncInfoCommand extends DatabaseCommand<ChangeFolderMoveSyncInfo, ChangeFolderMoveSyncInfo, Integer> {

    public InsertChangeFolderMoveSyncInfoCommand(Context context, ChangeFolderMoveSyncInfo moveSyncInfo) {
        super(context, ChangeFolderMoveSyncInfo.class, moveSyncInfo);
    }

    @Override
    public AsyncDbHandler.CommonResponse<ChangeFolderMoveSyncInfo, Integer> request(Dao<ChangeFolderMoveSyncInfo, Integer> dao) throws SQLException {

        // ORMLite's create returns the number of rows inserted, not a new id.
        int resultId = dao.create(getParams());
        // Returning the params object lets callers read it after the insert, as the move chain
        // does for its id.
        return new AsyncDbHandler.CommonResponse<ChangeFolderMoveSyncInfo, Integer>(getParams(), resultId);
    }

}
