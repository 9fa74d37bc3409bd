/*
 * Loads the MailboxProfile whose _id equals the login passed as params and returns the first match
 * in a single-item response.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

public class SelectMailboxProfileCommand extends DatabaseCommand<String, MailboxProfile, String> {

    public SelectMailboxProfileCommand(Context context, String  profileLogin) {
        super(context, MailboxProfile.class, profileLogin);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        QueryBuilder<MailboxProfile, String> queryBuilder = dao.queryBuilder();
        Where<MailboxProfile, String> where = queryBuilder.where();
        where.eq("_id", getParams());
        MailboxProfile profile = queryBuilder.queryForFirst();
        // The count is 1 even when no profile matched and the item is null, unlike
        // SelectMetaThreadCommand, which reports 0 in that case.
        return new AsyncDbHandler.CommonResponse<>(profile, 1);
    }
}
