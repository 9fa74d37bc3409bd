/*
 * Takes the stored pong URL with the fewest retries out of the table: it is read, deleted and
 * returned, or null is returned when the table is empty.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.PongUrl;

public class PollPongUrlCommand extends DatabaseCommand<Void, PongUrl, Integer> {

    public PollPongUrlCommand(Context context) {
        super(context, PongUrl.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<PongUrl, Integer> request(Dao<PongUrl, Integer> dao) throws SQLException {
        PongUrl firstUrl = dao.queryBuilder()
                .orderBy("retries", true)
                .queryForFirst();
        // The row is deleted before it is returned, so a later poll does not hand it out again.
        if (firstUrl != null) {
            dao.delete(firstUrl);
        }
        return new AsyncDbHandler.CommonResponse<>(firstUrl);
    }
}
