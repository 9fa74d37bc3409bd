/*
 * Narrows a list of folder ids to the folders of the account that some meta thread of the same
 * account points to, in one query with a subquery. The subquery selects the folder-id column of
 * the account's meta threads. The outer query keeps the folder rows that match the account, the
 * given ids and that subquery. The response holds the matching rows and their number.
 */
package ru.pelraro.mailbox.cmd.database.metathreads;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MetaThread;

/**
 * Of the given folders of an account, returns those that a meta thread of the account stands for.
 */
public class LoadMetaThreadFolders extends DatabaseCommand<LoadMetaThreadFolders.Params, MailBoxFolder, Integer> {

    public LoadMetaThreadFolders(Context context, Collection<Long> folderIds, String account) {
        super(context, MailBoxFolder.class, new Params(folderIds, account));
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        Dao<MetaThread, Integer> metaThreadDao = getDao(MetaThread.class);
        // OrmLite needs a subquery used in in() to select exactly one column, hence selectColumns.
        QueryBuilder<MetaThread, Integer> metaFolderIds = metaThreadDao.queryBuilder().selectColumns(MetaThread.COL_NAME_FOLDER_ID);
        metaFolderIds.where().eq(MetaThread.COL_NAME_ACCOUNT, getParams().mAccount);
        // All three conditions must hold. For example, ids [3, 5, 8] with meta threads for folders
        // 5 and 9 return only folder 5.
        List<MailBoxFolder> folders = dao.queryBuilder().where()
                .eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().mAccount)
                .and().in(MailBoxFolder.COL_NAME_ID, getParams().mFolderIds)
                .and().in(MailBoxFolder.COL_NAME_ID, metaFolderIds)
                .query();
        // The count is the list size, so 0 when no folder matches.
        return new AsyncDbHandler.CommonResponse<>(folders, folders.size());
    }

    public static class Params {
        private final List<Long> mFolderIds;
        private final String mAccount;

        Params(Collection<Long> folderIds, String account) {
            // The ids are copied, so later changes to the caller's collection do not alter these
            // params or their hash.
            mFolderIds = new ArrayList<>(folderIds);
            mAccount = account;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Params that = (Params) o;
            // The ids must match in the same order, and two null accounts count as equal.
            return mFolderIds.equals(that.mFolderIds)
                    && (mAccount != null ? mAccount.equals(that.mAccount) : that.mAccount == null);
        }

        @Override
        public int hashCode() {
            return 31 * mFolderIds.hashCode() + (mAccount != null ? mAccount.hashCode() : 0);
        }
    }
}
