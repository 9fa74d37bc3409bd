/*
 * Each folder in the params gets its own UPDATE that writes only its three counters into the
 * matching stored rows. The same counters are then copied onto the objects the DAO returns for
 * that folder id. The response count is the sum of changed rows over all folders.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Stores only the counters of folders from a counters-only server answer: message, unread and
 * thread counts of the stored folders with the same id and account; other columns stay.
 */
public class UpdateFoldersCountersCommand extends DatabaseCommand<UpdateFoldersCountersCommand.Params, MailBoxFolder, Integer> {

    public UpdateFoldersCountersCommand(Context context, Params params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailBoxFolder, Integer> request(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        int updated = 0;
        for (MailBoxFolder folder : getParams().mFolders) {
            UpdateBuilder<MailBoxFolder, Integer> update = dao.updateBuilder();
            Where<MailBoxFolder, Integer> where = update.where().eq(MailBoxFolder.COL_NAME_ID, folder.getId());
            // A folder without an account name matches rows with that id in every account.
            if (folder.getAccountName() != null) {
                where.and().eq(MailBoxFolder.COL_NAME_ACCOUNT, folder.getAccountName());
            }
            update.updateColumnValue(MailBoxFolder.COL_NAME_MSG_COUNT, folder.getMessagesCount());
            update.updateColumnValue(MailBoxFolder.COL_NAME_UNREAD_COUNT, folder.getUnreadMessagesCount());
            update.updateColumnValue(MailBoxFolder.COL_NAME_THREADS_COUNT, folder.getThreadsCount());
            // Counts add up across folders, so two folders that change one row and two rows give a
            // count of 3.
            updated += update.update();
            // The cached rows (which the screens hold) take the new counters; their other fields stay.
            for (MailBoxFolder stored : dao.queryForEq(MailBoxFolder.COL_NAME_ID, folder.getId())) {
                // The same account rule as in the update applies here, so objects of other
                // accounts with the same id keep their counters.
                if (folder.getAccountName() == null || folder.getAccountName().equals(stored.getAccountName())) {
                    stored.setMessagesCount(folder.getMessagesCount());
                    stored.setUnreadCount(folder.getUnreadMessagesCount());
                    stored.setThreadsCount(folder.getThreadsCount());
                }
            }
        }
        return new AsyncDbHandler.CommonResponse<>(updated);
    }

    public static class Params {
        private final List<MailBoxFolder> mFolders;

        public Params(List<MailBoxFolder> folders) {
            // The list is kept by reference, and equals and hashCode rely on the list's
            // element-wise equality.
            mFolders = folders;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            return mFolders.equals(((Params) o).mFolders);
        }

        @Override
        public int hashCode() {
            return mFolders.hashCode();
        }
    }
}
