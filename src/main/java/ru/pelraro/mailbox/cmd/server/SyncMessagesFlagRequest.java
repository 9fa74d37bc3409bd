package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends the server one kind of flag change made offline: the changed mails the subclass selects
 * go to the server in chunks of server commands, then their local change flag is cleared.
 */
public abstract class SyncMessagesFlagRequest<T extends Command<?, ? extends CommandStatus<?>>> extends MoveMessageToFolderCommand<T> {

    public SyncMessagesFlagRequest(Context context, MailboxContext mailboxContext, boolean startNewChain) {
        super(context, mailboxContext, startNewChain);
    }

    @Override
    protected void handleChangedItems(MailMessage[] changed) {
        executeInChunks(changed);
        createFlagCommands(idsOf(changed));
    }

    @Override
    protected T createChunkCommand(MailMessage... messages) {
        return createCommand(idsOf(messages));
    }

    private static String[] idsOf(MailMessage[] messages) {
        String[] ids = new String[messages.length];
        for (int i = 0; i < messages.length; i++) {
            ids[i] = messages[i].getId();
        }
        return ids;
    }

    /**
     * Queues the commands that clear the local change flag of the given mails.
     */
    protected abstract void createFlagCommands(String[] ids);

    /**
     * The server command for one chunk of mail ids.
     */
    protected abstract T createCommand(String... ids);
}
