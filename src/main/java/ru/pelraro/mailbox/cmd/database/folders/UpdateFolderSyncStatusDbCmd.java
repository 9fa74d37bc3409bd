/*
 * Updates the folder rows of one account whose ids are in a given list, writing one boolean into
 * their synced column with a single OrmLite UPDATE. request reads everything from
 * FolderSyncStatusParams, which holds the account, a private copy of the ids and the flag. The
 * params compare and hash on all three values.
 */
package ru.pelraro.mailbox.cmd.database.folders;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Sets the synced flag of the given folders of an account. The count is the number of folder rows
 * changed.
 */
public class UpdateFolderSyncStatusDbCmd extends DatabaseCommand<UpdateFolderSyncStatusDbCmd.FolderSyncStatusParams, MailBoxFolder, Integer> {

    public UpdateFolderSyncStatusDbCmd(Context context, FolderSyncStatusParams params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        UpdateBuilder<MailBoxFolder, Integer> update = dao.updateBuilder();
        // The same value goes to every matched row, and no folder state is read first.
        update.updateColumnValue(MailBoxFolder.COL_NAME_SYNCED, getParams().isSynced());
        // Both the account and the id list limit the rows, so a listed id that belongs to another
        // account is not changed.
        update.where().eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().getAccount())
                .and().in(MailBoxFolder.COL_NAME_ID, getParams().getFolderIds());
        return new AsyncDbHandler.CommonResponse<>(update.update());
    }

    public static class FolderSyncStatusParams {
        private final String mAccount;
        private final List<Long> mFolderIds;
        private final boolean mSynced;

        public FolderSyncStatusParams(String account, Collection<Long> folderIds, boolean synced) {
            mAccount = account;
            // The ids are copied into a new list, so later changes to the caller's collection do
            // not reach these params or their hash; a null collection throws here.
            mFolderIds = new ArrayList<>(folderIds);
            mSynced = synced;
        }

        public String getAccount() {
            return mAccount;
        }

        public List<Long> getFolderIds() {
            return mFolderIds;
        }

        public boolean isSynced() {
            return mSynced;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FolderSyncStatusParams that = (FolderSyncStatusParams) o;
            // Equal only with the same flag, equal accounts (two nulls count as equal) and the
            // same ids in the same order. For example, [1, 2] and [2, 1] are not equal.
            return mSynced == that.mSynced && mFolderIds.equals(that.mFolderIds)
                    && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
        }

        @Override
        public int hashCode() {
            // A null account adds 0. For example, a null account, an empty id list (list hash 1)
            // and synced true give 31 * 1 + 1 = 32.
            int result = mAccount != null ? mAccount.hashCode() : 0;
            result = 31 * result + mFolderIds.hashCode();
            return 31 * result + (mSynced ? 1 : 0);
        }
    }
}
