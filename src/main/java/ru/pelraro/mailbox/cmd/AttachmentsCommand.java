/*
 * Wraps one AttachmentsRequestCommand in a request factory built from that command's mailbox
 * context, and keeps the result of each command it executes as the factory's own result.
 */
package ru.pelraro.mailbox.cmd;

import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import javax.annotation.Nullable;

import ru.pelraro.mailbox.cmd.attachments.AttachmentsRequestCommand;

public class AttachmentsCommand extends CommandRequestFactory {

    public AttachmentsCommand(AttachmentsRequestCommand attachmentsCommand) {
        super(null, attachmentsCommand.getMailboxContext(), AttachmentsRequestCommand.class);
        addCommand(attachmentsCommand);
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        // Each finished command overwrites the stored result, so the last one run decides what is
        // reported.
        setResult(result);
        return result;
    }
}
