/*
 * Inserts the given ChangeFolderMarkSyncInfo and returns that same object along with the create
 * count, so the caller can read the stored record, as FolderMarkSyncCommand does to get its id.
 */
package ru.pelraro.mailbox.cmd.database.folders.sync.mark;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.ChangeFolderMarkSyncInfo;

public class InsertChangeFolderMarkSyncInfoCommand extends DatabaseCommand<ChangeFolderMarkSyncInfo, ChangeFolderMarkSyncInfo, Integer> {

    public InsertChangeFolderMarkSyncInfoCommand(Context context, ChangeFolderMarkSyncInfo param) {
        super(context, ChangeFolderMarkSyncInfo.class, param);
    }

    @Override
    public CommonResponse<ChangeFolderMarkSyncInfo, Integer> request(Dao<ChangeFolderMarkSyncInfo, Integer> dao) throws SQLException {
        // create returns the number of rows inserted, which becomes the response count.
        int res = dao.create(getParams());
        return new CommonResponse<>(getParams(), res);
    }
}
