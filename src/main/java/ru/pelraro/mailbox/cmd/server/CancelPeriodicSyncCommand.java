/*
 * Passes the local pushes authority as the command's params. On the single executor named "IPC",
 * it walks every account of the app's type and removes each periodic sync registered for that
 * authority. The result is OK with the number of accounts visited, whether or not any had a sync,
 * so no accounts gives OK(0).
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.support.annotation.NonNull;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Stops the periodic local push check (the one SyncAccountCommand schedules) for every mail
 * account on the device; the result is the number of accounts.
 */
@LogConfig(logLevel = Level.D, logTag = "CancelPeriodicSyncCommand")
public class CancelPeriodicSyncCommand extends Command<String, CommandStatus<?>> {

    private static final Log LOG = Log.getLog(CancelPeriodicSyncCommand.class);

    static final String LOCAL_PUSHES_AUTHORITY = "com.my.mail.local_pushes";

    private final Context mContext;

    public CancelPeriodicSyncCommand(Context context) {
        super(LOCAL_PUSHES_AUTHORITY);
        // Only the application context is kept, not the one the caller passed.
        mContext = context.getApplicationContext();
    }

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        Account[] accounts = Authenticator.getAccountManagerWrapper(mContext).getAccountsByType(Authenticator.ACCOUNT_TYPE);
        for (Account account : accounts) {
            // Each periodic sync is removed with the extras it was added with.
            for (PeriodicSync sync : ContentResolver.getPeriodicSyncs(account, getParams())) {
                ContentResolver.removePeriodicSync(account, getParams(), sync.extras);
            }
            // Logged once per account, even when it had no periodic sync.
            LOG.d("Periodic " + getParams() + " sync cancelled");
        }
        // Counts the accounts found, not the syncs removed.
        return new CommandStatus.OK<>(accounts.length);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("IPC");
    }
}
