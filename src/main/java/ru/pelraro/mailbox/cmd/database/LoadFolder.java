/*
 * Fetches one folder by its server id and account, for the generic single-entity loader.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.content.MailBoxFolder;

/**
 * Loads the stored folder with the given server id of the account.
 */
public class LoadFolder extends LoadEntity<Long, MailBoxFolder> {

    public LoadFolder(Context context, CommandParams<Long> params) {
        super(context, MailBoxFolder.class, params);
    }

    @Override
    protected MailBoxFolder loadEntity(Dao<MailBoxFolder, Integer> dao) throws SQLException {
        // Both the id and the account must match. When no row does, queryForFirst yields null, and
        // LoadEntity turns that into a failed, not-found response.
        return dao.queryBuilder().where()
                .eq(MailBoxFolder.COL_NAME_ID, getParams().getParams())
                .and().eq(MailBoxFolder.COL_NAME_ACCOUNT, getParams().getAccount())
                .queryForFirst();
    }
}
