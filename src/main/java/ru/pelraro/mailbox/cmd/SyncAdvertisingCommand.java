/*
 * Command group that loads all stored tracking URLs and then adds one TrackingUrlCommand for each
 * of them. The constructor adds the loading command. onExecuteCommand inspects each finished
 * child, and only the loading command's result causes new children to be appended to the group.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.SelectAllTrackingUrlsCommand;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SyncAdvertisingCmd", logLevel = Level.D)
public class SyncAdvertisingCommand extends CommandGroup {

	private static final Log LOG = Log.getLog(SyncAdvertisingCommand.class);

	private final Context context;

	public SyncAdvertisingCommand(Context context) {
		this.context = context;
		Command<?, ?> initial = createInitialCommand(context);
		addCommand(initial);
	}

	/**
	 * Can be overridden to supply a different first command; the second argument is passed as
	 * null.
	 */
	protected Command createInitialCommand(Context context) {
		return new SelectAllTrackingUrlsCommand(context, null);
	}

	@Nullable
	@CheckForNull
	@Override
	protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
		final T result = super.onExecuteCommand(command, executors);

		if (command instanceof SelectAllTrackingUrlsCommand) {
			// A null result adds no commands, and a null list is treated as empty. Three stored
			// URLs add three TrackingUrlCommands.
			if (result != null) {
				final AsyncDbHandler.CommonResponse<AdvertisingUrl, ?> res = (AsyncDbHandler.CommonResponse<AdvertisingUrl, ?>) result;
				List<AdvertisingUrl> data = res.getList() == null ? Collections.<AdvertisingUrl>emptyList() : res.getList();
				// Logs the whole URL list at debug level.
				LOG.d("data :" +Arrays.toString(data.toArray()));
				for (AdvertisingUrl item : data) {
					addCommand(new TrackingUrlCommand(context, item));
				}
			}
		}

		return result;
	}
}
