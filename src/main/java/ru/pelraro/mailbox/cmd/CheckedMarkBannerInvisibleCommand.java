/*
 * Runs a database command that marks the given banners invisible, then turns its affected-row
 * count into a status: OK when at least one row changed, ERROR otherwise.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.database.MarkBannerInvisibleCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MarkBannerInvisibleCmd", logLevel = Level.D)
public class CheckedMarkBannerInvisibleCommand extends CommandGroup {

    /**
     * Row count reported by MarkBannerInvisibleCommand; stays 0 if that command returns null,
     * which makes onExecute report ERROR.
     */
    private int affectedCount;

    public CheckedMarkBannerInvisibleCommand(Context context, AdvertisingBanner... advertisingBanner) {
            addCommand(new MarkBannerInvisibleCommand(context, advertisingBanner));
    }

    @Override
    protected Object onExecute(CommandExecutors executors) {
        super.onExecute(executors);
        // super.onExecute runs the child command first, and onExecuteCommand sets affectedCount
        // during that run, so the count is current when checked here.
        return affectedCount > 0 ? new CommandStatus.OK() : new CommandStatus.ERROR();
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T object = super.onExecuteCommand(command, executors);
        if (command instanceof MarkBannerInvisibleCommand && object != null) {
            // Assumes a non-null result of the mark command is an AsyncDbHandler.CommonResponse.
            affectedCount = ((AsyncDbHandler.CommonResponse<?, ?>) object).getCount();
        }
        return object;
    }
}
