/*
 * Deletes the category sync info rows whose id column equals the Integer parameter, using a delete
 * builder, and returns how many rows were removed, 0 when none match.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeMailCategorySyncInfo;

public class DeleteMailCategorySyncInfoCommand extends DatabaseCommand<Integer, ChangeMailCategorySyncInfo, Integer> {

    public DeleteMailCategorySyncInfoCommand(Context context, Integer id) {
        super(context, ChangeMailCategorySyncInfo.class, id);
    }

    @Override
    public AsyncDbHandler.CommonResponse<ChangeMailCategorySyncInfo, Integer> request(Dao<ChangeMailCategorySyncInfo, Integer> dao) throws SQLException {
        DeleteBuilder<ChangeMailCategorySyncInfo, Integer> deleteBuilder = dao.deleteBuilder();
        deleteBuilder.where().eq("id", getParams());
        int count = deleteBuilder.delete();
        return new AsyncDbHandler.CommonResponse<>(count);
    }

}
