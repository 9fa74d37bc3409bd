/*
 * Adds pending operations for a list of senders in one folder of an account, skipping any sender
 * that already has a matching row. For each sender, request counts the stored rows with the same
 * account, folder, sender and newsletters-only flag, and inserts a new PendingOperation only when
 * that count is zero. Params copies the sender array and gives value equality over all fields.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Arrays;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.PendingOperation;

/**
 * Stores one pending operation per sender for a folder of an account. A sender that already has
 * the same operation stored is skipped; the count is the number of rows added.
 */
public class InsertPendingOperationsCmd extends DatabaseCommand<InsertPendingOperationsCmd.Params, PendingOperation, Integer> {

    public InsertPendingOperationsCmd(Context context, Params params) {
        super(context, PendingOperation.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PendingOperation, Integer> request(Dao<PendingOperation, Integer> dao) throws SQLException {
        Params params = getParams();
        int count = 0;
        // Each sender costs one count query plus at most one insert. Duplicates within the array
        // are caught too, because the second occurrence sees the row the first one inserted. For
        // example, senders {a, b, a} with nothing stored insert a and b, the second a counts 1,
        // and the result is 2.
        for (String sender : params.mSenders) {
            long stored = dao.queryBuilder().where()
                    .eq(PendingOperation.COL_NAME_ACCOUNT, params.mAccount)
                    .and().eq(PendingOperation.COL_NAME_FOLDER_ID, params.mFolderId)
                    .and().eq(PendingOperation.COL_NAME_SENDER, sender)
                    .and().eq(PendingOperation.COL_NAME_NEWSLETTERS_ONLY, params.mNewslettersOnly)
                    .countOf();
            if (stored == 0) {
                count += dao.create(new PendingOperation(params.mAccount, params.mFolderId, sender, params.mNewslettersOnly));
            }
        }
        // Only the count of added rows is returned; the created objects are not passed back.
        return new AsyncDbHandler.CommonResponse<>(count);
    }

    public static class Params {
        private final String[] mSenders;
        private final String mAccount;
        private final long mFolderId;
        private final boolean mNewslettersOnly;

        public Params(String[] senders, String account, long folderId, boolean newslettersOnly) {
            // The array is cloned, so the caller cannot change the senders after the command is
            // made. A null array throws here.
            mSenders = senders.clone();
            mAccount = account;
            mFolderId = folderId;
            mNewslettersOnly = newslettersOnly;
        }

        /**
         * Two Params are equal when every field matches; senders are compared element by element,
         * in order.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params that = (Params) o;
            return mFolderId == that.mFolderId && mNewslettersOnly == that.mNewslettersOnly
                    && Arrays.equals(mSenders, that.mSenders)
                    && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
        }

        @Override
        public int hashCode() {
            int result = Arrays.hashCode(mSenders);
            result = 31 * result + (mAccount != null ? mAccount.hashCode() : 0);
            // Folds the 64-bit folder id into an int the same way Long.hashCode does.
            result = 31 * result + (int) (mFolderId ^ (mFolderId >>> 32));
            return 31 * result + (mNewslettersOnly ? 1 : 0);
        }
    }
}
