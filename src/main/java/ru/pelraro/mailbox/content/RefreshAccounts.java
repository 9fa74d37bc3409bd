/*
 * Database command, run on the executor registered as "DATABASE", that reconciles mailbox profiles
 * between the ORMLite table and the Android account manager. request first refreshes every stored
 * profile from the table. Next it inserts or refreshes each profile passed in. Last, it adds a
 * "com.my.mail" account for each stored profile without one and records whether all of those
 * additions succeeded. Each SQLException is printed and its step skipped, so later steps still
 * run. The response always carries 0, and the outcome is read through
 * getAllAccountsInAccountManager.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.support.annotation.NonNull;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.mailapp.AccountDataWriter;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "RefreshAccounts")
public class RefreshAccounts extends DatabaseCommand<Collection<MailboxProfile>, MailboxProfile, String> implements CommonDataManager.DataManagerInitializationCommand {

    private static final Log LOG = Log.getLog(RefreshAccounts.class);

    /**
     * Stays true until request runs, and becomes false if adding any missing account fails.
     */
    private boolean mAllAccountsInAccountManager = true;

    public RefreshAccounts(Context context, Collection<MailboxProfile> mailboxProfiles) {
        super(context, MailboxProfile.class, mailboxProfiles);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors codeExecutors) {
        return codeExecutors.getSingleCommandExecutor("DATABASE");
    }

    @Override
    public AsyncDbHandler.CommonResponse<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) {
        LOG.d("Profiles refresh started");
        try {
            // If the query fails, the refresh of stored profiles is skipped but the passed-in
            // profiles are still processed.
            refreshProfiles(dao, dao.queryForAll());
        } catch (SQLException e) {
            e.printStackTrace();
        }
        refreshOrInsertProfile(dao);
        mAllAccountsInAccountManager = checkAllAccountsInAccountManager(dao);
        // The response value is the same whatever happened above.
        return new AsyncDbHandler.CommonResponse<>(0);
    }

    private void refreshOrInsertProfile(Dao<MailboxProfile, String> dao) {
        LOG.d("Refreshing accounts passed as parameters: " + getParams());
        for (MailboxProfile mailboxProfile : getParams()) {
            try {
                // Profiles are matched by login against column _id; no match means a new row is
                // created, otherwise the object is refreshed from its row.
                if (dao.queryForEq("_id", mailboxProfile.getLogin()).size() == 0) {
                    LOG.d("Adding profile " + mailboxProfile + " to DB");
                    dao.create(mailboxProfile);
                } else {
                    refreshProfile(dao, mailboxProfile);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshProfiles(Dao<MailboxProfile, String> dao, Collection<MailboxProfile> profilesInDatabase) {
        LOG.d("Refreshing accounts from DB...");
        for (MailboxProfile mailboxProfile : profilesInDatabase) {
            refreshProfile(dao, mailboxProfile);
        }
    }

    private void refreshProfile(Dao<MailboxProfile, String> dao, MailboxProfile mailboxProfile) {
        try {
            LOG.d("Refreshing profile " + mailboxProfile + " from DB");
            dao.refresh(mailboxProfile);
            LOG.d(mailboxProfile + " refreshed from DB");
            // Marked only after a successful refresh; on an exception the profile stays unmarked.
            mailboxProfile.setRefreshed();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private boolean checkAllAccountsInAccountManager(Dao<MailboxProfile, String> dao) {
        List<MailboxProfile> notInAccountManagerAccounts = new ArrayList<>();
        // Reading the logins also repairs accounts lacking "type" user data, before the comparison
        // below.
        List<String> accountNamesFromAccountManager = getLoginsFromAccountManager();

        try {
            for (MailboxProfile dbProfile : dao.queryForAll()) {
                if (!accountNamesFromAccountManager.contains(dbProfile.getLogin())) {
                    notInAccountManagerAccounts.add(dbProfile);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // With no missing accounts the loop below does not run and the result is true.
        return addAccountsToAccountManager(notInAccountManagerAccounts);
    }

    private boolean addAccountsToAccountManager(List<MailboxProfile> notInAccountManagerAccounts) {
        // The loop continues after a failure so every missing account is attempted.
        boolean result = true;
        for (MailboxProfile profile : notInAccountManagerAccounts) {
            if (!addAccountToAccountManager(profile)) {
                result = false;
            }
        }
        return result;
    }

    private List<String> getLoginsFromAccountManager() {
        List<String> login = new ArrayList<>();
        AccountManagerWrapper accountManagerWrapper = getAccountManager();
        accountManagerWrapper.initialize();
        for (Account account : accountManagerWrapper.getAccountsByType("com.my.mail")) {
            login.add(account.name);
            if (!isValidAccount(account)) {
                updateAccountInAccountManager(account);
            }
        }
        return login;
    }

    private boolean addAccountToAccountManager(MailboxProfile profile) {
        LOG.d(profile + " was not found in account manager and will be added explicitly");
        AccountManagerWrapper accountManagerWrapper = getAccountManager();
        Account account = new Account(profile.getLogin(), "com.my.mail");
        // When the commit fails, the profile's password is cleared and sync is not enabled for
        // that account.
        AccountDataWriter writer = new AccountDataWriter(accountManagerWrapper, account, profile.getPassword());
        writer
                .putValue("order_number", String.valueOf(profile.getOrderNumber()))
                .putValue("type", profile.getType().toString())
                .putValue("transport_type", profile.getTransportType().toString());
        if (!writer.commit()) {
            profile.clearPassword();
            return false;
        }
        // Both the contacts and content authorities are made syncable and set to sync
        // automatically, only after a successful commit.
        ContentResolver.setIsSyncable(account, "com.my.mailbox.contacts", 1);
        ContentResolver.setSyncAutomatically(account, "com.my.mailbox.contacts", true);
        ContentResolver.setIsSyncable(account, "com.my.mailbox.content", 1);
        ContentResolver.setSyncAutomatically(account, "com.my.mailbox.content", true);
        return true;
    }

    @Override
    public boolean getAllAccountsInAccountManager() {
        return mAllAccountsInAccountManager;
    }

    private boolean isValidAccount(Account account) {
        // An account counts as valid when it has "type" user data.
        return getAccountManager().getUserData(account, "type") != null;
    }

    private void updateAccountInAccountManager(Account account) {
        AccountManagerWrapper accountManagerWrapper = getAccountManager();
        // Gives the account the default type name and a marker under "key_unauthorized".
        accountManagerWrapper.setUserData(account, "type", Authenticator.Type.getDefaultType().name());
        accountManagerWrapper.setUserData(account, "key_unauthorized", "value_unauthorized");
    }

    private AccountManagerWrapper getAccountManager() {
        return Authenticator.getAccountManagerWrapper(getContext().getApplicationContext());
    }
}
