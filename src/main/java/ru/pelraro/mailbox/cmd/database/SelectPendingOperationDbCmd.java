/*
 * Returns every PendingOperation row whose account column equals the given string, as a list
 * response with no ordering or limit.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.PendingOperation;

public class SelectPendingOperationDbCmd extends DatabaseCommand<String, PendingOperation, Integer> {

    public SelectPendingOperationDbCmd(Context context, String params) {
        super(context, PendingOperation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PendingOperation, Integer> request(Dao<PendingOperation, Integer> dao) throws SQLException {
        // An empty list results when the account has no pending operations.
        List<PendingOperation> operations = dao.queryBuilder().where()
                .eq("account", getParams()).query();
        return new AsyncDbHandler.CommonResponse<>(operations);
    }
}
