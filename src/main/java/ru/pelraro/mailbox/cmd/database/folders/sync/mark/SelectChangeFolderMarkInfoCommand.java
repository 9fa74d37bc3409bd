/*
 * Loads the ChangeFolderMarkSyncInfo whose id equals the parameter; the response holds the record
 * or null, with a count of 1 or 0 so callers can tell the two apart.
 */
package ru.pelraro.mailbox.cmd.database.folders.sync.mark;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler.CommonResponse;
import ru.pelraro.mailbox.content.ChangeFolderMarkSyncInfo;

public class SelectChangeFolderMarkInfoCommand extends DatabaseCommand<Integer, ChangeFolderMarkSyncInfo, Integer> {

	public SelectChangeFolderMarkInfoCommand(Context context, Integer param) {
		super(context, ChangeFolderMarkSyncInfo.class, param);
	}

	@Override
	public CommonResponse<ChangeFolderMarkSyncInfo, Integer> request(Dao<ChangeFolderMarkSyncInfo, Integer> dao)
			throws SQLException {
		QueryBuilder<ChangeFolderMarkSyncInfo, Integer> builder = dao.queryBuilder();
		builder.where().eq("id", getParams());
		// queryForFirst gives null when no row matches, and the count below reflects that.
		ChangeFolderMarkSyncInfo result = builder.queryForFirst();
		return new CommonResponse<>(result, result == null ? 0 : 1);
	}
}
