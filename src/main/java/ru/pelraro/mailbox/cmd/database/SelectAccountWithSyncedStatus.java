/*
 * Loads the profiles whose settings_synced flag equals the Boolean parameter and keeps only those
 * that support the notifications feature. It then passes the list to
 * MailboxProfile.filterUnauthorized before returning it.
 */
package ru.pelraro.mailbox.cmd.database;

import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class SelectAccountWithSyncedStatus extends DatabaseCommand<Boolean, MailboxProfile, String> {

    public SelectAccountWithSyncedStatus(Context context, @NonNull Boolean params) {
        super(context, MailboxProfile.class, params);
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) throws SQLException {

        List<MailboxProfile> accounts = dao.queryBuilder().where()
                .eq("settings_synced", getParams()).query();
        // The query result is copied into a LinkedList so both filters can remove entries from it.
        List<MailboxProfile> syncedAccounts = new LinkedList<>(accounts);
        removeUnsupportedAccounts(syncedAccounts);
        MailboxProfile.filterUnauthorized(getContext(), syncedAccounts);
        return new AsyncDbHandler.CommonResponse<>(syncedAccounts);
    }

    private void removeUnsupportedAccounts(List<MailboxProfile> profiles) {
        CommonDataManager dataManager = CommonDataManager.from(getContext());
        // Iterating a copy lets profiles be removed from the original list without breaking the
        // loop; a profile is dropped when the data manager reports notifications unsupported for
        // its login.
        List<MailboxProfile> profilesCopy = new ArrayList<>(profiles);
        for (MailboxProfile profile : profilesCopy) {
            if (!dataManager.isFeatureSupported(profile.getLogin(), MailFeature.NOTIFICATIONS)) {
                profiles.remove(profile);
            }
        }
    }
}
