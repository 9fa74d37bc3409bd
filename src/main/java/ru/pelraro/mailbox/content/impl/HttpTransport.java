package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.FileTransferContract;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkMailsCommand;
import ru.pelraro.mailbox.cmd.MarkNoSpamRequest;
import ru.pelraro.mailbox.cmd.MarkSpamRequest;
import ru.pelraro.mailbox.cmd.MarkThreadsSyncCommand;
import ru.pelraro.mailbox.cmd.MoveFlaggedFoldersCommand;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.SyncChangedMailsCommand;
import ru.pelraro.mailbox.cmd.SyncMovedThreadsCommand;
import ru.pelraro.mailbox.cmd.SyncUnsubscribeMessageRequest;
import ru.pelraro.mailbox.cmd.server.AccountLogoutCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadAttachRequest;
import ru.pelraro.mailbox.cmd.server.LoadMessageContentRequest;
import ru.pelraro.mailbox.cmd.server.LoadMessagesRequest;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.LoadThreadsRequest;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.UnsubscribeRequest;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.util.bitmapfun.upgrade.PreviewSource;

/**
 * What both HTTP transports (legacy cgi-bin and api/v1) build alike: the list, content and
 * attachment loads, the change sync, previews and logout. The rest each transport builds itself.
 */
public abstract class HttpTransport implements Transport {

    /**
     * Ends the server session, then removes the account. The logout request takes the session
     * before the account is gone and runs on its own; this returns at once.
     */
    @Override
    public boolean logout(Context context, Account account) {
        AccountLogoutCommand logoutCommand = new AccountLogoutCommand(context, new MailboxProfile(account.name));
        Authenticator.getAccountManagerWrapper(context).removeAccount(account, null, null);
        logoutCommand.execute(ArbiterProvider.getArbiter(context));
        return true;
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext mailboxContext, String[] messageIds) {
        return new UnsubscribeRequest(context, new UnsubscribeRequest.Params(mailboxContext, messageIds));
    }

    @Override
    public Command<?, ?> createLoadMessageContentCommand(Context context, MailboxContext mailboxContext, String messageId,
                                                         RequestInitiator initiator) {
        return new LoadMessageContentRequest(context, new LoadMessageContentRequest.Params(mailboxContext, messageId, initiator));
    }

    @Override
    public Command<?, ?> createLoadAttachCmd(Context context, MailboxContext mailboxContext, String from, String messageId,
                                             AttachInformation info, ProgressListener<FileTransferContract.Progress> progressListener) {
        return new LoadAttachRequest(context, new LoadAttachRequest.Params(mailboxContext, from, messageId, info), progressListener);
    }

    /**
     * Server message ids are not empty and hold no spaces; anything else (e.g. an id made up for a
     * message still being sent) has no server counterpart.
     */
    @Override
    public boolean isValidMessageId(String messageId) {
        return !TextUtils.isEmpty(messageId) && messageId.trim().equals(messageId) && !messageId.contains(" ");
    }

    /**
     * The local changes go in this order: moved and removed mails, flag changes of mails, moved
     * threads, flag changes of threads (sent from the folder a thread was moved to), spam marks,
     * folder moves, unsubscriptions.
     */
    @Override
    public List<Command<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean flag) {
        return Arrays.<Command<?, ?>>asList(new SyncChangedMailsCommand(context, mailboxContext),
                new MarkMailsCommand(context, mailboxContext, flag),
                new SyncMovedThreadsCommand(context, mailboxContext),
                new MarkThreadsSyncCommand(context, mailboxContext),
                new MarkSpamRequest(context, mailboxContext, flag),
                new MarkNoSpamRequest(context, mailboxContext, flag),
                new MoveFlaggedFoldersCommand(context, mailboxContext, flag),
                new SyncUnsubscribeMessageRequest(context, mailboxContext, flag));
    }

    @Override
    public Command<?, ?> createLoadThreadsRequestCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new LoadThreadsRequest(context, new LoadThreadsRequest.Params(params, initiator));
    }

    @Override
    public Command<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new LoadMessagesRequest(context, new LoadMessagesRequest.Params(params, initiator));
    }

    @Override
    public LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext, PreviewSource source,
                                                       OutputStream outputStream) {
        return new LoadPreviewCommand(outputStream, context,
                new LoadPreviewCommand.Params(mailboxContext, source.getId(), source.getWidth(), source.getHeight()));
    }
}
