/*
 * Counts unsent local changes for the current account and returns the total as the response count.
 * The total sums four parts: messages with positive changes, thread representations with non-zero
 * changes among the account's threads, every push filter action regardless of account, and pending
 * sync actions for the login. It runs on the single executor registered as DATABASE. A
 * SQLException in any part discards the partial sums, and the count comes back as 0.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.PendingSyncAction;
import ru.pelraro.mailbox.content.pushfilters.PushFilterActionEntity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "SelectChangedMailsCommand")
public class SelectOfflineChangesCount extends DatabaseCommand<BaseParams, MailMessage, Integer> {
    private static final Log log = Log.getLog(SelectOfflineChangesCount.class);

    public SelectOfflineChangesCount(Context context, BaseParams params) {
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
        // Picks the executor registered as DATABASE, the same choice SetMessagesFlagCommand makes.
        return commandExecutors.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) {
        try {
            // The account is the profile login taken from the mailbox context in the params.
            String account = getParams().getMailboxContext().getProfile().getLogin();
            int mailsCount = countChangedMessages(dao, account);
            int threadsCount = countMailThreadRepresentations(account);
            int filtersCount = countPushFilterActions();
            int syncCount = countPendingSyncActions(account);
            // Example: 3 changed messages, 2 changed threads, 1 filter action and 0 sync actions
            // give a total of 6.
            int total = mailsCount + threadsCount + filtersCount + syncCount;
            return new AsyncDbHandler.CommonResponse<>(total);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return new AsyncDbHandler.CommonResponse<>(0);
    }

    /**
     * ne("changes", 0) also counts negative values, whereas messages use gt(0). The IN subquery
     * limits rows to threads that belong to the account.
     */
    private int countMailThreadRepresentations(String account) throws SQLException {
        Dao<MailThreadRepresentation, String> dao = getDao(MailThreadRepresentation.class);
        QueryBuilder<MailThreadRepresentation, String> queryBuilder = dao.queryBuilder();
        queryBuilder
                .where()
                .ne("changes", 0)
                .and()
                .in("mail_thread", buildThreadIdQuery(account));
        return (int) queryBuilder.countOf();
    }

    private QueryBuilder<MailThread, String> buildThreadIdQuery(String account) throws SQLException {
        // A raw QueryBuilder that selects only the id column, because the IN subquery that uses it
        // must return a single column.
        QueryBuilder queryBuilder = getDao(MailThread.class).queryBuilder();
        queryBuilder
                .selectColumns("id")
                .where()
                .eq("account", account);
        return queryBuilder;
    }

    private int countChangedMessages(Dao<MailMessage, Integer> dao, String account) throws SQLException {
        int changedMails = 0;
        // setCountOf(true) makes the prepared statement a row count, which is the form dao.countOf
        // requires. It counts messages of the account whose changes value is greater than 0.
        PreparedQuery<MailMessage> preparedQuery = dao.queryBuilder()
                .setCountOf(true)
                .where()
                .gt("changes", 0)
                .and()
                .eq("account", account)
                .prepare();
        changedMails = (int) dao.countOf(preparedQuery);
        return changedMails;
    }

    private int countPushFilterActions() throws SQLException {
        // Counts every row in the table, with no account filter.
        Dao<PushFilterActionEntity, String> dao = getDao(PushFilterActionEntity.class);
        return (int) dao.countOf();
    }

    private int countPendingSyncActions(String account) throws SQLException {
        Dao<PendingSyncAction, String> dao = getDao(PendingSyncAction.class);
        QueryBuilder<PendingSyncAction, String> queryBuilder = dao.queryBuilder();
        // This table keys the account by its login column rather than by account.
        queryBuilder
                .where()
                .eq("login", account);
        return (int) queryBuilder.countOf();
    }


}
