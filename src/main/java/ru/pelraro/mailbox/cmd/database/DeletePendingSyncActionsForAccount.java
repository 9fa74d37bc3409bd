/*
 * Removes everything pending for one login from two tables: first the pending sync action rows,
 * then the ChangeMailCategorySyncInfo rows, both matched on their login column. The result is the
 * sum of both delete counts.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeMailCategorySyncInfo;
import ru.pelraro.mailbox.content.PendingSyncAction;

public class DeletePendingSyncActionsForAccount extends DatabaseCommand<String, PendingSyncAction, Integer> {

    public DeletePendingSyncActionsForAccount(Context context, String account) {
        super(context, PendingSyncAction.class, account);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PendingSyncAction, Integer> request(Dao<PendingSyncAction, Integer> dao) throws SQLException {
        DeleteBuilder<PendingSyncAction, Integer> builder = dao.deleteBuilder();
        builder.where().eq("login", getParams());
        int deleted = builder.delete();

        DeleteBuilder<ChangeMailCategorySyncInfo, ?> categoryBuilder = getDao(ChangeMailCategorySyncInfo.class).deleteBuilder();
        categoryBuilder.where().eq("login", getParams());
        // The count spans both tables: 3 deleted actions and 2 category rows give 5.
        deleted += categoryBuilder.delete();
        return new AsyncDbHandler.CommonResponse<>(deleted);
    }
}
