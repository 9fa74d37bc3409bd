/*
 * Command group that replays one pending folder move on the server and then marks the affected
 * folders as synced. The chain loads the cached accounts, selects the move info for the mailbox
 * id, and finds the matching profile. It then runs either a remove-all, for trash to permanent
 * trash, or a move-all. On an OK status it queues UpdateFolderSyncStatusDbCmd for both source and
 * destination folders. The result starts as NOT_EXECUTED and becomes OK only when no move is
 * pending or the status update reports a count above zero. A failed move or remove copies that
 * child's result.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.database.folders.UpdateFolderSyncStatusDbCmd;
import ru.pelraro.mailbox.cmd.database.folders.sync.move.SelectChangeFolderMoveInfoCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MoveAllMessageCommand;
import ru.pelraro.mailbox.cmd.server.RemoveAllMessageCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeFolderMoveSyncInfo;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

public class SyncChangeFolderMoveCommand extends CommandGroup {

	private int mailboxId;
	private List<MailboxProfile> profiles = new ArrayList<>();
	/**
	 * A sorted set without duplicates: a move from 7 to 5 stores {5, 7}, and a move from 5 to 5
	 * stores just {5}.
	 */
	private Set<Long> folderIds = new TreeSet<>();
	private MailboxProfile profile;
	private Context context;

	public SyncChangeFolderMoveCommand(Context context, int mailboxId) {
		this.context = context;
		this.mailboxId = mailboxId;
		setResult(new CommandStatus.NOT_EXECUTED<>());
		LoadAccountsInMailCacheCmd loadAll = new LoadAccountsInMailCacheCmd(context);
		addCommand(loadAll);
	}

	@Nullable
	@CheckForNull
	@Override
	protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
		R result = super.onExecuteCommand(command, executors);
		// Unlike the mark sync, no default ERROR is set here, so a chain that stops early leaves
		// NOT_EXECUTED.
		if (command instanceof LoadAccountsInMailCacheCmd && result != null) {
			final AsyncDbHandler.CommonResponse<MailboxProfile, ?> res = (AsyncDbHandler.CommonResponse<MailboxProfile, ?>) result;
			if (res.getList() != null) {
				profiles = res.getList();
				addCommand(new SelectChangeFolderMoveInfoCommand(context, mailboxId));
				return result;
			}
		}
		if (command instanceof  SelectChangeFolderMoveInfoCommand && result != null) {
			final AsyncDbHandler.CommonResponse<ChangeFolderMoveSyncInfo, ?> res = (AsyncDbHandler.CommonResponse<ChangeFolderMoveSyncInfo, ?>) result;
			// Only the item from getItem is handled, whatever the count.
			if (res.getCount() > 0) {
				ChangeFolderMoveSyncInfo info = res.getItem();
				folderIds.add(info.getFolderId());
				folderIds.add(info.getFolderDestinationId());

				profile = findProfile(info.getLogin());
				if (profile != null) {
					moveOrRemoveMessages(info);
				} else {
					setResult(new CommandStatus.ERROR<>("Profile not exist"));
				}
			} else if (res.getCount() == 0) {
				setResult(new CommandStatus.OK<R>());
			}
		} else if (command instanceof MoveAllMessageCommand || command instanceof RemoveAllMessageCommand) {
			// Only an OK status moves on to the status update; any other outcome, including null,
			// copies the child's result to the group.
			if (result instanceof CommandStatus.OK) {
				updateFolderSyncStatus();
			} else {
				setResult(command.getResult());
			}
		} else if (command instanceof UpdateFolderSyncStatusDbCmd) {
			if (result != null) {
				AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
				// A count of zero or a null response leaves the earlier result in place.
				if (response.getCount() > 0) {
					setResult(new CommandStatus.OK<R>());
				}
			}
		}
		return result;
	}

	private void updateFolderSyncStatus() {
		// Uses the profile found in the select step and passes true for every collected folder id.
		UpdateFolderSyncStatusDbCmd.FolderSyncStatusParams params = new UpdateFolderSyncStatusDbCmd.FolderSyncStatusParams(profile.getLogin(), folderIds, true);
		addCommand(new UpdateFolderSyncStatusDbCmd(context, params));
	}

	private void moveOrRemoveMessages(ChangeFolderMoveSyncInfo info) {
		long srcFolder = info.getFolderId();
		long dstFolder = info.getFolderDestinationId();

		// Both checks must hold; trash moved to any other folder goes through
		// MoveAllMessageCommand.
		if (MailBoxFolder.isTrash(srcFolder) && MailBoxFolder.isPermamentTrash(dstFolder)) {
			RemoveAllMessageCommand.Params params = new RemoveAllMessageCommand.Params(new BaseMailboxContext(profile)).withRemoveTime(info.getLocalMoveTime());
			addCommand(new RemoveAllMessageCommand(context, params));
		} else {
			MoveAllMessageCommand.Params params = new MoveAllMessageCommand.Params(new BaseMailboxContext(profile),
					info.getFolderId(), info.getFolderDestinationId()).withMoveTime(info.getLocalMoveTime());
			addCommand(new MoveAllMessageCommand(context, params));
		}
	}

	/**
	 * Matches logins with case-sensitive equals and returns null when no profile matches.
	 */
	private MailboxProfile findProfile(String login) {
		for (MailboxProfile profile : profiles) {
			if (profile.getLogin().equals(login)) {
				return profile;
			}
		}
		return null;
	}
}
