/*
 * Holds each account's helper states in memory, keyed by login and then by helper index, and after
 * every save writes a snapshot of all accounts to the "helpers" folder in the app's files
 * directory through a command run by the arbiter. One instance serves the application; map reads
 * and writes are synchronized on it, while the disk write runs outside the lock. updateHelper also
 * saves the threads preference and waits for it.
 */
package ru.pelraro.helpers;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.SaveThreadSettingsCommand;
import ru.pelraro.mailbox.cmd.UpdateHelpersOnDiskCommand;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Keeps the helpers of each account and writes them to the helpers directory through the arbiter
 * after each change.
 */
public class HelperManager implements HelpersRepository {

    /**
     * Shared instance; replaced by from() when asked with a different application context.
     */
    private static HelperManager sInstance;

    private final Context mContext;
    private final Map<String, SparseArray<HelperState>> mHelpers = new HashMap<>();

    HelperManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /** The application's helper manager (a new application, as a test's, gets its own). */
    public static synchronized HelperManager from(Context context) {
        // Compares application contexts by identity, so any context of the same application
        // returns the same manager.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new HelperManager(context);
        }
        return sInstance;
    }

    @Nullable
    public synchronized HelperState getHelper(MailboxContext mailboxContext, int index) {
        // Null when the account has no helpers yet or none at that index.
        SparseArray<HelperState> helpers = mHelpers.get(getLogin(mailboxContext));
        return helpers == null ? null : helpers.get(index);
    }

    public void saveHelper(MailboxContext mailboxContext, ThreadHelperSettings settings) {
        putHelper(mailboxContext, settings);
        sync(mailboxContext);
    }

    public void updateHelper(MailboxContext mailboxContext, ThreadHelperSettings settings, @Nullable ThreadsOption option) {
        saveHelper(mailboxContext, settings);
        // Blocks on the command's result until the preference is saved; an interruption restores
        // the thread's interrupt flag and returns, and a failed command is rethrown unchecked.
        try {
            // The account's threads preference follows the helper before the caller's merge reads it.
            new SaveThreadSettingsCommand(mContext, new SaveThreadSettingsCommand.SaveThreadSettingsParams(mailboxContext, settings.isEnabled()))
                    .execute(ArbiterProvider.getArbiter(mContext)).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void sync(MailboxContext mailboxContext) {
        // The snapshot covers every account held, whatever account is passed in.
        Map<String, SparseArray<HelperState>> copy;
        synchronized (this) {
            copy = new HashMap<>();
            // Each account's array is cloned under the lock, so later puts do not change the
            // arrays the command is writing.
            for (Map.Entry<String, SparseArray<HelperState>> entry : mHelpers.entrySet()) {
                copy.put(entry.getKey(), entry.getValue().clone());
            }
        }
        new UpdateHelpersOnDiskCommand(copy, getHelpersDir().getAbsolutePath())
                .execute(ArbiterProvider.getArbiter(mContext));
    }

    private synchronized void putHelper(MailboxContext mailboxContext, HelperState state) {
        String login = getLogin(mailboxContext);
        SparseArray<HelperState> helpers = mHelpers.get(login);
        if (helpers == null) {
            helpers = new SparseArray<>();
            mHelpers.put(login, helpers);
        }
        // A helper with the same index replaces the stored one.
        helpers.put(state.getIndex(), state);
    }

    private File getHelpersDir() {
        return new File(mContext.getFilesDir(), "helpers");
    }

    private static String getLogin(MailboxContext mailboxContext) {
        return mailboxContext.getProfile().getLogin();
    }
}
