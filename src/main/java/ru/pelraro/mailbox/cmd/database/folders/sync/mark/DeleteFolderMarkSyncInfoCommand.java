/*
 * Deletes the ChangeFolderMarkSyncInfo row whose id equals the given parameter and returns how
 * many rows were deleted, which is zero when none matches.
 */
package ru.pelraro.mailbox.cmd.database.folders.sync.mark;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.ChangeFolderMarkSyncInfo;

public class DeleteFolderMarkSyncInfoCommand extends DatabaseCommand<Integer, ChangeFolderMarkSyncInfo, Integer> {

	public DeleteFolderMarkSyncInfoCommand(Context context, Integer param) {
		super(context, ChangeFolderMarkSyncInfo.class, param);
	}

	@Override
	public CommonResponse<ChangeFolderMarkSyncInfo, Integer> request(Dao<ChangeFolderMarkSyncInfo, Integer> dao)
			throws SQLException {
		DeleteBuilder<ChangeFolderMarkSyncInfo, Integer> builder = dao.deleteBuilder();
		builder.where().eq("id", getParams());
		// The deleted row count is returned as the response count, so a caller can tell whether
		// the row existed.
		int result = builder.delete();
		return new CommonResponse<>(result);
	}
}
