/*
 * Pushes locally changed message flags to the server and then clears them locally. It first queues
 * a selection of changed mails. buildChangeCommand groups the messages' ids by MarkOperation into
 * a MarkMessageCommand and stores that map. applyFlagChanges runs the parent processing, then
 * queues one SetMessagesFlagCommand per non-empty operation to clear that flag bit.
 * applyFlagChanges reads the map built by buildChangeCommand, so it must run after a command has
 * been built.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.database.SelectChangedMailsCommand;
import ru.pelraro.mailbox.cmd.database.SetMessagesFlagCommand;
import ru.pelraro.mailbox.cmd.server.MarkMessageCommand;
import ru.pelraro.mailbox.cmd.server.MoveMessageToFolderCommand;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "MarkMailsCmd", logLevel = Level.V)
public class MarkMailsCommand extends MoveMessageToFolderCommand {
    private static final Log log = Log.getLog(MarkMailsCommand.class);

    private Map<MarkOperation, List<String>> operationsByFlag = null;

    public MarkMailsCommand(Context context, MailboxContext mailboxContext, boolean refresh) {
        super(context, mailboxContext, refresh);

        // The selection is the first command this group queues.
        SelectChangedMailsCommand.Params params =
                new SelectChangedMailsCommand.Params(getMailboxContext(), 0, 1);
        addCommand(new SelectChangedMailsCommand(getContext(), params));
    }

    @Override
    protected boolean isSupportedCommand(Command command) {
        // Only MarkMessageCommand and its subclasses count as supported commands.
        return MarkMessageCommand.class.isAssignableFrom(command.getClass());
    }

    @Override
    protected void processMessages(Object[] items) {
        applyFlagChanges((MailMessage[]) items);
    }

    @Override
    protected Command buildCommand(Object[] items) {
        return buildChangeCommand((MailMessage[]) items);
    }

    protected MarkMessageCommand buildChangeCommand(MailMessage... messages) {
        log.v("id=" + Arrays.toString(messages));
        MarkMessageCommand.Params.Builder builder = MarkMessageCommand.Params.getBuilder();
        for (MailMessage mailMessage : messages) {
            builder.add(mailMessage);
        }
        // Overwritten on each build, so applyFlagChanges always sees the most recently built
        // batch.
        operationsByFlag = builder.build();

        return new MarkMessageCommand(getContext(), new MarkMessageCommand.Params(getMailboxContext(), operationsByFlag));
    }

    protected void applyFlagChanges(MailMessage... messages) {
        // Parent processing comes first; the local clear commands are queued after it.
        super.processMessages(messages);
        for (Map.Entry<MarkOperation, List<String>> entry : operationsByFlag.entrySet()) {
            List<String> list = entry.getValue();
            // Operations with no ids are skipped, so no empty flag command is queued.
            if (list != null && !list.isEmpty()) {
                String[] ids = list.toArray(new String[list.size()]);
                // Each command clears the operation's bit index on exactly the ids sent to the
                // server for it.
                SetMessagesFlagCommand.SetMessagesFlagParams params = SetMessagesFlagCommand.SetMessagesFlagParams.clearFlag(getMailboxContext(),
                        entry.getKey().getBitIndex(), ids);
                addCommand(new SetMessagesFlagCommand(getContext(), params));
            }
        }
    }
}
