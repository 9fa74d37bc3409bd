/*
 * Database command that deletes every send-queue row whose account column equals the login given
 * at construction; the response carries the number of rows deleted.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Removes every send-queue row of one account.
 */
public class DeleteAllSendMessageParamsCmdByLogin extends DatabaseCommand<String, SendMessagePersistParamsImpl, Long> {

    public DeleteAllSendMessageParamsCmdByLogin(Context context, String login) {
        super(context, SendMessagePersistParamsImpl.class, login);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao)
            throws SQLException {
        DeleteBuilder<SendMessagePersistParamsImpl, Long> builder = dao.deleteBuilder();
        // getParams is that login; a login with no rows deletes nothing, and the response count is
        // 0.
        builder.where().eq(SendMessagePersistParamsImpl.COL_NAME_ACCOUNT, getParams());
        return new AsyncDbHandler.CommonResponse<>(builder.delete());
    }
}
