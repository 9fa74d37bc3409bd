/*
 * Sends the locally changed flag and read/unread marks of mail threads to the server, then clears
 * those marks in the database. When the inherited select of locally changed threads succeeds, its
 * threads go to processChanges as an array. createCommand turns such an array into one
 * MarkThreadCommand whose params hold every thread. After a MarkThreadCommand ends without a final
 * failure, a database command clears marks for exactly the ids and thread ids it sent.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.ClearThreadsMarksDbCmd;
import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.MarkThreadCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

public class MarkThreadsSyncCommand extends ThreadChangesCommand{

	@Override
	protected Command createCommand(Object[] params) {
		// The cast needs the runtime array to be a MailThreadRepresentation[]; a plain Object[]
		// holding threads would throw ClassCastException.
		return buildMarkCommand((MailThreadRepresentation[])params);
	}

	public MarkThreadsSyncCommand(Context context, MailboxContext mailboxContext) {
		// The mask starts at 0 and sets only the flag and read bits. The same mask, read back
		// through getChangesBitmask, limits which marks are cleared after sending.
		super(context, mailboxContext, new ChangesBitmask.Builder(0).setFlagUnflagChanged(true)
                .setReadUnreadChanged(true).build());
	}

	@Override
	@Nullable
	protected Object onExecuteCommand(Command command, CommandExecutors executors) {
		Object result = super.onExecuteCommand(command, executors);
		if (command instanceof SelectLocalChangedThreadsDbCmd){
			AsyncDbHandler.CommonResponse<MailThreadRepresentation, String> response = (AsyncDbHandler.CommonResponse<MailThreadRepresentation, String>) result;
			if (response != null && !response.isFailed() && response.getList() != null){
				List<MailThreadRepresentation> changedThreads = response.getList();
				processChanges(changedThreads.toArray(new MailThreadRepresentation[changedThreads.size()]));
			}
		} else if (command instanceof MarkThreadCommand){
			MarkThreadCommand cmd = (MarkThreadCommand) command;
			// local marks are cleared unless the server request failed for good, on the threads whose
			// marks are still the ones sent
			if (!SyncMailItemsCommand.isFinalFailure(cmd)){
				MarkThreadCommand.Params sent = cmd.getParams();
				ClearThreadsMarksDbCmd.ClearMarksParams params = new ClearThreadsMarksDbCmd.ClearMarksParams(
                        sent.getIds(), getChangesBitmask(), sent.getThreadIds());
				addCommand(new ClearThreadsMarksDbCmd(getAppContext(), params));
			}
		}
		return result;
	}
	
	protected MarkThreadCommand buildMarkCommand(MailThreadRepresentation... threads){
		MarkThreadCommand.Params.Builder builder = new MarkThreadCommand.Params.Builder();
		for (MailThreadRepresentation thread : threads){
			builder.add(thread);
		}
		// With no threads the loop adds nothing and the command is built from empty params.
		return new MarkThreadCommand(getAppContext(), builder.build(getMailboxContext()));
	}
}
