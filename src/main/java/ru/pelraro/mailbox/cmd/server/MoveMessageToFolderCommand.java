/*
 * Base for mass moves of MailMessage items. It watches the commands the parent runs. When a
 * SelectChangedMailsCommand returns an OK status with a non-empty message list, those messages go
 * to processMessages. processMessages splits them through executeInChunks, and each chunk is built
 * by buildCommand unless createChunkCommand is overridden. isAccepted narrows the parent's check
 * with isSupportedCommand.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.MassOperationCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "MoveMessageToFolder")
public abstract class MoveMessageToFolderCommand<T extends Command<?, ? extends CommandStatus<?>>> extends MassOperationCommand<MailMessage, T> {

    private static final Log log = Log.getLog(MoveMessageToFolderCommand.class);

    public MoveMessageToFolderCommand(Context context, MailboxContext mailboxContext, boolean mStartNewChain) {
        super(context, mailboxContext, mStartNewChain);
    }

    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        // The parent runs the command first, and its result is returned unchanged whatever happens
        // below.
        Object result = super.onExecuteCommand(command, executors);
        if (command instanceof SelectChangedMailsCommand) {
            // A non-OK status, a null Result or an empty message list all skip the chunked
            // processing.
            if (DatabaseCommand.statusOK(result)) {
                SelectChangedMailsCommand.Result response = (SelectChangedMailsCommand.Result) ((AsyncDbHandler.CommonResponse) result).getObj();
                if (response != null) {
                    if (response.getMessages().size() > 0) {
                        // The array is created as MailMessage[] so that the cast in
                        // processMessages succeeds.
                        handleChangedItems(response.getMessages().toArray(new MailMessage[0]));
                    }
                }
            }
        }
        return (T) result;
    }

    protected void handleChangedItems(MailMessage[] changed) {processMessages(changed);}

    /**
     * Sends the mails in chunks of at most 100, each through buildCommand.
     */
    protected void processMessages(Object[] items) {
        // Precondition: items must really be a MailMessage[]. A plain Object[] throws
        // ClassCastException here.
        executeInChunks((MailMessage[]) items);
    }

    /**
     * The server command for one chunk. Subclasses either give it here or override
     * createChunkCommand.
     */
    protected Command buildCommand(Object[] items) {
        // A subclass that overrides neither this nor createChunkCommand fails on its first chunk.
        throw new IllegalStateException(getClass().getSimpleName() + " builds no chunk command");
    }

    @Override
    protected T createChunkCommand(MailMessage... items) {
        return (T) buildCommand(items);
    }

    /**
     * Whether the command's result may become this request's result; any command by default.
     */
    protected boolean isSupportedCommand(Command command) {
        return true;
    }

    @Override
    protected boolean isAccepted(Command<?, ?> command) {
        // Both checks must pass; the parent's check is evaluated first and short-circuits.
        return super.isAccepted(command) && isSupportedCommand(command);
    }


}
