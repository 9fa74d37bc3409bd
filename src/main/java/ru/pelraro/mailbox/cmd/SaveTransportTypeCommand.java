/*
 * Saves a profile's transport type, by its name(), as account user data under the key
 * transport_type, running on the IPC executor.
 */
package ru.pelraro.mailbox.cmd;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;

class SaveTransportTypeCommand extends Command<MailboxProfile, NoOpCommand> {
	private final Context context;

	@Override
	protected Object onExecute(CommandExecutors executors) {
		return saveTransportType(executors);
	}

	public SaveTransportTypeCommand(Context context, MailboxProfile params) {
		super(params);
		this.context = context;
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
		return executors.getSingleCommandExecutor("IPC");
	}

	protected NoOpCommand saveTransportType(CommandExecutors executors) {
		// The Account is rebuilt from the login and the same fixed account type string that
		// ClearCredentialsCommand uses.
		Authenticator.getAccountManagerWrapper(context)
				.setUserData(new Account(getParams().getLogin(), "com.my.mail"), "transport_type",
				getParams().getTransportType().name());

		return new NoOpCommand();
	}
}
