/*
 * Builds the server request commands a mailbox uses over the legacy HTTP protocol. Listing
 * folders, search and suggestions, moving, spam marking, cleaning a folder and folder login or
 * logout each map to one command built from the MailboxContext. Sending goes through a table of
 * factories filled in the constructor and keyed by send type and send reason. createSendCommand
 * looks up the pair from SendMessageParams, and the chosen factory copies those params into a
 * type-specific editable parameter object before wrapping it in the matching send command.
 */
package ru.pelraro.mailbox.content.impl;

import android.content.Context;

import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AdsListCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.DelayResolver;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.SearchSuggestionsCommand;
import ru.pelraro.mailbox.cmd.attachments.SendAttachmentsCommand;
import ru.pelraro.mailbox.cmd.sendmessage.DraftEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftNewEditSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.DraftSendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.DraftReplySendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ForwardSendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.RedirectParams;
import ru.pelraro.mailbox.cmd.sendmessage.RedirectSendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMailParameters;
import ru.pelraro.mailbox.cmd.sendmessage.ReplySendMessageCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailEditableParameters;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParametersImpl;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.cmd.sendmessage.SendNewMailSendMessageCmd;
import ru.pelraro.mailbox.cmd.server.CleanFolder;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.DirectoriesListLegacyRequest;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommandLegacyImpl;
import ru.pelraro.mailbox.cmd.server.FoldersLogoutLegacyCommand;
import ru.pelraro.mailbox.cmd.server.LegacyGetSuggestionsCommand;
import ru.pelraro.mailbox.cmd.server.MoveMessage;
import ru.pelraro.mailbox.cmd.server.MoveMessagesCommand;
import ru.pelraro.mailbox.cmd.server.NoSpam;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.SearchMailsRequestCommand;
import ru.pelraro.mailbox.cmd.server.SmartLoadCommand;
import ru.pelraro.mailbox.cmd.server.SpamAbuse;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessageParams;

public class LegacyHttpTransport extends HttpTransport {

    /**
     * Lookup table from a (SendMessageType, SendMessageReason) pair to its factory; it is filled
     * once in the constructor and afterwards only read by createSendCommand.
     */
    private final SendCommandFactoryBuilder mSendCommandFactoryBuilder = new SendCommandFactoryBuilder();

    public LegacyHttpTransport() {
        mSendCommandFactoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.NEW_MAIL, new SendCommandNewMailNewMailFactory());
        // NEW_MAIL with reason DRAFT shares the draft-editing factory used by DRAFT/DRAFT at the
        // end, so it builds a DraftSendMessageCmd on DraftEditSendMailParameters rather than a
        // SendNewMailSendMessageCmd.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.NEW_MAIL, SendMessageReason.DRAFT, new SendCommandDraftFactory());

        // REPLY, REPLY_ALL and SMART_REPLY are all wired to the same two reply factory classes
        // with the DEFAULT delay; each registration gets its own instance, but the instances
        // behave identically.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.NEW_MAIL, new SendCommandReplyNewMailFactory(DelayResolver.DEFAULT));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY, SendMessageReason.DRAFT, new SendCommandReplyDraftFactory(DelayResolver.DEFAULT));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY_ALL, SendMessageReason.NEW_MAIL, new SendCommandReplyNewMailFactory(DelayResolver.DEFAULT));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REPLY_ALL, SendMessageReason.DRAFT, new SendCommandReplyDraftFactory(DelayResolver.DEFAULT));

        mSendCommandFactoryBuilder.addFactory(SendMessageType.SMART_REPLY, SendMessageReason.NEW_MAIL, new SendCommandReplyNewMailFactory(DelayResolver.DEFAULT));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.SMART_REPLY, SendMessageReason.DRAFT, new SendCommandReplyDraftFactory(DelayResolver.DEFAULT));
        // SMART_REPLY_CHOICE is the only type whose factories get
        // DelayResolver.SMART_REPLY_CHOICE; the resolver is stored in the factory and handed to
        // every reply command it builds.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.SMART_REPLY_CHOICE, SendMessageReason.NEW_MAIL, new SendCommandReplyNewMailFactory(DelayResolver.SMART_REPLY_CHOICE));
        mSendCommandFactoryBuilder.addFactory(SendMessageType.SMART_REPLY_CHOICE, SendMessageReason.DRAFT, new SendCommandReplyDraftFactory(DelayResolver.SMART_REPLY_CHOICE));

        // Only the NEW_MAIL reason is registered for REDIRECT.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.REDIRECT, SendMessageReason.NEW_MAIL, new SendCommandRedirectNewMailFactory());

        mSendCommandFactoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.NEW_MAIL, new SendCommandForwardNewMailFactory());
        // A forward saved as a draft is sent through DraftSendMessageCmd with
        // DraftNewEditSendMailParameters, not through ForwardSendMessageCmd.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.FORWARD, SendMessageReason.DRAFT, new SendCommandForwardDraftFactory());

        // DRAFT with reason NEW_MAIL uses DraftSendMailParameters, while DRAFT with reason DRAFT
        // uses DraftEditSendMailParameters; both end in DraftSendMessageCmd.
        mSendCommandFactoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.NEW_MAIL, new SendCommandDraftNewMailFactory());
        mSendCommandFactoryBuilder.addFactory(SendMessageType.DRAFT, SendMessageReason.DRAFT, new SendCommandDraftFactory());
    }

    @Override
    public Command<?, ?> createLoadFoldersCommand(Context context, MailboxContext mailboxContext) {
        return new DirectoriesListLegacyRequest(context, new DirectoriesListLegacyRequest.Params(mailboxContext));
    }

    @Override
    public CommandGroup createSendCommand(Context context,
                                          MailboxContext mailboxContext,
                                          SendMessageParams params,
                                          ProgressListener<SendAttachmentsCommand.Progress> progressListener) {
        // The factory is picked by the type and reason carried in params, and a new CommandGroup
        // is built on each call, with progressListener attached to its parameters.
        return mSendCommandFactoryBuilder.getFactory(params.getSendMessageType(), params.getSendMessageReason())
                .createSendCommand(context, mailboxContext, params, progressListener);
    }

    @Override
    public Command<?, ?> createSearchCommand(Context context, MailboxContext mailboxContext, int page, int rowsLimit,
                                             int skip, int approxPageSize, MailboxSearch mailboxSearch) {
        // The server page size is fixed at 100 rows here, whatever approxPageSize says.
        int pageSize = 100;
        // page and skip are added as a row offset and turned into a 1-based page number by integer
        // division. An offset of 0 to 99 gives page 1 and 100 to 199 gives page 2; for example,
        // page 150 with skip 30 gives (150 + 30 + 100) / 100 = 2.
        int pageNum = (page + skip + pageSize) / pageSize;
        // approxPageSize is passed on unchanged, next to the computed page number and the fixed
        // size.
        SearchMailsRequestCommand.Params params = new SearchMailsRequestCommand.Params(mailboxContext, pageNum, pageSize, approxPageSize, mailboxSearch);
        return new SearchMailsRequestCommand(context, params);
    }

    @Override
    public Command<?, ?> createSearchSuggestionsCommand(Context context, MailboxContext mailboxContext) {
        return new SearchSuggestionsCommand(context, mailboxContext);
    }

    @Override
    public AdsListCommand createGetSearchSuggestionsCmd(Context context, MailboxContext mailboxContext, String query) {
        // The legacy suggestions request is built first and handed to AdsListCommand as its inner
        // command, along with the same context and mailbox.
        LegacyGetSuggestionsCommand suggestionsCommand = new LegacyGetSuggestionsCommand(context, new LegacyGetSuggestionsCommand.Params(mailboxContext, query));
        return new AdsListCommand(context, mailboxContext, suggestionsCommand);
    }

    @Override
    public Command<?, ?> createSmartLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
        return new SmartLoadCommand();
    }

    @Override
    public Command<?, ?> createBatchSmartLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
        return new SmartLoadCommand();
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext mailboxContext, MailBoxFolder destination, String[] messageIds) {
        // Only the destination folder's id is sent, so destination must not be null. The cast to
        // the raw Command type lets the move command be returned as Command<?, ? extends
        // CommandStatus<?>> without the compiler checking its result type.
        return (Command) new MoveMessagesCommand(context, new MoveMessage.Params(mailboxContext, destination.getId(), messageIds));
    }

    @Override
    public Command<?, ? extends CommandStatus<?>>  createMarkSpamCommand(Context context, MailboxContext mailboxContext, String[] messageIds) {
        // Spam marking, like the not-spam command below, takes only the mailbox and the message
        // ids; no source or target folder is passed.
        return new SpamAbuse(context, new SpamAbuse.Params(mailboxContext, messageIds));
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext mailboxContext, String[] messageIds) {
        return new NoSpam(context, new NoSpam.Params(mailboxContext, messageIds));
    }

    @Override
    public Command<?, ?> createClearFolderCommand(Context context, MailboxContext mailboxContext, long id) {
        // The folder to clean is identified only by its numeric id.
        return new CleanFolder(context, new CleanFolder.Params(mailboxContext, id));
    }

    @Override
    public Command<?, ?> createFolderLoginCmd(Context context, MailboxContext mailboxContext, FolderLoginParams params) {
        return new FolderLoginCommandLegacyImpl(context, new FolderLoginCommandLegacyImpl.Params(mailboxContext, params));
    }

    @Override
    public Command<?, ?> createFoldersLogoutCmd(Context context, MailboxContext mailboxContext) {
        return new FoldersLogoutLegacyCommand(context, new FoldersLogoutLegacyCommand.Params(mailboxContext));
    }

    /**
     * Serves NEW_MAIL/DRAFT and DRAFT/DRAFT. The message is sent as an edit of an existing draft
     * through DraftEditSendMailParameters, with the default delay.
     */
    private static class SendCommandDraftFactory extends HttpSendCommandFactory {
        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> progressListener) {
            SendMailEditableParameters targetSendMailParams = new DraftEditSendMailParameters(mailboxContext);
            targetSendMailParams.setProgressListener(progressListener);
            map(params, targetSendMailParams);
            return new DraftSendMessageCmd(context, mailboxContext, targetSendMailParams, DelayResolver.DEFAULT);
        }
    }

    /**
     * Serves FORWARD/NEW_MAIL: the copied fields travel in ForwardSendMailParameters into a
     * ForwardSendMessageCmd with the default delay.
     */
    private static class SendCommandForwardNewMailFactory extends HttpSendCommandFactory {
        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> progressListener) {
            SendMailEditableParameters targetSendMailParams = new ForwardSendMailParameters(mailboxContext);
            targetSendMailParams.setProgressListener(progressListener);
            map(params, targetSendMailParams);
            return new ForwardSendMessageCmd(context, mailboxContext, targetSendMailParams, DelayResolver.DEFAULT);
        }
    }

    /**
     * Serves REDIRECT/NEW_MAIL, the only redirect registration, using RedirectParams and
     * RedirectSendMessageCmd.
     */
    private static class SendCommandRedirectNewMailFactory extends HttpSendCommandFactory {
        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> progressListener) {
            SendMailEditableParameters targetSendMailParams = new RedirectParams(mailboxContext);
            targetSendMailParams.setProgressListener(progressListener);
            map(params, targetSendMailParams);
            return new RedirectSendMessageCmd(context, mailboxContext, targetSendMailParams, DelayResolver.DEFAULT);
        }
    }

    /**
     * Serves DRAFT/NEW_MAIL. It differs from SendCommandDraftFactory only in building
     * DraftSendMailParameters instead of DraftEditSendMailParameters.
     */
    private static class SendCommandDraftNewMailFactory extends HttpSendCommandFactory {

        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> progressListener) {
            SendMailEditableParameters targetSendMailParams = new DraftSendMailParameters(mailboxContext);
            targetSendMailParams.setProgressListener(progressListener);
            map(params, targetSendMailParams);
            return new DraftSendMessageCmd(context, mailboxContext, targetSendMailParams, DelayResolver.DEFAULT);
        }
    }

    /**
     * Reply factory for the DRAFT reason. Its delay resolver is fixed at construction, so this one
     * class serves both the DEFAULT and the SMART_REPLY_CHOICE registrations.
     */
    private static class SendCommandReplyDraftFactory extends HttpSendCommandFactory {

        /**
         * Resolver chosen at registration and passed to every DraftReplySendMessageCmd this
         * factory builds.
         */
        private final DelayResolver mDelay;

        private SendCommandReplyDraftFactory(DelayResolver delay) {
            mDelay = delay;
        }

        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> progressListener) {
            SendMailEditableParameters targetSendMailParams = new DraftReplySendMailParameters(mailboxContext);
            targetSendMailParams.setProgressListener(progressListener);

            map(params, targetSendMailParams);
            return new DraftReplySendMessageCmd(context, mailboxContext, targetSendMailParams, mDelay);
        }
    }

    /**
     * Reply factory for the NEW_MAIL reason, used by REPLY, REPLY_ALL, SMART_REPLY and
     * SMART_REPLY_CHOICE; it differs from the draft variant only in its parameter and command
     * classes.
     */
    private static class SendCommandReplyNewMailFactory extends HttpSendCommandFactory {
        /**
         * Resolver chosen at registration and passed to every ReplySendMessageCmd this factory
         * builds.
         */
        private final DelayResolver mDelay;

        private SendCommandReplyNewMailFactory(DelayResolver delay) {
            mDelay = delay;
        }

        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> progressListener) {
            SendMailEditableParameters targetSendMailParams = new ReplySendMailParameters(mailboxContext);
            targetSendMailParams.setProgressListener(progressListener);
            map(params, targetSendMailParams);
            return new ReplySendMessageCmd(context, mailboxContext, targetSendMailParams, mDelay);
        }
    }

    /**
     * Serves FORWARD/DRAFT: the forward is sent as a draft command on
     * DraftNewEditSendMailParameters with the default delay.
     */
    private static class SendCommandForwardDraftFactory extends HttpSendCommandFactory {
        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext, SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> progressListener) {
            SendMailEditableParameters targetSendMailParams = new DraftNewEditSendMailParameters(mailboxContext);
            targetSendMailParams.setProgressListener(progressListener);
            map(params, targetSendMailParams);
            return new DraftSendMessageCmd(context, mailboxContext, targetSendMailParams, DelayResolver.DEFAULT);
        }
    }

    /**
     * Serves NEW_MAIL/NEW_MAIL, the plain compose path, using SendMailParametersImpl and
     * SendNewMailSendMessageCmd.
     */
    private static class SendCommandNewMailNewMailFactory extends HttpSendCommandFactory {
        @Override
        public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext,
                                              SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> progressListener) {
            SendMailEditableParameters targetSendMailParams = new SendMailParametersImpl(mailboxContext);
            targetSendMailParams.setProgressListener(progressListener);
            map(params, targetSendMailParams);
            return new SendNewMailSendMessageCmd(context, mailboxContext, targetSendMailParams, DelayResolver.DEFAULT);
        }
    }

    /**
     * Base for every factory above. Each subclass creates its own editable parameter type, sets
     * the progress listener on it, calls map to copy the shared fields, then wraps the result in a
     * send command.
     */
    private abstract static class HttpSendCommandFactory implements SendCommandFactoryBuilder.SendCommandFactory {

        /**
         * Copies the compose fields one to one, except that the login becomes the account and the
         * attachments come from src.createAttachmentsEditor(), called once per mapping. The
         * progress listener is not copied here, which is why each factory sets it on dst itself.
         */
        protected void map(SendMessageParams src, SendMailEditableParameters dst) {
            dst.setSendingModeMessageId(src.getSendingModeMessageId());
            dst.setBundleMessageId(src.getBundleMessageId());
            dst.setMessageBodyPlain(src.getMessageBodyPlain());
            dst.setMessageBodyHtml(src.getMessageBodyHtml());
            dst.setSubject(src.getSubject());
            dst.setCc(src.getCc());
            dst.setBcc(src.getBcc());
            dst.setTo(src.getTo());
            dst.setFrom(src.getFrom());
            dst.setAccount(src.getLogin());
            dst.setAttachmentsEditor(src.createAttachmentsEditor());
            dst.setHasInlineAttaches(src.isHasInlineAttaches());
        }

    }
}
