package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Sends the server the "not spam" marks made offline: the mails with a pending spam change that
 * were taken out of the spam folder.
 */
public class MarkNoSpamRequest extends MarkSpamRequest {

    public MarkNoSpamRequest(Context context, MailboxContext mailboxContext, boolean batchMode) {
        super(context, mailboxContext, batchMode);
    }

    @Override
    boolean isReported(MailMessage message) {
        return message.getFolderId() != SPAM_FOLDER_ID;
    }

    @Override
    protected Command<?, ? extends CommandStatus<?>> createChunkCommand(MailMessage... messages) {
        return getMailboxContext().getTransport().createMarkNoSpamCommand(getContext(), getMailboxContext(), idsOf(messages));
    }
}
