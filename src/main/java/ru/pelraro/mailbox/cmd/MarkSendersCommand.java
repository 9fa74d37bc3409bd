/*
 * Flags or unflags the given messages and threads and records a pending operation for their
 * senders. The constructor queues a lookup of unique senders for the ids, followed by mask updates
 * for threads and for messages when those lists are non-empty. When the sender lookup finishes,
 * onExecuteCommand turns the raw addresses into a deduplicated e-mail array. It then queues
 * InsertPendingOperationsCmd with the login, folder and flag. Each finished child's result is
 * written as the group's result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.cmd.database.GetUniqueSendersByIdsDbCmd;
import ru.pelraro.mailbox.cmd.database.InsertPendingOperationsCmd;
import ru.pelraro.mailbox.cmd.database.UpdateMessagesMaskCommand;
import ru.pelraro.mailbox.cmd.database.UpdateThreadsMaskCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.ParsedAddress;

public class MarkSendersCommand extends CommandGroup {

	private final Context context;
	private final String login;
	private final boolean flagged;
	private final long folderId;

	public MarkSendersCommand(Context context, MailboxContext mailboxContext, List<String> messageIds,
	                          List<String> threadIds, boolean flagged) {
		this.context = context;
		login = mailboxContext.getProfile().getLogin();
		folderId = mailboxContext.getFolderId();
		this.flagged = flagged;
		addCommand(new GetUniqueSendersByIdsDbCmd(context,
				new GetUniqueSendersByIdsDbCmd.Params(login, folderId, messageIds, threadIds)));
		// An empty id list is skipped, so no update is queued with an empty array.
		if (!threadIds.isEmpty()) {
			UpdateThreadsMaskCommand.Params params = new UpdateThreadsMaskCommand.Params(login, 3,
					threadIds.toArray(new String[0]), folderId, true, flagged);
			addCommand(new UpdateThreadsMaskCommand(context, params));
		}

		if (!messageIds.isEmpty()) {
			UpdateMessagesMaskCommand.Params params = new UpdateMessagesMaskCommand.Params(login, 3, messageIds.toArray(new String[0]),
					true, flagged);
			addCommand(new UpdateMessagesMaskCommand(context, params));
		}
	}

	@SuppressWarnings("unchecked")
	@Nullable
	@Override
	protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
		R superResult = super.onExecuteCommand(command, executors);
		// The pending-operation insert can only be queued here, after the lookup, because it needs
		// the lookup's addresses.
		if (command instanceof GetUniqueSendersByIdsDbCmd) {
			String[] emails = getSenderEmails(superResult);
			if (emails != null) {
				addCommand(new InsertPendingOperationsCmd(context,
						new InsertPendingOperationsCmd.Params(emails, login, folderId, flagged)));
			} else {
				setResult(new CommandStatus.ERROR<>());
			}
		}

		setResult(superResult);
		return superResult;
	}

	@SuppressWarnings("unchecked")
	@Nullable
	private String[] getSenderEmails(Object response) {
		if (response instanceof AsyncDbHandler.CommonResponse) {
			Collection<String> senderAddresses = (Collection<String>) ((AsyncDbHandler.CommonResponse) response).getObj();
			// A null or empty address collection gives null, which onExecuteCommand treats as an
			// error.
			return senderAddresses != null && senderAddresses.size() > 0 ? toUniqueEmails(senderAddresses) : null;
		}
		return null;
	}

	private String[] toUniqueEmails(Collection<String> senderAddresses) {
		Set<String> uniqueEmails = new HashSet<>();
		for (String sender : senderAddresses) {
			// Each address is parsed down to its e-mail part before deduplication, so two entries
			// that differ only in display name collapse into one.
			uniqueEmails.add(new ParsedAddress(sender).getEmail());
		}
		return uniqueEmails.toArray(new String[uniqueEmails.size()]);
	}
}
