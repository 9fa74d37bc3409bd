package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;

/**
 * Base for commands over the thread representations of an account.
 */
public abstract class BaseThreadsDbCmd<P> extends BaseThreadsAndMailsDbCmd<P, MailThreadRepresentation, Integer> {

    public BaseThreadsDbCmd(Context context, P params) {
        super(context, MailThreadRepresentation.class, params);
    }

    /**
     * Generated ids of the account's threads, for an IN clause on the representation's thread.
     */
    protected QueryBuilder<MailThread, Integer> getAccountThreadsQuery(String account) throws SQLException {
        QueryBuilder<MailThread, Integer> query = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder();
        query.selectColumns(MailThread.COL_NAME_GENERATED_ID).where().eq(MailThread.COL_NAME_ACCOUNT, account);
        return query;
    }

    /**
     * The account's threads with the given server ids.
     */
    protected QueryBuilder<MailThread, Integer> createThreadsQuery(String account, List<String> threadIds) throws SQLException {
        QueryBuilder<MailThread, Integer> query = this.<MailThread, Integer>getDao(MailThread.class).queryBuilder();
        query.where().eq(MailThread.COL_NAME_ACCOUNT, account).and().in(MailThread.COL_NAME_ID, threadIds);
        return query;
    }

    /**
     * The representations in the folder of the threads the query finds.
     */
    protected QueryBuilder<MailThreadRepresentation, Integer> createRepresentationsQuery(long folderId, QueryBuilder<MailThread, Integer> threads) throws SQLException {
        threads.selectColumns(MailThread.COL_NAME_GENERATED_ID);
        QueryBuilder<MailThreadRepresentation, Integer> query = this.<MailThreadRepresentation, Integer>getDao(MailThreadRepresentation.class).queryBuilder();
        query.where().eq(MailThreadRepresentation.COL_NAME_FOLDER_ID, folderId).and()
                .in(MailThreadRepresentation.COL_NAME_MAIL_THREAD, threads);
        return query;
    }

    /**
     * Tells the observers of the account's threads and messages that they changed.
     */
    protected void notifyAccountChanged(String account) {
        getContext().getContentResolver().notifyChange(MailThreadRepresentation.getContentUri(account), null);
        getContext().getContentResolver().notifyChange(MailMessage.getContentUri(account), null);
    }
}
