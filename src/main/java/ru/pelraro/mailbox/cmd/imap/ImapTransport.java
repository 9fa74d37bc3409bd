/*
 * Maps each mailbox transport operation to an IMAP command object. Sending is table-driven: an
 * instance initializer registers one factory for each pair of message type and send reason, and
 * createSendCommand looks the factory up from the request. Each factory copies the request into
 * its own parameter class and wraps it in a matching send command with a delay resolved at
 * creation time. Some operations have no IMAP form: they either return a NoOpCommand or throw.
 * Logout removes the account and clears the session cache at once, then runs the IMAP logout
 * command later on the main thread.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.AdsListCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.DelayResolver;
import ru.pelraro.mailbox.cmd.FileTransferContract;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkNoSpamRequest;
import ru.pelraro.mailbox.cmd.MarkSpamRequest;
import ru.pelraro.mailbox.cmd.MoveFlaggedFoldersCommand;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.attachments.SendAttachmentsCommand;
import ru.pelraro.mailbox.cmd.sendmessage.DraftEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftNewEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParametersImpl;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.NoOpCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SessionlessPreviewCommand;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.SendCommandFactoryBuilder;
import ru.pelraro.util.bitmapfun.upgrade.PreviewSource;

public class ImapTransport implements Transport {

    /**
     * Holds the send-factory table. It is filled by the instance initializer below, which runs
     * before any constructor body, so the table is complete before createSendCommand can be
     * called.
     */
    private final SendCommandFactoryBuilder factoryBuilder = new SendCommandFactoryBuilder();

    {
        // Each of the seven message types is registered twice, once for a fresh send (NEW_MAIL)
        // and once for a send from a saved draft (DRAFT), for 14 entries in all. A new mail coming
        // from a draft shares DraftEditSendFactory with draft edits.
        factoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.NEW_MAIL, new NewMailSendFactory());
        factoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.DRAFT, new DraftEditSendFactory());
        // REPLY, REPLY_ALL and SMART_REPLY all use the same reply factories with the default
        // delay. Only the message type differs for these three.
        factoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.NEW_MAIL, new ReplySendFactory(DelayResolver.DEFAULT));
        factoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.DRAFT, new DraftReplySendFactory(DelayResolver.DEFAULT));
        factoryBuilder.addFactory(SendMessageType.REPLY_ALL, SendMessageReason.NEW_MAIL, new ReplySendFactory(DelayResolver.DEFAULT));
        factoryBuilder.addFactory(SendMessageType.REPLY_ALL, SendMessageReason.DRAFT, new DraftReplySendFactory(DelayResolver.DEFAULT));
        factoryBuilder.addFactory(SendMessageType.SMART_REPLY, SendMessageReason.NEW_MAIL, new ReplySendFactory(DelayResolver.DEFAULT));
        factoryBuilder.addFactory(SendMessageType.SMART_REPLY, SendMessageReason.DRAFT, new DraftReplySendFactory(DelayResolver.DEFAULT));
        // SMART_REPLY_CHOICE uses the same factory classes as the other replies, but passes a
        // different delay resolver.
        factoryBuilder.addFactory(SendMessageType.SMART_REPLY_CHOICE, SendMessageReason.NEW_MAIL, new ReplySendFactory(DelayResolver.SMART_REPLY_CHOICE));
        factoryBuilder.addFactory(SendMessageType.SMART_REPLY_CHOICE, SendMessageReason.DRAFT, new DraftReplySendFactory(DelayResolver.SMART_REPLY_CHOICE));
        factoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.NEW_MAIL, new ForwardSendFactory());
        factoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.DRAFT, new ForwardDraftSendFactory());
        // Saving a new draft builds DraftSendMailParameters and sends them with
        // SendMessageCommand. Saving over an existing draft goes through the edit factory instead.
        factoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.NEW_MAIL, new DraftNewMailSendFactory());
        factoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.DRAFT, new DraftEditSendFactory());
    }

    @Override
    public boolean isValidMessageId(String id) {
        // A new converter is created on each call, and it alone decides whether the id is valid.
        return new ImapValuesConverter().isValid(id);
    }

    @Override
    public Command<?, ?> createLoadFoldersCommand(Context context, MailboxContext mailboxContext) {
        return new LoadFoldersCommand(context, mailboxContext);
    }

    @Override
    public Command<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new LoadMessagesCommand(context, params, initiator);
    }

    @Override
    public Command<?, ?> createLoadMessageContentCommand(Context context, MailboxContext mailboxContext, String messageId, RequestInitiator initiator) {
        return new LoadMessageContentCommand(context, mailboxContext, messageId);
    }

    @Override
    public Command<?, ?> createLoadAttachCmd(Context context,
                                             MailboxContext mailboxContext,
                                             String messageId,
                                             String partId,
                                             AttachInformation info,
                                             ProgressListener<FileTransferContract.Progress> progressListener) {
        // The attach info must really be an Attach; any other implementation fails here with a
        // ClassCastException.
        return new LoadAttachCommand(context, mailboxContext, messageId, partId, (Attach) info, progressListener);
    }

    @Override
    public List<Command<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean batchMode) {
        // Returns a fixed-size list of four commands in this order: sync changes, mark spam, mark
        // not spam, then move flagged folders. batchMode is passed to the last three commands
        // only. Because Arrays.asList is used, callers cannot add to or remove from the list.
        return Arrays.asList((Command<?, ?>) new SyncChangesCommand(context, mailboxContext), new MarkSpamRequest(context, mailboxContext, batchMode),
                new MarkNoSpamRequest(context, mailboxContext, batchMode), new MoveFlaggedFoldersCommand(context, mailboxContext, batchMode));
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext mailboxContext, MailBoxFolder destination, String... ids) {
        // A destination id of -1 selects the default-folder move, which is not given the
        // destination at all. Any other id moves the messages into that folder.
        return destination.getId() != -1 ? new MoveToFolderCommand(context, mailboxContext, destination, ids) : new MoveToDefaultFolderCommand(context, mailboxContext, ids);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext mailboxContext, String... ids) {
        return new MarkSpamCommand(context, mailboxContext, ids);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext mailboxContext, String... ids) {
        return new MarkNoSpamCommand(context, mailboxContext, ids);
    }

    @Override
    public Command<?, ?> createClearFolderCommand(Context context, MailboxContext mailboxContext, long folderId) {
        return new ClearFolderCommand(context, mailboxContext, folderId);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext mailboxContext, String... ids) {
        // Unsubscribe has no IMAP form, so callers must not request it for IMAP accounts.
        throw new RuntimeException("Not supported for IMAP");
    }

    @Override
    public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressListener listener) {
        // The message type and send reason on the request choose the factory registered in the
        // instance initializer.
        return factoryBuilder.getFactory(params.getSendMessageType(), params.getSendMessageReason()).createSendCommand(context, mailboxContext, params, listener);
    }

    @Override
    public Command<?, ?> createSearchCommand(Context context, MailboxContext mailboxContext, int prevLoadedSize, int pageSize, int loadMorePagesIfEmpty, int loadLarge, MailboxSearch mailboxSearch) {
        // The page is counted in fixed steps of 100, whatever pageSize is, using integer division.
        // For example, 0 already loaded and 0 extra gives (0+0+100)/100 = 1. With 250 loaded and
        // 30 extra it gives 380/100 = 3.
        int pageNumber = (prevLoadedSize + loadMorePagesIfEmpty + 100) / 100;
        return new SearchCommand(context, mailboxContext, pageNumber, pageSize, mailboxSearch);
    }

    @Override
    public Command<?, ?> createSearchSuggestionsCommand(Context context, MailboxContext profile) {
        throw new RuntimeException("Not supported for IMAP");
    }

    @Override
    public AdsListCommand createGetSearchSuggestionsCmd(Context context, MailboxContext profile, String url) {
        throw new RuntimeException("Not supported for IMAP");
    }

    @Override
    public LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext, PreviewSource previewSource, OutputStream outputStream) {
        // The preview is written straight to the caller's stream. Its request carries the source's
        // id, width and height together with the mailbox context.
        return new SessionlessPreviewCommand(outputStream, context, new LoadPreviewCommand.Params(mailboxContext, previewSource.getId(), previewSource.getWidth(), previewSource.getHeight()));
    }

    @Override
    public Command<?, ?> createLoadThreadsRequestCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        // Thread loading, smart loading, folder login/logout and batch smart loading have no IMAP
        // command. A NoOpCommand is returned for each, so callers still get a command object to
        // run.
        return new NoOpCommand();
    }

    @Override
    public Command<?, ?> createSmartLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new NoOpCommand();
    }

    @Override
    public Command<?, ?> createFolderLoginCmd(Context context, MailboxContext mailboxContext, FolderLoginParams paramsObject) {
        return new NoOpCommand();
    }

    @Override
    public Command<?, ?> createFoldersLogoutCmd(Context context, MailboxContext mailboxContext) {
        return new NoOpCommand();
    }

    @Override
    public Command<?, ?> createBatchSmartLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator initiator) {
        return new NoOpCommand();
    }

    @Override
    public boolean logout(final Context context, final Account account) {
        // The account is removed first, with no callback and no handler, so this method does not
        // wait for the removal to finish.
        Authenticator.getAccountManagerWrapper(context).removeAccount(account, null, null);
        final ArbiterProvider arbiterProvider = ArbiterProvider.getArbiter(context);
        // The arbiter may hold no session cache controller, which is why it is null-checked before
        // cached sessions are cleared.
        ImapSessionCacheController imapSessionCacheController = arbiterProvider.get(ImapSessionCacheController.class);
        if (imapSessionCacheController != null) {
            imapSessionCacheController.clear();
        }
        // The logout command runs later on the main looper, after this method has already
        // returned. Its mailbox context is rebuilt from the account name alone.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MailboxProfile profile = new MailboxProfile(account.name);
                BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);
                new ImapLogoutCommand(context, mailboxContext).execute(arbiterProvider);
            }
        });

        // Returns true in every case, without waiting for the removal or for the posted logout.
        return true;
    }

    /**
     * Holds the field copying shared by every send factory below. Each subclass differs only in
     * its parameter class, its command class and its delay resolver.
     */
    private abstract static class BaseSendFactory implements SendCommandFactoryBuilder.SendCommandFactory {

        /**
         * Copies every sendable field from the request into the command parameters. The
         * attachments editor is obtained from the request through createAttachmentsEditor, not
         * read from a stored field.
         */
        protected void copyParams(SendMessageParams params, SendMailEditableParameters cmdParams) {
            cmdParams.setSendingModeMessageId(params.getSendingModeMessageId());
            cmdParams.setBundleMessageId(params.getBundleMessageId());
            cmdParams.setMessageBodyPlain(params.getMessageBodyPlain());
            cmdParams.setMessageBodyHtml(params.getMessageBodyHtml());
            cmdParams.setSubject(params.getSubject());
            cmdParams.setCc(params.getCc());
            cmdParams.setBcc(params.getBcc());
            cmdParams.setTo(params.getTo());
            cmdParams.setFrom(params.getFrom());
            cmdParams.setAccount(params.getLogin());
            cmdParams.setAttachmentsEditor(params.createAttachmentsEditor());
            cmdParams.setHasInlineAttaches(params.isHasInlineAttaches());
        }
    }

    /**
     * Saves a brand-new draft. It uses draft parameters but the plain SendMessageCommand.
     */
    private static class DraftNewMailSendFactory extends BaseSendFactory {

        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params,
                                              ProgressListener<SendAttachmentsCommand.Progress> listener) {
            SendMailEditableParameters cmdParams = new DraftSendMailParameters(mailboxContext);
            cmdParams.setProgressListener(listener);
            copyParams(params, cmdParams);
            // The delay is resolved once, with the context, when the command is built, not when it
            // runs.
            return new SendMessageCommand(context, mailboxContext, cmdParams, DelayResolver.DEFAULT.resolve(context));
        }
    }

    /**
     * Sends a fresh forward with forward parameters and the default delay.
     */
    private static class ForwardSendFactory extends BaseSendFactory {

        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params,
                                              ProgressListener<SendAttachmentsCommand.Progress> listener) {
            SendMailEditableParameters cmdParams = new ForwardSendMailParameters(mailboxContext);
            cmdParams.setProgressListener(listener);
            copyParams(params, cmdParams);
            return new ForwardSendCommand(context, mailboxContext, cmdParams, DelayResolver.DEFAULT.resolve(context));
        }
    }

    /**
     * Handles a forward that was saved as a draft. It uses the new-edit draft parameters and
     * DraftNewSendCommand, not the forward command.
     */
    private static class ForwardDraftSendFactory extends BaseSendFactory {

        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params,
                                              ProgressListener<SendAttachmentsCommand.Progress> listener) {
            SendMailEditableParameters cmdParams = new DraftNewEditSendMailParameters(mailboxContext);
            cmdParams.setProgressListener(listener);
            copyParams(params, cmdParams);
            return new DraftNewSendCommand(context, mailboxContext, cmdParams, DelayResolver.DEFAULT.resolve(context));
        }
    }

    /**
     * Sends a reply that was saved as a draft. The delay resolver is chosen at registration, so
     * the smart-reply-choice entry gets its own delay.
     */
    private static class DraftReplySendFactory extends BaseSendFactory {

        private final DelayResolver resolver;

        private DraftReplySendFactory(DelayResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext,
                                              SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> listener) {
            SendMailEditableParameters cmdParams = new DraftReplySendMailParameters(mailboxContext);
            cmdParams.setProgressListener(listener);
            copyParams(params, cmdParams);
            return new DraftReplySendCommand(context, mailboxContext, cmdParams, resolver.resolve(context));
        }
    }

    /**
     * Saves or sends over an existing draft with the default delay. Two table entries map to this
     * factory.
     */
    private static class DraftEditSendFactory extends BaseSendFactory {

        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params,
                                              ProgressListener<SendAttachmentsCommand.Progress> listener) {
            SendMailEditableParameters cmdParams = new DraftEditSendMailParameters(mailboxContext);
            cmdParams.setProgressListener(listener);
            copyParams(params, cmdParams);
            return new DraftEditSendCommand(context, mailboxContext, cmdParams, DelayResolver.DEFAULT.resolve(context));
        }
    }

    /**
     * Sends a fresh reply of any reply type. Its delay comes from the resolver given at
     * registration.
     */
    private static class ReplySendFactory extends BaseSendFactory {

        private final DelayResolver resolver;

        private ReplySendFactory(DelayResolver resolver) {
            this.resolver = resolver;
        }

        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext,
                                              SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> listener) {
            SendMailEditableParameters cmdParams = new ReplySendMailParameters(mailboxContext);
            cmdParams.setProgressListener(listener);
            copyParams(params, cmdParams);
            return new ReplySendCommand(context, mailboxContext, cmdParams, resolver.resolve(context));
        }
    }

    /**
     * Sends a fresh new mail. The command class depends on whether the request carries a
     * sending-mode message id.
     */
    private static class NewMailSendFactory extends BaseSendFactory {

        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params,
                                              ProgressListener<SendAttachmentsCommand.Progress> listener) {
            SendMailEditableParameters cmdParams = new SendMailParametersImpl(mailboxContext);
            cmdParams.setProgressListener(listener);
            copyParams(params, cmdParams);
            // A letter from a draft (the draft's id its sending mode id) leaves Drafts once sent.
            return params.getSendingModeMessageId() != null ? new DraftEditSendCommand(context, mailboxContext, cmdParams, DelayResolver.DEFAULT.resolve(context))
                    : new SendMessageCommand(context, mailboxContext, cmdParams, DelayResolver.DEFAULT.resolve(context));
        }
    }
}
