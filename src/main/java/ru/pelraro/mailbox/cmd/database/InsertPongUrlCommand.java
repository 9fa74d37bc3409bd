package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.PongUrl;

/**
 * Stores a pong URL to be polled later; the item is the stored row with its generated id.
 */
public class InsertPongUrlCommand extends DatabaseCommand<PongUrl, PongUrl, Integer> {

    public InsertPongUrlCommand(Context context, PongUrl pongUrl) {
        super(context, PongUrl.class, pongUrl);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PongUrl, Integer> request(Dao<PongUrl, Integer> dao) throws SQLException {
        int count = dao.create(getParams());
        return new AsyncDbHandler.CommonResponse<>(getParams(), count);
    }
}
