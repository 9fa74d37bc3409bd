package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.server.AllFoldersLogoutCommand;
import ru.pelraro.mailbox.cmd.server.BatchSmartStatusCommand;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommandImpl;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailboxContext;

/**
 * The api/v1 ("tornado") transport. Where the api/v1 API has a request of its own (folder login
 * and logout) it builds that; every other command is built as by the legacy transport, whose
 * requests already go to api/v1 where one exists.
 */
public class TornadoHttpTransport extends LegacyHttpTransport {

    @Override
    public Command<?, ?> createFolderLoginCmd(Context context, MailboxContext mailboxContext, FolderLoginParams params) {
        return new FolderLoginCommandImpl(context, new FolderLoginCommandImpl.Params(mailboxContext, params));
    }

    /**
     * Closes every password-protected folder of the account that this session opened.
     */
    @Override
    public Command<?, ?> createFoldersLogoutCmd(Context context, MailboxContext mailboxContext) {
        return new AllFoldersLogoutCommand(context, mailboxContext);
    }

    @Override
    public Command<?, ?> createSmartLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new BatchSmartStatusCommand(context, params, initiator);
    }

    @Override
    public Command<?, ?> createBatchSmartLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new BatchSmartStatusCommand(context, params, initiator);
    }

    /**
     * With threads on, a message or thread list is loaded by the smart load, which brings threads
     * and messages in one go; the list takes the items of its kind.
     */
    public Command<?, ?> createLoadMessagesSmartCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new BatchSmartStatusCommand(context, params, initiator, MailMessage.class);
    }

    public Command<?, ?> createLoadThreadsSmartCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new BatchSmartStatusCommand(context, params, initiator, MailThread.class);
    }
}
