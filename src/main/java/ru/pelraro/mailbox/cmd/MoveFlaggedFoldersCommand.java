/*
 * Finds the folders of the profile's login that carry a move flag and queues one
 * MoveMessageToFolder per folder, each with the same moveFlag. A move's result replaces the group
 * result only while that result is null, NOT_EXECUTED, or OK with the new result not OK. So the
 * first failing move wins: moves ending OK, ERROR, OK leave ERROR.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.SelectFoldersWithMoveFlagCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;

public class MoveFlaggedFoldersCommand extends CommandRequestFactory {

	private static final Log log = Log.getLog(MoveFlaggedFoldersCommand.class);

	private final boolean moveFlag;
	private final Context context;
	private final MailboxContext mailboxContext;

	public MoveFlaggedFoldersCommand(Context context, MailboxContext mailboxContext, boolean moveFlag) {
		super(context, mailboxContext);
		this.context = context;
		this.mailboxContext = mailboxContext;
		this.moveFlag = moveFlag;
		addCommand(new SelectFoldersWithMoveFlagCommand(context, mailboxContext.getProfile().getLogin()));
		// Preset to OK so that finding no flagged folders, or moves that all succeed, leaves the
		// group reporting OK.
		setResult(new CommandStatus.OK<>());
	}

	@Nullable
	@Override
	protected <T> T onExecuteCommand(Command<?, T> cmd, CommandExecutors executors) {
		final T result = super.onExecuteCommand(cmd, executors);
		// statusOK is checked before the cast, and a null or empty folder list queues no moves.
		if (cmd instanceof SelectFoldersWithMoveFlagCommand && DatabaseCommand.statusOK(result)) {
			final List<MailBoxFolder> folders = ((AsyncDbHandler.CommonResponse<MailBoxFolder, Integer>) result).getList();
			log.d("Get folders with move flag, " + folders);
			if (folders != null && !folders.isEmpty()){
				for (MailBoxFolder folder : folders) {
					addCommand(new MoveMessageToFolder(context, mailboxContext, folder, moveFlag));
				}
			}
		} else if (cmd instanceof MoveMessageToFolder
				&& (getResult() == null
						|| getResult() instanceof CommandStatus.NOT_EXECUTED
						|| CommandStatusHelper.statusOK(getResult()) && !CommandStatusHelper.statusOK(result))){
			// keep the first failure of a move as the overall result
			setResult(result);
		}
		return result;
	}

}
