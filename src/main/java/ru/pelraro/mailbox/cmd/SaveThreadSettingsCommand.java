/*
 * Stores the thread setting flag for one mailbox profile as a boolean in the default shared
 * preferences, running on the FILE_IO executor. The key comes from ThreadPreferenceActivity for
 * the profile in the params, so each profile keeps its own value. The command's result is a fresh
 * NoOpCommand.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ThreadsSettingsSaveLocalCommand", logLevel = Level.D)
public class SaveThreadSettingsCommand extends Command<SaveThreadSettingsCommand.SaveThreadSettingsParams,NoOpCommand> {

	private static final transient Log log = Log.getLog(SaveThreadSettingsCommand.class);

	private final Context context;

	@Override
	protected Object onExecute(CommandExecutors executors) {
		return saveThreadPreference(executors);
	}

	public SaveThreadSettingsCommand(Context context, SaveThreadSettingsParams params) {
		super(params);
		log.d("init");
		this.context = context;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
		return executors.getSingleCommandExecutor("FILE_IO");
	}

	protected NoOpCommand saveThreadPreference(CommandExecutors executors) {
		String threadPreferenceValueKey = ThreadPreferenceActivity.getThreadPreferenceKey(getParams().mailboxContext.getProfile());
		log.d("threadPreferenceValueKey, =" + threadPreferenceValueKey);
		log.d("set thread enabled to , =" + getParams().enabled);
		// apply() updates the in-memory preferences at once and writes to disk asynchronously, so
		// the value may not be on disk when the command returns.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean
				(threadPreferenceValueKey, getParams().enabled).apply();
		return new NoOpCommand();
	}

	public static class SaveThreadSettingsParams {

		private final MailboxContext mailboxContext;
		private final boolean enabled;

		public SaveThreadSettingsParams(MailboxContext mailboxContext, boolean enabled) {
			this.mailboxContext = mailboxContext;
			this.enabled = enabled;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) {
				return true;
			}
			// Comparing getClass() means an instance of a subclass is never equal to a
			// SaveThreadSettingsParams.
			if (o == null || getClass() != o.getClass()) {
				return false;
			}

			SaveThreadSettingsParams that = (SaveThreadSettingsParams) o;

			if (enabled != that.enabled) {
				return false;
			}
			// Two params with null mailbox contexts are equal when their enabled flags match.
			return !(mailboxContext != null ? !mailboxContext.equals(that.mailboxContext)
					: that.mailboxContext != null);

		}

		@Override
		public int hashCode() {
			// Null-safe to match equals. A null context hashes as 0, and the flag then adds 1 or 0
			// after multiplying by 31.
			int result = mailboxContext != null ? mailboxContext.hashCode() : 0;
			result = 31 * result + (enabled ? 1 : 0);
			return result;
		}
	}

}
