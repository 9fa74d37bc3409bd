/*
 * Command group that switches a profile's transport in three queued steps: clearing push folder
 * filter info, switching in the database, then saving the transport type. If the database switch
 * is cancelled, returns null or reports failure, all queued commands are removed and the group
 * ends with ERROR. Finishing the save step sets OK.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.CleanPushFolderFiltersInfo;
import ru.pelraro.mailbox.cmd.database.SwitchTransportDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxProfile;

public class TransportSwitchCommandGroup extends CommandGroup {

	public TransportSwitchCommandGroup(Context context, MailboxProfile profile) {
		addCommand(new CleanPushFolderFiltersInfo(context, profile.getLogin()));
		addCommand(new SwitchTransportDbCmd(context, profile));
		addCommand(new SaveTransportTypeCommand(context, profile));
	}

	@Nullable
	@Override
	protected <T> T onExecuteCommand(Command<?, T> cmd, CommandExecutors executors) {
		T result = super.onExecuteCommand(cmd, executors);
		// The checks short-circuit, so isFailed is read only on a non-null result from a run that
		// was not cancelled.
		if (cmd instanceof SwitchTransportDbCmd && (cmd.isCancelled() || result == null || ((AsyncDbHandler.CommonResponse) result).isFailed())) {
			removeAllCommands();
			setResult(new CommandStatus.ERROR<>());
		}
		if (cmd instanceof SaveTransportTypeCommand) {
			// OK is set whenever the save step has run, whatever its own result.
			setResult(new CommandStatus.OK<>());
		}
		return result;
	}
}
