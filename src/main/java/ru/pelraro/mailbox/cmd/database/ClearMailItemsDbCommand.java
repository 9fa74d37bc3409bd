/*
 * Clears an account's messages, then the representations of its threads, then the threads
 * themselves, adding up the three delete counts.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Deletes the stored messages and threads (with their representations) of one account. The count
 * is the number of rows deleted in all three tables.
 */
public class ClearMailItemsDbCommand extends DatabaseCommand<String, MailMessage, Integer> {

    public ClearMailItemsDbCommand(Context context, String login) {
        super(context, MailMessage.class, login);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        DeleteBuilder<MailMessage, Integer> messages = dao.deleteBuilder();
        messages.where().eq(MailMessage.COL_NAME_ACCOUNT, getParams());
        // Messages are deleted by their own account column and do not depend on the thread steps
        // below.
        int count = messages.delete();

        Dao<MailThread, Integer> threadDao = getDao(MailThread.class);
        // A subquery selecting the generated ids of the account's threads; it is evaluated inside
        // the representation delete, so that delete must run before the threads are deleted.
        QueryBuilder<MailThread, Integer> threadIds = threadDao.queryBuilder().selectColumns(MailThread.COL_NAME_GENERATED_ID);
        threadIds.where().eq(MailThread.COL_NAME_ACCOUNT, getParams());
        Dao<MailThreadRepresentation, Integer> representationDao = getDao(MailThreadRepresentation.class);
        DeleteBuilder<MailThreadRepresentation, Integer> representations = representationDao.deleteBuilder();
        representations.where().in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, threadIds);
        count += representations.delete();

        DeleteBuilder<MailThread, Integer> threads = threadDao.deleteBuilder();
        threads.where().eq(MailThread.COL_NAME_ACCOUNT, getParams());
        // Example: 10 messages, 3 representations and 2 threads deleted give a count of 15.
        count += threads.delete();
        return new AsyncDbHandler.CommonResponse<>(count);
    }
}
