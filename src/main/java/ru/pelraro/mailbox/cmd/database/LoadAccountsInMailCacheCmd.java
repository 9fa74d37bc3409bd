/*
 * Reads every stored mailbox profile, sorted ascending by its order number.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Returns every account stored in the mail cache, in their order number.
 */
public class LoadAccountsInMailCacheCmd extends DatabaseCommand<Void, MailboxProfile, String> {

    public LoadAccountsInMailCacheCmd(Context context) {
        // The command takes no parameters, so null is passed.
        super(context, MailboxProfile.class, null);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        List<MailboxProfile> profiles = dao.queryBuilder()
                .orderBy(MailboxProfile.COL_NAME_ORDER_NUMBER, true)
                .query();
        // The count equals the list size; an empty table gives an empty list and 0.
        return new AsyncDbHandler.CommonResponse<>(profiles, profiles.size());
    }
}
