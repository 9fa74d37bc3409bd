package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Runs the given command and then the sync command; the remaining commands are dropped
 * when the first command succeeds with a non-zero count.
*/
public class ConditionalClearCommand extends CommandRequestFactory {

	/**
	 * The group is built with SyncMailItemsCommand.class. The handling of that class happens in
	 * CommandRequestFactory.
	 */
	private Command<?, ?> clearCommand;

	public ConditionalClearCommand(Context context, MailboxContext mailboxContext, Command<?, ?> clearCommand,
                                   SyncMailItemsCommand<?, ?, ?> syncMailItems) {
		super(context, mailboxContext, SyncMailItemsCommand.class);
		this.clearCommand = clearCommand;
		addCommand(this.clearCommand);
		addCommand(syncMailItems);
	}

	@Override
	@CheckForNull
	@Nullable
	protected <V> V onExecuteCommand(Command<?, V> cmd, CommandExecutors pools) {
		V res = super.onExecuteCommand(cmd, pools);
		if (cmd == clearCommand) {
			if (res != null) {
				// This assumes the clear command returns an AsyncDbHandler.CommonResponse. Any
				// other non-null type would throw ClassCastException here.
				AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) res;
				if (!response.isFailed() && response.getCount() > 0) {
					// Removes the commands still queued, including the sync, once the clear has
					// removed at least one row.
					removeAllCommands();
				}
			}
		}
		return res;
	}
}
