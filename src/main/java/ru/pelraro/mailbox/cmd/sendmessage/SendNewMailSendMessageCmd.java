package ru.pelraro.mailbox.cmd.sendmessage;

import android.content.Context;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.DelayResolver;
import ru.pelraro.mailbox.cmd.attachments.SendAttachmentsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.SendMessageCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends a letter through the legacy API: waits the delay the resolver gives, reads the local
 * attachments into the form, then posts the letter. The subclasses are the other kinds of send;
 * they differ in their parameters (and a redirect in its request). The result is the status of
 * the last command run: a failed attachment read stops the send.
 */
@LogConfig(logTag = "SendNewMailSendMessageCmd")
public class SendNewMailSendMessageCmd extends CommandGroup {

    private static final Log LOG = Log.getLog(SendNewMailSendMessageCmd.class);

    private final long mDelay;

    public SendNewMailSendMessageCmd(Context context, MailboxContext mailboxContext,
                                     SendMailEditableParameters params, DelayResolver delayResolver) {
        mDelay = delayResolver.resolve(context);
        addCommand(new SendAttachmentsCommand(context, params));
        addCommand(createSendCommand(context, params));
    }

    protected Command<?, ?> createSendCommand(Context context, SendMailEditableParameters params) {
        return new SendMessageCommand(context, params);
    }

    @Override
    protected Object onExecute(CommandExecutors executors) {
        if (mDelay > 0) {
            try {
                Thread.sleep(mDelay);
            } catch (InterruptedException e) {
                LOG.d("Send delay interrupted");
                Thread.currentThread().interrupt();
                cancel();
                return getResult();
            }
        }
        return super.onExecute(executors);
    }

    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T result = super.onExecuteCommand(command, executors);
        setResult(result);
        if (command instanceof SendAttachmentsCommand && !(result instanceof CommandStatus.OK)) {
            removeAllCommands();
        }
        return result;
    }
}
