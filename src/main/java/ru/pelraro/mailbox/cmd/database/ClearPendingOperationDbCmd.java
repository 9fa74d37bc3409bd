/*
 * Deletes pending-operation rows that match both an account and a folder id, taken from an
 * immutable Params pair, and reports the number removed.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.PendingOperation;

/**
 * Removes the pending operations of one account in one folder, once the server has done them.
 */
public class ClearPendingOperationDbCmd extends DatabaseCommand<ClearPendingOperationDbCmd.Params, PendingOperation, Integer> {

    public ClearPendingOperationDbCmd(Context context, Params params) {
        super(context, PendingOperation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PendingOperation, Integer> request(Dao<PendingOperation, Integer> dao) throws SQLException {
        DeleteBuilder<PendingOperation, Integer> deleteBuilder = dao.deleteBuilder();
        // Both conditions are joined with and(), so operations of the same account in other
        // folders, or of other accounts in this folder, are kept.
        deleteBuilder.where()
                .eq(PendingOperation.COL_NAME_ACCOUNT, getParams().getAccount())
                .and()
                .eq(PendingOperation.COL_NAME_FOLDER_ID, getParams().getFolderId());
        return new AsyncDbHandler.CommonResponse<>(deleteBuilder.delete());
    }

    /**
     * A plain value holder with no equals or hashCode, so two Params with equal fields compare as
     * different objects.
     */
    public static class Params {
        private final String mAccount;
        private final long mFolderId;

        public Params(String account, long folderId) {
            mAccount = account;
            mFolderId = folderId;
        }

        public String getAccount() {
            return mAccount;
        }

        public long getFolderId() {
            return mFolderId;
        }
    }
}
