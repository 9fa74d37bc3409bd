/*
 * Syncs a message flag through the flag-sync base. The constructor queues a selection of changed
 * mails for flag value 8. Server commands come from the account transport's unsubscribe command,
 * and the local flag 8 is cleared on the given ids.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SyncMessagesFlagRequest;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "SyncUnsubscribeMessageRequest")
public class SyncUnsubscribeMessageRequest extends SyncMessagesFlagRequest<Command<?, ? extends CommandStatus<?>>> {
    private static final Log log = Log.getLog(SyncUnsubscribeMessageRequest.class);

    public SyncUnsubscribeMessageRequest(Context context, MailboxContext mailboxContext, boolean run) {
        super(context, mailboxContext, run);
        addCommand(new SelectChangedMailsCommand(context, new SelectChangedMailsCommand.Params(getMailboxContext(), 8)));
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void createFlagCommands(final String[] ids) {
        SetMessagesFlagCommand.SetMessagesFlagParams params =
                SetMessagesFlagCommand.SetMessagesFlagParams.clearFlag(getMailboxContext(), 8, ids);
        addCommand(new SetMessagesFlagCommand(getContext(), params));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Command<?, ? extends CommandStatus<?>> createCommand(String... ids) {
        // The transport decides which command is sent, and the unchecked cast assumes that command
        // yields a CommandStatus result.
        return getMailboxContext().getTransport().createUnsubscribeCommand(getContext(), getMailboxContext(), ids);
    }
}
