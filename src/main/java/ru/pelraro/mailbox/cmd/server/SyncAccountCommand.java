/*
 * Resolves the target accounts: the given one, or every account of the authenticator's type. For
 * each account it either turns on automatic sync and registers a periodic sync, or requests one
 * sync with the extras. The result is OK with the number of accounts handled. Only the application
 * context is kept, so the command does not hold on to the caller's context.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the system sync manager for a sync of an authority: once now, or every given number of
 * seconds. Without an account it asks for every mail account on the device.
 */
@LogConfig(logLevel = Level.D, logTag = "SyncAccountCommand")
public class SyncAccountCommand extends Command<SyncAccountCommand.PeriodicSyncParams, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(SyncAccountCommand.class);

    private final Context mContext;

    public SyncAccountCommand(Context context, PeriodicSyncParams params) {
        super(params);
        // getApplicationContext gives the process-wide context, not the activity or service that
        // created the command.
        mContext = context.getApplicationContext();
    }

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        PeriodicSyncParams params = getParams();
        // A non-null account limits the work to that account. Null asks the account manager for
        // every account of the type. An empty array makes the loop do nothing, and the result is
        // OK(0).
        Account[] accounts = params.getAccount() != null ? new Account[]{params.getAccount()}
                : Authenticator.getAccountManagerWrapper(mContext).getAccountsByType(Authenticator.ACCOUNT_TYPE);
        for (Account account : accounts) {
            if (params.isPeriodic()) {
                LOG.d("Periodic sync of " + params.getAuthority() + " every " + params.getPeriodSeconds() + " s");
                // Periodic syncs honour the account's automatic-sync switch, so the switch is
                // turned on before the periodic sync is registered.
                ContentResolver.setSyncAutomatically(account, params.getAuthority(), true);
                // Registering again with the same account, authority and extras updates the period
                // of the existing periodic sync instead of adding a second one.
                ContentResolver.addPeriodicSync(account, params.getAuthority(), params.getExtras(), params.getPeriodSeconds());
            } else {
                LOG.d("Sync of " + params.getAuthority() + " requested");
                // A one-time request, passed the same extras a periodic sync would get.
                ContentResolver.requestSync(account, params.getAuthority(), params.getExtras());
            }
        }
        // The count is the number of accounts asked for, not the number of syncs that ran.
        return new CommandStatus.OK<>(accounts.length);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("IPC");
    }

    /**
     * What to sync: the account (null for all mail accounts), the authority, the extras passed to
     * the sync adapter and, for a periodic sync, its period.
     */
    public static class PeriodicSyncParams {

        private final Account mAccount;
        private final String mAuthority;
        private final Bundle mExtras;
        private final long mPeriodSeconds;
        private final boolean mPeriodic;

        /**
         * Makes a one-time sync: period 0 and periodic false.
         */
        public PeriodicSyncParams(@Nullable Account account, String authority, Bundle extras) {
            this(account, authority, extras, 0, false);
        }

        /**
         * The period is in seconds and is read only when periodic is true, when it goes straight
         * to addPeriodicSync.
         */
        public PeriodicSyncParams(@Nullable Account account, String authority, Bundle extras, long periodSeconds, boolean periodic) {
            mAccount = account;
            mAuthority = authority;
            mExtras = extras;
            mPeriodSeconds = periodSeconds;
            mPeriodic = periodic;
        }

        @Nullable
        public Account getAccount() {
            return mAccount;
        }

        public String getAuthority() {
            return mAuthority;
        }

        public Bundle getExtras() {
            return mExtras;
        }

        public long getPeriodSeconds() {
            return mPeriodSeconds;
        }

        public boolean isPeriodic() {
            return mPeriodic;
        }
    }
}
