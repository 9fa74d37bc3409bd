/*
 * Builds one delete over the message content table, scoped by account only when a login is given.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessageContent;

/**
 * Deletes the stored message contents of one account, or of all accounts when the login is null.
 */
public class ClearMailContentCmd extends DatabaseCommand<String, MailMessageContent, Integer> {

    public ClearMailContentCmd(Context context, String login) {
        super(context, MailMessageContent.class, login);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailMessageContent, Integer> request(Dao<MailMessageContent, Integer> dao) throws SQLException {
        DeleteBuilder<MailMessageContent, Integer> deleteBuilder = dao.deleteBuilder();
        // With a null login no where clause is set, so every content row of every account is
        // deleted; with login "a", only rows whose account column equals "a" are deleted.
        if (getParams() != null) {
            deleteBuilder.where().eq(MailMessageContent.COL_NAME_ACCOUNT, getParams());
        }
        return new AsyncDbHandler.CommonResponse<>(deleteBuilder.delete());
    }
}
