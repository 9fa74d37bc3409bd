/*
 * Updates an existing mail filter as a command group. The inherited group work runs first, then an
 * UpdateFilterCommand built from the new parameters and the old filter name. On success it records
 * the returned filter id and appends a filter sync.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.UpdateFilterCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class FilterUpdateCommand extends CheckFilterExistingCommand {

    private String filterId;

    public FilterUpdateCommand(Context context, MailboxContext accessor, FilterParameters parameters, String oldFilterName) {
        super(context, accessor, parameters, oldFilterName);
        addCommand(new UpdateFilterCommand(
                context,
                new UpdateFilterCommand.Params(accessor, parameters, oldFilterName)
        ));
    }

    /**
     * Stays null until the update command has returned an OK status while the group was not
     * cancelled.
     */
    public String getFilterId() {
        return filterId;
    }

    @CheckForNull
    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors nonCodeExecutors) {
        T result = super.onExecuteCommand(command, nonCodeExecutors);
        // Every child result passes through here. A cancelled group or a failed or null update
        // result adds no sync and leaves the id unset.
        if (command instanceof UpdateFilterCommand && result != null &&
                CommandStatusHelper.statusOK(result) && !isCancelled()) {
            UpdateFilterCommand updateFilterCommand = (UpdateFilterCommand) command;
            AddFilterCommand.Result data =
                    updateFilterCommand.getOkData((CommandStatus.OK) result);
            filterId = data.getFilterId();
            addCommand(new SyncFiltersCommand(mContext, getMailboxContext()));
        }
        return result;
    }
}
