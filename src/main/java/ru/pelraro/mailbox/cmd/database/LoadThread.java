/*
 * Fetches one stored mail thread by its string server id and account, for the single-entity
 * loader.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.MailThread;

/**
 * Loads the stored thread with the given server id of the account.
 */
public class LoadThread extends LoadEntity<String, MailThread> {

    public LoadThread(Context context, CommandParams<String> params) {
        super(context, MailThread.class, params);
    }

    @Override
    protected MailThread loadEntity(Dao<MailThread, Integer> dao) throws SQLException {
        // Both the id and the account must match. When none does, queryForFirst returns null, and
        // LoadEntity reports that as not found.
        return dao.queryBuilder().where()
                .eq(MailThread.COL_NAME_ID, getParams().getParams())
                .and().eq(MailThread.COL_NAME_ACCOUNT, getParams().getAccount())
                .queryForFirst();
    }
}
