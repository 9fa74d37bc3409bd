/*
 * Works through stored pending sync actions one at a time as a chain of commands inside one group.
 * A select command fetches an action, and that action's type factory yields a sync command and a
 * clear command; the action's undo status decides which one runs. A successful sync leads to the
 * clear command, the clear to deleting that action's record, and the deletion to a fresh select.
 * The loop therefore ends when a select returns no item or a branch queues nothing more. Each next
 * step is chosen in onExecuteCommand from the command that just finished.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.support.annotation.Nullable;

import javax.annotation.CheckForNull;

import ru.pelraro.mailbox.cmd.database.DeleteAllPendingActionDbCmd;
import ru.pelraro.mailbox.cmd.database.DeletePendingSyncActionCommand;
import ru.pelraro.mailbox.cmd.database.SelectPendingSyncActionCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.PendingSyncAction;
import ru.pelraro.mailbox.content.SyncActionType;

public class PendingSyncActionCommand extends CommandGroup {

    private Context context;

    private PendingSyncAction pendingAction;

    /**
     * Replaced on each select and compared by identity, so another command of the same type is
     * never mistaken for the current action's sync.
     */
    private Command syncCommand;

    private Command clearCommand;

    public PendingSyncActionCommand(Context context) {
        this.context = context;
        // If the first select finds no action, nothing else is queued and this initial OK stays
        // the result.
        setResult(new CommandStatus.OK());
        addCommand(new SelectPendingSyncActionCommand(context));
    }

    @CheckForNull
    @Nullable
    @Override
    protected <R> R onExecuteCommand(Command<?, R> command, CommandExecutors executor) {
        R result = super.onExecuteCommand(command, executor);
        if (command instanceof SelectPendingSyncActionCommand) {
            if ((result != null) && (((AsyncDbHandler.CommonResponse<PendingSyncAction, ?>) result).getItem() != null)) {
                pendingAction = ((AsyncDbHandler.CommonResponse<PendingSyncAction, ?>) result).getItem();
                SyncActionType.SyncActionsFactory syncActionsFactory = pendingAction.getActionType().getSyncActionsFactory();
                clearCommand = syncActionsFactory.createClearSyncOperationCommand(context, pendingAction.getActionId());
                syncCommand = syncActionsFactory.createSyncOperationCommand(context, pendingAction.getActionId());
                // An action in undo status skips the server sync and goes straight to clearing.
                if (!pendingAction.isStatusUndo()) {
                    addCommand(syncCommand);
                } else {
                    addCommand(clearCommand);
                }
            }
        } else if (syncCommand == command) {
            if (result instanceof CommandStatus.OK) {
                addCommand(clearCommand);
            } else if (!SyncMailItemsCommand.isFinalFailure(command)) {
                if (pendingAction != null) {
                    addCommand(new DeleteAllPendingActionDbCmd(context, pendingAction));
                }
            } else if (result instanceof CommandStatus.ERROR) {
                addCommand(clearCommand);
            } else if (result instanceof CommandStatus.NOT_EXECUTED) {
                setResult(new CommandStatus.ERROR());
            } else {
                setResult(new CommandStatus.OK());
            }
        } else if (clearCommand == command) {
            if (pendingAction != null) {
                addCommand(new DeletePendingSyncActionCommand(context, new DeletePendingSyncActionCommand.ActionParams(pendingAction.getActionType(), pendingAction.getActionId())));
            }
        } else if (command instanceof DeleteAllPendingActionDbCmd) {
            setResult(new CommandStatus.OK());
        } else if (command instanceof DeletePendingSyncActionCommand) {
            // Reselecting after each record deletion is what moves the loop on to the next
            // remaining action.
            addCommand(new SelectPendingSyncActionCommand(context));
        } else if (result instanceof CommandStatus.NOT_EXECUTED) {
            setResult(new CommandStatus.ERROR());
        } else if (!hasMoreCommands()) {
            setResult(new CommandStatus.OK());
        }
        return result;
    }
}
