package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Removes the send-queue row of one message by its id.
 */
public class DeleteSendMessageParamsCmd extends DatabaseCommand<Long, SendMessagePersistParamsImpl, Long> {

    public DeleteSendMessageParamsCmd(Context context, long messageId) {
        super(context, SendMessagePersistParamsImpl.class, messageId);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao)
            throws SQLException {
        DeleteBuilder<SendMessagePersistParamsImpl, Long> builder = dao.deleteBuilder();
        builder.where().eq("id", getParams());
        return new AsyncDbHandler.CommonResponse<>(builder.delete());
    }
}
