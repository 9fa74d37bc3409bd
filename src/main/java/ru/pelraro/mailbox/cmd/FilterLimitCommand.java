/*
 * Extends the filter-existence check with an add-filter request and records whether the server
 * refused the new filter as over the limit.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.mailbox.cmd.server.AddFilterCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

public class FilterLimitCommand extends CheckFilterExistingCommand {
    private boolean overLimit;

    public FilterLimitCommand(Context context, MailboxContext mailboxContext, FilterParameters filterParameters) {
        super(context, mailboxContext, filterParameters);
        // Queued after whatever the parent constructor added.
        addCommand(new AddFilterCommand(context, new AddFilterCommand.Params(mailboxContext, filterParameters)));
    }

    public boolean isOverLimit() {
        return overLimit;
    }

    @Nullable
    @CheckForNull
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        // The result is passed through unchanged. overLimit changes only when the add-filter step
        // returns an ERROR whose data is exactly the string "over_limit", and it is never reset
        // once set.
        T result = super.onExecuteCommand(command, executors);

        if (command instanceof AddFilterCommand) {
            if (result instanceof CommandStatus.ERROR) {
                CommandStatus.ERROR passError = (CommandStatus.ERROR) result;
                if (passError.getData() instanceof String && ((String) passError.getData()).equals("over_limit")) {
                    overLimit = true;
                }
            }

        }
        return result;
    }
}
