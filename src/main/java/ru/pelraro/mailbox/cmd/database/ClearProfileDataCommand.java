/*
 * Removes an account's data table by table, keyed by the login taken from the profile parameter,
 * and sums the rows each delete removes into the response count. Contents and messages are deleted
 * first, then thread representations through a subquery on thread ids, then threads, meta threads
 * and folders.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Deletes everything stored for the profile's account (messages and their contents, threads with
 * their representations, meta threads, folders) and keeps the profile row. The count is the
 * number of rows deleted.
 */
public class ClearProfileDataCommand extends DatabaseCommand<MailboxProfile, MailboxProfile, String> {

    public ClearProfileDataCommand(Context context, MailboxProfile profile) {
        super(context, MailboxProfile.class, profile);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        String login = getParams().getLogin();
        int count = 0;
        count += deleteByAccount(MailMessageContent.class, MailMessageContent.COL_NAME_ACCOUNT, login);
        count += deleteByAccount(MailMessage.class, MailMessage.COL_NAME_ACCOUNT, login);

        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        // The thread id subquery is read when the representation delete runs, so that delete must
        // come before the threads are deleted below; after that the subquery would match nothing
        // and the representations would remain.
        QueryBuilder<MailThread, Integer> threadIds = threadDao.queryBuilder().selectColumns(MailThread.COL_NAME_GENERATED_ID);
        threadIds.where().eq(MailThread.COL_NAME_ACCOUNT, login);
        Dao<MailThreadRepresentation, Integer> representationDao = getDao(MailThreadRepresentation.class);
        DeleteBuilder<MailThreadRepresentation, Integer> representations = representationDao.deleteBuilder();
        representations.where().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, threadIds);
        count += representations.delete();

        count += deleteByAccount(MailThread.class, MailThread.COL_NAME_ACCOUNT, login);
        count += deleteByAccount(MetaThread.class, MetaThread.COL_NAME_ACCOUNT, login);
        count += deleteByAccount(MailBoxFolder.class, MailBoxFolder.COL_NAME_ACCOUNT, login);
        // The profile-table DAO passed in is not used, so the profile row survives. Example: 40
        // contents, 40 messages, 5 representations, 5 threads, 1 meta thread and 6 folders give a
        // count of 97.
        return new AsyncDbHandler.CommonResponse<>(count);
    }

    /**
     * Shared helper for the tables filtered by a single account column equal to the login; it
     * returns that delete's row count, which is 0 when nothing matched.
     */
    private <E> int deleteByAccount(Class<E> clazz, String accountColumn, String login) throws SQLException {
        Dao<E, Object> entityDao = getDao(clazz);
        DeleteBuilder<E, Object> builder = entityDao.deleteBuilder();
        builder.where().eq(accountColumn, login);
        return builder.delete();
    }
}
