/*
 * Looks up one send-queue row by primary key and returns it in the response, with a count of 1
 * when it is found and 0 when it is not.
 */
package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;

/**
 * Reads the send-queue row of one draft; the row (or null) is the response object.
 */
public class SelectSendMessagePersistParamsById extends DatabaseCommand<Long, SendMessagePersistParamsImpl, Long> {

    public SelectSendMessagePersistParamsById(Context context, long id) {
        super(context, SendMessagePersistParamsImpl.class, id);
    }

    @Override
    public AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, Long> request(Dao<SendMessagePersistParamsImpl, Long> dao)
            throws SQLException {
        SendMessagePersistParamsImpl params = dao.queryForId(getParams());
        // A missing id gives a null row and a count of 0, not an exception; the row fills two
        // argument slots and the rest are null.
        return new AsyncDbHandler.CommonResponse<>(null, params == null ? 0 : 1, params, params, null);
    }
}
