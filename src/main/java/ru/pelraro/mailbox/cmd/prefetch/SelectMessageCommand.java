package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;

/**
 * Reads one message of an account from the database by its id; the response holds the message
 * and a count of 1, or no item and a count of 0 when there is none.
 */
public class SelectMessageCommand extends DatabaseCommand<CommandParams<String>, MailMessage, Integer> {

    public SelectMessageCommand(Context context, CommandParams<String> params) {
        super(context, MailMessage.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessage, Integer> request(Dao<MailMessage, Integer> dao) throws SQLException {
        MailMessage message = dao.queryBuilder().where()
                .eq(MailMessage.COL_NAME_ID, getParams().getParams()).and()
                .eq(MailMessage.COL_NAME_ACCOUNT, getParams().getAccount())
                .queryForFirst();
        return new AsyncDbHandler.CommonResponse<>(message, message == null ? 0 : 1);
    }
}
