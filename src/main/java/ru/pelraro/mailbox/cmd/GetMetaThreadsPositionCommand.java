/*
 * Computes where meta threads sit among a folder's loaded mail items, together with the folder's
 * size. The constructor obtains a future of the meta threads and queues one database count: of
 * thread representations when threads are enabled, or of plain messages otherwise. When the count
 * returns, the future is awaited and each thread gets an index in the combined list of items and
 * threads. The group result is an OK MetaThreadsPosition, or an ERROR carrying the database error.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.cmd.database.GetMessagesSizeInFolderDbCmd;
import ru.pelraro.mailbox.cmd.database.GetRepresentationsSizeInFolderDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MetaThread;
import ru.pelraro.mailbox.content.MetaThreadsPosition;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class GetMetaThreadsPositionCommand<T extends MailItem<?>> extends CommandGroup {

	private final CommandFuture<List<MetaThread>> metaThreadsFuture;
	private final List<T> items;

	public GetMetaThreadsPositionCommand(@NonNull Context context, String folder, long threadId, List<T> items) {
		CommonDataManager dm = CommonDataManager.from(context);
		metaThreadsFuture = dm.getMetaThreadManager().getMetaThreads();
		this.items = items;
		// The threads preference decides which count the folder size comes from.
		if (ThreadPreferenceActivity.isThreadsEnabled(context)) {
			GetRepresentationsSizeInFolderDbCmd.Params folderParams = new GetRepresentationsSizeInFolderDbCmd.Params(folder, threadId);
			addCommand(new GetRepresentationsSizeInFolderDbCmd(context, folderParams));
		} else {
			GetMessagesSizeInFolderDbCmd.Params folderParams = new GetMessagesSizeInFolderDbCmd.Params(folder, threadId);
			addCommand(new GetMessagesSizeInFolderDbCmd(context, folderParams));
		}
	}

	@Override
	@Nullable
	protected <R> R onExecuteCommand(Command<?, R> cmd, CommandExecutors pools) {
		R res = super.onExecuteCommand(cmd, pools);
		if (cmd instanceof GetMessagesSizeInFolderDbCmd || cmd instanceof GetRepresentationsSizeInFolderDbCmd) {
			// A result that is not a CommonResponse leaves the group result unset.
			if (res instanceof AsyncDbHandler.CommonResponse) {
				AsyncDbHandler.CommonResponse<?, Integer> folderRes = (AsyncDbHandler.CommonResponse<?, Integer>)res;
				if (!folderRes.isFailed()) {
					MetaThreadsPosition position = buildPosition(folderRes.getCount());
					setResult(new CommandStatus.OK<>(position));
				} else {
					setResult(new CommandStatus.ERROR<>(folderRes.getError()));
				}
			}
		}
		return res;
	}
	@Override
	protected void onExecutionComplete() {
		super.onExecutionComplete();
	}

	// Each meta thread goes before the first item that is not newer than its last message;
	// threads without such an item are appended after all items.
	private MetaThreadsPosition buildPosition(int folderSize) {
		List<MetaThread> metaThreads = awaitMetaThreads();
		List<Integer> positions = new ArrayList<>(metaThreads.size());
		int counter = 0;
		for (MetaThread c : metaThreads) {
			while (counter < items.size()) {
				// The scan only moves forward, so it assumes items and threads are both ordered
				// from the newest id to the oldest. For example, with item ids 9, 7, 5 and threads
				// whose last ids are 8 and then 4, the first thread stops at counter 1 and gets
				// position 1. The second thread reaches the end without a match and gets 3 + 1 = 4
				// in the tail loop.
				if (items.get(counter).getMailMessageId().compareTo(c.getLastMessageId()) <= 0) {
					// Adding positions.size() shifts each index past the threads already placed.
					// Counter is not advanced, so two threads can land before the same item.
					positions.add(counter + positions.size());
					break;
				} else {
					counter++;
				}
			}
		}

		// Once one thread finds no item, counter is at the end and no later thread can match. The
		// unmatched threads are therefore the trailing ones, and they are placed after all items
		// and earlier threads.
		int remainedThreadsCount = metaThreads.size() - positions.size();
		int remainedItemsBegins = items.size() + positions.size();

		for (int i = 0; i < remainedThreadsCount; i++) {
			positions.add(remainedItemsBegins + i);
		}
		return new MetaThreadsPosition(metaThreads, positions, folderSize);
	}

	private List<MetaThread> awaitMetaThreads() {
		try {
			// Any exception from the future yields an empty list, so the position is then built
			// with no threads instead of failing.
			return metaThreadsFuture.get();
		} catch (Exception e) {
			return Collections.emptyList();
		}
	}
}
