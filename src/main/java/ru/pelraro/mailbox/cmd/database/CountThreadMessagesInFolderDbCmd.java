/*
 * Counts messages that belong at once to one account, one thread id and one folder, using a single
 * COUNT query with three ANDed equality conditions, and returns the count narrowed to int.
 * FolderParams holds the three values and gives value equality over all of them, with a hash that
 * matches that equality.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public class CountThreadMessagesInFolderDbCmd extends BaseThreadsAndMailsDbCmd<CountThreadMessagesInFolderDbCmd.FolderParams, MailMessage, String> {

    public CountThreadMessagesInFolderDbCmd(Context context, FolderParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, String> request(Dao<MailMessage, String> dao) throws SQLException {
        // All three conditions must hold; a message in the same thread but another folder or
        // account is not counted.
        long count = dao.queryBuilder().where().eq("account", getParams().account).and()
                .eq("mail_thread_id", getParams().threadId).and()
                .eq("mFolder", getParams().folder).countOf();
        return new AsyncDbHandler.CommonResponse<>((int)count);
    }

    public static class FolderParams {

        private final String account;
        private final String threadId;
        private final long folder;

        public FolderParams(String account, String threadId, long folder) {
            this.account = account;
            this.threadId = threadId;
            this.folder = folder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            final FolderParams that = (FolderParams) o;

            // The primitive folder is compared first, before the two string comparisons.
            if (folder != that.folder) {
                return false;
            }
            if (!account.equals(that.account)) {
                return false;
            }
            return threadId.equals(that.threadId);

        }

        @Override
        public int hashCode() {
            int result = account.hashCode();
            result = 31 * result + threadId.hashCode();
            // Folds the long's high and low halves: folder 0x100000002 gives 0x100000002 ^ 0x1 =
            // 0x100000003, cast to int is 3.
            result = 31 * result + (int) (folder ^ (folder >>> 32));
            return result;
        }
    }

}
