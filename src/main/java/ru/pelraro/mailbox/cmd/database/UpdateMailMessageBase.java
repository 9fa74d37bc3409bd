/*
 * Base for commands that rewrite MailMessage rows and then bring threads and folder counters into
 * line. A subclass's buildResult changes the rows and returns per-thread, per-folder deltas.
 * request passes those deltas and the profile login to the thread-counter, thread and
 * folder-counter updates, then wraps the deltas and undo info in a CommonResponse. An SQLException
 * at any step is printed and returned inside the response rather than thrown.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CounterChanges;
import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

public abstract class UpdateMailMessageBase<P extends BaseParams> extends BaseThreadsAndMailsDbCmd<P, MailMessage, Integer> {

    protected UpdateMailMessageBase(Context context, P params) {
        super(context, MailMessage.class, params);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
        return commandExecutors.getSingleCommandExecutor("DATABASE");
    }

    /**
     * Must do the row writes and return the deltas that the counter updates in request consume.
     */
    protected abstract CounterChanges buildResult(Dao<MailMessage, Integer> myMailDao) throws SQLException;

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> daoMailMessage) {
        try {
            CounterChanges counterChanges = buildResult(daoMailMessage);
            String login = getParams().getMailboxContext().getProfile().getLogin();
            updateThreadCounters(counterChanges, login);
            updateThreads(login);
            updateFolderCounters(counterChanges, login);
            return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(counterChanges, getUndoInfo());
        } catch (SQLException e) {
            e.printStackTrace();
            return new AsyncDbHandler.CommonResponse<MailMessage, Integer>(e);
        }
    }
}
