/*
 * Writes one synced flag into the settings-synced column of every MailboxProfile row whose login
 * is in the list, using a single UPDATE, and reports how many rows changed. Params converts any
 * collection to strings when it is built.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

/**
 * Stores whether the push settings of the given accounts are synced with the server.
 */
public class UpdateAccountSyncStatus extends DatabaseCommand<UpdateAccountSyncStatus.Params, MailboxProfile, String> {

    public UpdateAccountSyncStatus(Context context, Params params) {
        super(context, MailboxProfile.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {
        // An empty login list returns a count of 0 without touching the database, so no IN clause
        // over zero values is built.
        if (getParams().getLogins().isEmpty()) {
            return new AsyncDbHandler.CommonResponse<>(0);
        }
        UpdateBuilder<MailboxProfile, String> update = dao.updateBuilder();
        update.updateColumnValue(MailboxProfile.COL_NAME_SETTINGS_SYNCED, getParams().isSynced());
        update.where().in(MailboxProfile.COL_NAME_LOGIN, getParams().getLogins());
        // update() returns the number of rows the database changed, which is fewer than the logins
        // when some logins have no stored row.
        return new AsyncDbHandler.CommonResponse<>(update.update());
    }

    public static class Params {
        private final Collection<String> mLogins;
        private final boolean mSynced;

        /**
         * Each element becomes its String.valueOf form, so the number 42 becomes "42" and a null
         * element becomes "null". A null collection gives an empty list, which request treats as
         * nothing to do.
         */
        public Params(Collection<?> logins, boolean synced) {
            mLogins = new ArrayList<>();
            if (logins != null) {
                for (Object login : logins) {
                    mLogins.add(String.valueOf(login));
                }
            }
            mSynced = synced;
        }

        public Collection<String> getLogins() {
            return mLogins;
        }

        public boolean isSynced() {
            return mSynced;
        }
    }
}
