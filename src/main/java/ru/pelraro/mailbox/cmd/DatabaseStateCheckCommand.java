/*
 * Checks the database state and, if the check returns a response with zero rows, deletes every
 * profile and then refreshes accounts from what remains in the database. Each step is queued from
 * onExecuteCommand after the previous one finishes. If the check returns anything else, only the
 * check itself runs.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class DatabaseStateCheckCommand extends CommandGroup {
    private Context context;

    public DatabaseStateCheckCommand(Context context) {
        this.context = context;
        addCommand(new CheckDatabaseStateCommand(context));
    }

    @Override
    @Nullable
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executor) {
        R ret = super.onExecuteCommand(command, executor);
        if (command instanceof CheckDatabaseStateCommand) {
            if (ret != null && ret instanceof AsyncDbHandler.CommonResponse && ((AsyncDbHandler.CommonResponse) ret).getCount() == 0) {
                addCommand(new DeleteAllProfilesRaw(context));
            }
        } else if (command instanceof DeleteAllProfilesRaw) {
            // The profile list is read here, after the deletion has run, so the refresh sees the
            // database state that follows the delete.
            addCommand(new RefreshAccounts(context, CommonDataManager.from(context).getAccountsFromDB()));
        }
        return ret;
    }
}
