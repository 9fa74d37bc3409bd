/*
 * Runs PendingOperationsCommand and then SyncChangedMailsCommand, added to the group in that order
 * with the same contexts, and reports OK once the group completes, whatever the two steps
 * returned.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailboxContext;

public class CompositeSyncCommand extends CommandGroup {

    public CompositeSyncCommand(Context context, MailboxContext mailboxContext) {
        addCommand(new PendingOperationsCommand(context, mailboxContext));
        addCommand(new SyncChangedMailsCommand(context, mailboxContext));
    }

    @Override
    protected void onExecutionComplete() {
        super.onExecutionComplete();
        setResult(new CommandStatus.OK());
    }
}
