/*
 * Command group that replays one pending folder mark change on the server. It loads the cached
 * accounts, selects the change info for the account id, and finds the profile whose login matches.
 * It then queues a MarkAllMessageCommand whose result becomes the group result. The result starts
 * as NOT_EXECUTED and is reset to ERROR after every child, so a chain that stops early ends as an
 * error. It ends as OK when no pending change exists, and with a "Profile not exist" error when no
 * login matches.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.database.folders.sync.mark.SelectChangeFolderMarkInfoCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MarkAllMessageCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ChangeFolderMarkSyncInfo;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

public class SyncChangeFolderMarkCommand extends CommandGroup {

	private Context context;
	private int accountId;
	private List<MailboxProfile> profiles = new ArrayList<>();
	private List<Long> folderIds = new ArrayList<>();
	private MailboxProfile profile;

	public SyncChangeFolderMarkCommand(Context context, int accountId) {
		this.context = context;
		this.accountId = accountId;
		setResult(new CommandStatus.NOT_EXECUTED<>());
		LoadAccountsInMailCacheCmd loadAll = new LoadAccountsInMailCacheCmd(context);
		addCommand(loadAll);
	}

	@Nullable
	@CheckForNull
	@Override
	protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executors) {
		R result = super.onExecuteCommand(command, executors);
		// ERROR is the default after each step; only the branches below replace it.
		setResult(new CommandStatus.ERROR<>());
		if (command instanceof LoadAccountsInMailCacheCmd && result != null) {
			final AsyncDbHandler.CommonResponse<MailboxProfile, ?> res = (AsyncDbHandler.CommonResponse<MailboxProfile, ?>) result;
			// A null account list leaves the result at ERROR and queues nothing more.
			if (res.getList() != null) {
				profiles = res.getList();
				addCommand(new SelectChangeFolderMarkInfoCommand(context, accountId));
				return result;
			}
		}
		if (command instanceof  SelectChangeFolderMarkInfoCommand && result != null) {
			final AsyncDbHandler.CommonResponse<ChangeFolderMarkSyncInfo, ?> res = (AsyncDbHandler.CommonResponse<ChangeFolderMarkSyncInfo, ?>) result;
			// Only the item from getItem is handled, whatever the count.
			if (res.getCount() > 0) {
				ChangeFolderMarkSyncInfo info = res.getItem();
				folderIds.add(info.getFolderId());

				profile = findProfile(info.getLogin());
				if (profile != null) {
					MarkAllMessageCommand.Params params = MarkAllMessageCommand.Params.markSyncOperation(
							new BaseMailboxContext(profile), info.getFolderId(), info.getLocalMarkTime(), info.getOperation());
					addCommand(new MarkAllMessageCommand(context, params));
				} else {
					setResult(new CommandStatus.ERROR<>("Profile not exist"));
				}
			} else if (res.getCount() == 0) {
				// No pending mark change means there is nothing to sync, which counts as success.
				setResult(new CommandStatus.OK<R>());
			}
		} else if (command instanceof MarkAllMessageCommand) {
			// The server command's own result becomes the group result.
			setResult(result);
		}
		return result;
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
