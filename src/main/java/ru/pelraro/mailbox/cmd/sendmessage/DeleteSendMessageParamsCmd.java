package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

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
        // By id, so the row leaves the DAO's object cache too: a later look-up by id (a retry, an
        // edit) does not find a letter already sent.
        return new AsyncDbHandler.CommonResponse<>(dao.deleteById(getParams()));
    }
}
