/*
 * Sends a reply to an existing message in two stages. The constructor queues a
 * GetMailMessageCommand for the message id. Once that command finishes with an OK status and
 * non-null content, onExecuteCommand builds reply parameters from the content. It then queues the
 * send command that the mailbox's transport creates. If the fetch is not OK or returns no content,
 * nothing is sent.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import ru.pelraro.fragments.mailbox.newmail.ReplyQuoteFormatter;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.util.FallbackString;

public class SendReplyCommand extends CommandRequestFactory {
    private final String messageId;
    private final String quotePrefix;

    public SendReplyCommand(Context context, MailboxContext mailboxContext, String messageId, String quotePrefix) {
        super(context, mailboxContext);
        this.messageId = messageId;
        this.quotePrefix = quotePrefix;
        addCommand(new GetMailMessageCommand(context, mailboxContext, new GetMailMessageCommand.MailContentParams(messageId, getLogin()), RequestInitiator.MANUAL));
    }

    @SuppressWarnings("unchecked")
    @Override
    @CheckForNull
    @Nullable
    protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
        T response = super.onExecuteCommand(command, executors);
        if (command instanceof GetMailMessageCommand) {
            GetMailMessageCommand getMailMessageCommand = (GetMailMessageCommand) command;
            // The cast to CommandStatus.OK below relies on statusOK() having accepted the result.
            if (getMailMessageCommand.statusOK()) {
                MailMessageContent mailMessageContent =((CommandStatus.OK<MailMessageContent>) command.getResult()).getData();
                if (mailMessageContent != null) {
                    // Uses the fetch command's mailbox context, so the reply goes out through the
                    // same account and transport the message was read with.
                    MailboxContext mailboxContext = getMailMessageCommand.getMailboxContext();
                    String login = mailboxContext.getProfile().getLogin();
                    SendMessagePersistParamsImpl params = SendMessagePersistParamsImpl.createInstance();
                    params.setSendMessageType(SendMessageType.REPLY);
                    params.setSendMessageReason(SendMessageReason.NEW_MAIL);
                    params.setSendingModeMessageId(messageId);
                    // The quote prefix goes before the formatted quote, and the combined plain
                    // text is converted to HTML, which escapes markup characters in the quoted
                    // text.
                    params.setMessageBodyHtml(Html.toHtml(new SpannableString(quotePrefix + ReplyQuoteFormatter.format(mContext, mailMessageContent, login))));
                    // The reply is addressed to the original message's reply-to value.
                    params.setTo(mailMessageContent.getReplyTo());
                    // The login is set to the account login read above.
                    params.setLogin(login);
                    // The subject is wrapped so that the localized empty-subject string can stand
                    // in for it as the default.
                    params.setSubject(new FallbackString(mailMessageContent.getSubject()).withDefault(mContext.getString(com.my.mail.R.string.mailbox_mailmessage_empty_subject)).get());
                    addCommand(mailboxContext.getTransport().createSendCommand(getContext(), mailboxContext, params, null));
                }
            }
        }
        return response;
    }

}
