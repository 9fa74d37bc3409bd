/*
 * Finds the first MetaThread row whose folder_id equals the given Long. It returns that row with
 * count 1, or a null item with count 0 when no row matches.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MetaThread;

public class SelectMetaThreadCommand extends DatabaseCommand<Long, MetaThread, Integer> {

    public SelectMetaThreadCommand(Context context, Long params) {
        super(context, MetaThread.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MetaThread, Integer> request(Dao<MetaThread, Integer> dao) throws SQLException {
        QueryBuilder<MetaThread, Integer> queryBuilder = dao.queryBuilder();
        Where<MetaThread, Integer> where = queryBuilder.where();
        where.eq("folder_id", getParams());
        // No ordering is set, so if several rows share the folder id, the database decides which
        // one comes back.
        MetaThread metaThread = queryBuilder.queryForFirst();
        return new AsyncDbHandler.CommonResponse<>(metaThread, metaThread == null ? 0 : 1);
    }
}
