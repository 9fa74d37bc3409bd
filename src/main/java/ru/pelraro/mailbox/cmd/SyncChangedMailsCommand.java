/*
 * Sends locally selected message and thread changes to the server and then updates their change
 * masks, as a chain of commands. The constructor queues a select of changed messages.
 * onExecuteCommand matches each finished child and queues the next step: move the selected
 * messages, update their message mask after a successful move, select changed threads, remove
 * those threads, and update their thread mask after a successful removal. Once execution
 * completes, the group's result is set to OK.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.UpdateMessagesMaskCommand;
import ru.pelraro.mailbox.cmd.database.UpdateThreadsMaskCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MoveMessage;
import ru.pelraro.mailbox.cmd.server.RemoveThreadCommand;
import ru.pelraro.mailbox.cmd.server.ThreadPostBaseParams;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.utils.CollectionHelpers;

public class SyncChangedMailsCommand extends CommandRequestFactory {

	public SyncChangedMailsCommand(Context context, MailboxContext mailboxContext) {
		super(context, mailboxContext);
		SelectChangedMailsCommand.Params params = new SelectChangedMailsCommand.Params(getMailboxContext(), 3);
		addCommand(new SelectChangedMailsCommand(getContext(), params));
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
		R response = super.onExecuteCommand(command, executors);
		// A null or cancelled select result ends this branch, so no move is queued.
		if (command instanceof SelectChangedMailsCommand && response != null && !command.isCancelled()) {
			moveToTrash(((AsyncDbHandler.CommonResponse<MailMessage, Integer>) response));
		} else if (command instanceof MoveMessage && response instanceof CommandStatus.OK) {
			updateMessagesMask(((MoveMessage) command));
		} else if (command instanceof UpdateMessagesMaskCommand) {
			selectChangedThreads();
		} else if (command instanceof SelectLocalChangedThreadsDbCmd && response != null && !command.isCancelled()) {
			postThreadParams(((AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer>) response));
        } else if (command instanceof RemoveThreadCommand && response instanceof CommandStatus.OK) {
            updateThreadsMask(((RemoveThreadCommand) command));
        }
		return response;
	}

	private void moveToTrash(AsyncDbHandler.CommonResponse<MailMessage, Integer> response) {
		SelectChangedMailsCommand.Result result = (SelectChangedMailsCommand.Result) response.getObj();
		// Nothing is moved when no changed messages were selected.
		if (result != null && !result.getMessages().isEmpty()) {
			// The messages are moved through the account's transport to a folder built from the
			// trash_folder string and id 500002.
			addCommand(getMailboxContext().getTransport().createMoveCommand
					(getContext(), getMailboxContext(), new MailBoxFolder(getContext().getString(com.my.mail.R.string.trash_folder), 500002L),
                            CollectionHelpers.toIds(result.getMessages())));
		}
	}

	private void updateMessagesMask(MoveMessage command) {
		// Takes the ids from the move command's own params, so only the messages that were moved
		// have their mask updated.
		UpdateMessagesMaskCommand.Params params =  new UpdateMessagesMaskCommand.Params(getMailboxContext().getProfile().getLogin(), 3,
				command.getParams().getIdsToMove(), false, false);
		addCommand(new UpdateMessagesMaskCommand(getContext(), params));
	}

	private void selectChangedThreads() {
		SelectLocalChangedThreadsDbCmd.ChangedThreadsParams params = new SelectLocalChangedThreadsDbCmd.ChangedThreadsParams(getMailboxContext().getProfile().getLogin(),
				new ChangesBitmask.Builder(0).setBit(3, true).build());
		addCommand(new SelectLocalChangedThreadsDbCmd(getContext(), params));
	}

	private void postThreadParams(AsyncDbHandler.CommonResponse<MailThreadRepresentation, Integer> response) {
        // A null list skips the removal, and with it the thread mask update.
        if (response.getList() != null) {
            ThreadPostBaseParams.RepresentationsBuilder builder = new ThreadPostBaseParams.RepresentationsBuilder();
            for (MailThreadRepresentation thread : response.getList()) {
                // Each thread is paired with the same folder id 500002 that the message move uses.
                builder.add(thread, 500002L);
            }
            addCommand(new RemoveThreadCommand(mContext, new ThreadPostBaseParams(getMailboxContext(), builder.build())));
        }
	}

    private void updateThreadsMask(RemoveThreadCommand command) {
        UpdateThreadsMaskCommand.Params params = new UpdateThreadsMaskCommand.Params(getMailboxContext().getProfile().getLogin(),
                3, CollectionHelpers.toIds(command.getParams().getThreadIds()),
                950L, true, false);
        addCommand(new UpdateThreadsMaskCommand(getContext(), params));
    }

	@Override
	protected void onExecutionComplete() {
		super.onExecutionComplete();
		// Set after super, so the group's final result is OK regardless of the children's
		// statuses.
		setResult(new CommandStatus.OK<Object>());
	}

}
