/*
 * Stores the meta threads flag of one login in the default shared preferences and reports whether
 * the stored value changed. The key comes from the login, so each account keeps its own value. The
 * command runs on the executor that the executors return for the "IPC" key.
 */
package ru.pelraro.mailbox.cmd.metathreads;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * Writes an account's meta threads option, as the server has it, into the local settings. The
 * result is OK with true when the stored value changed.
 */
public class SyncLocalMetaThreadOptionCommand extends Command<SyncLocalMetaThreadOptionCommand.Params, CommandStatus<?>> {

    private final Context mContext;

    public SyncLocalMetaThreadOptionCommand(Context context, Params params) {
        super(params);
        mContext = context.getApplicationContext();
    }

    @Override
    protected CommandStatus<?> onExecute(CommandExecutors executors) {
        // One preference key per login, so several accounts do not overwrite each other.
        String key = ThreadPreferenceActivity.getMetaThreadsPreferenceKey(getParams().getLogin());
        android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The value counts as changed when the key is absent or holds the other value; an absent
        // key and a new value of false give true.
        boolean changed = !prefs.contains(key) || prefs.getBoolean(key, false) != getParams().isEnabled();
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putBoolean(key, getParams().isEnabled()).apply();
        return new CommandStatus.OK<>(changed);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("IPC");
    }

    public static class Params {

        private final String mLogin;
        private final boolean mEnabled;

        public Params(String login, boolean enabled) {
            mLogin = login;
            mEnabled = enabled;
        }

        public String getLogin() {
            return mLogin;
        }

        public boolean isEnabled() {
            return mEnabled;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Params that = (Params) o;
            // Two params are equal when both the login, which may be null, and the flag match.
            return mEnabled == that.mEnabled && (mLogin == null ? that.mLogin == null : mLogin.equals(that.mLogin));
        }

        @Override
        public int hashCode() {
            return 31 * (mLogin == null ? 0 : mLogin.hashCode()) + (mEnabled ? 1 : 0);
        }
    }
}
