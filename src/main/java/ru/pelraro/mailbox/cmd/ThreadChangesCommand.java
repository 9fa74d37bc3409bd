package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.SelectLocalChangedThreadsDbCmd;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.ChangesBitmask;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends local thread changes of the given kinds to the server: first selects the thread
 * representations whose changes column holds any of the bits, then the subclass turns each chunk
 * of them into a server command.
 */
public abstract class ThreadChangesCommand extends MassOperationCommand<MailThreadRepresentation, Command<?, ? extends CommandStatus<?>>> {

    private final Context mAppContext;
    private final ChangesBitmask mChangesBitmask;

    public ThreadChangesCommand(Context context, MailboxContext mailboxContext, ChangesBitmask changesBitmask) {
        super(context, mailboxContext, false);
        mAppContext = context.getApplicationContext();
        mChangesBitmask = changesBitmask;
        addCommand(new SelectLocalChangedThreadsDbCmd(context,
                new SelectLocalChangedThreadsDbCmd.ChangedThreadsParams(mailboxContext.getProfile().getLogin(), changesBitmask)));
    }

    public Context getAppContext() {
        return mAppContext;
    }

    public ChangesBitmask getChangesBitmask() {
        return mChangesBitmask;
    }

    /**
     * Queues the server commands for the changed threads, in chunks.
     */
    protected void processChanges(MailThreadRepresentation[] changedThreads) {
        executeInChunks(changedThreads);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Command<?, ? extends CommandStatus<?>> createChunkCommand(MailThreadRepresentation... threads) {
        return createCommand(threads);
    }

    /**
     * The server command for one chunk; the array is a MailThreadRepresentation[].
     */
    protected abstract Command createCommand(Object[] params);
}
