package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.BaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Returns the messages of the current account that carry local changes not yet sent.
 */
public class SelectChangedMessagesCommand extends DatabaseCommand<BaseParams, MailMessage, Integer> {

    public SelectChangedMessagesCommand(Context context, BaseParams params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        // Same rule as SelectOfflineChangesCount: a message counts as changed when changes > 0.
        List<MailMessage> messages = dao.queryBuilder().where()
                .gt(MailMessage.COL_NAME_CHANGES, 0)
                .and().eq(MailMessage.COL_NAME_ACCOUNT, getParams().getMailboxContext().getProfile().getLogin())
                .query();
        // The shared object cache hands back the objects it holds; rows changed by update
        // statements since are read again into them.
        for (MailMessage item : messages) {
            dao.refresh(item);
        }
        return new AsyncDbHandler.CommonResponse<>(messages, messages.size());
    }
}
