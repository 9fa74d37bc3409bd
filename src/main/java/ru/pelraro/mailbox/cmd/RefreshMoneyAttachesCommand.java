package ru.pelraro.mailbox.cmd;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * Loads a letter with money transfers from the server again, so the states of its transfers
 * (sent, cancelled, expired) shown to the user are the server's.
 */
public class RefreshMoneyAttachesCommand extends CommandGroup {

    private final String mMessageId;
    private final String mFrom;

    public RefreshMoneyAttachesCommand(Context context, MailboxContext mailboxContext, String messageId, String from) {
        mMessageId = messageId;
        mFrom = from;
        GetMailMessageCommand.MailContentParams params = new GetMailMessageCommand.MailContentParams(messageId,
                String.valueOf(mailboxContext.getFolderId()));
        addCommand(new GetMailMessageCommand(context, mailboxContext, params, RequestInitiator.STANDARD));
    }

    public String getMessageId() {
        return mMessageId;
    }

    /**
     * The sender of the transfers.
     */
    public String getFrom() {
        return mFrom;
    }
}
