package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.content.Context;

import java.io.OutputStream;
import java.util.List;

import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.AdsListCommand;
import ru.pelraro.mailbox.cmd.FileTransferContract;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.attachments.SendAttachmentsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.util.bitmapfun.upgrade.PreviewSource;

/**
 * Factory for the commands of one mail protocol; each method builds a command and does not run it.
 */
public interface Transport {

    boolean logout(Context context, Account account);

    /**
     * Create -- Create command for unsubscribing from messages
     *
     * @param context    Context
     * @param contractor MailboxContext
     * @param messageId  Message identification
     * @return Command {@link ru.pelraro.mailbox.cmd.Command}
     */
    Command<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context,
                                                                    MailboxContext contractor, String[] messageId);

    /**
     * Create -- Create command for marking messages as spam
     *
     * @param context    Context
     * @param contractor MailboxContext
     * @param messageId  Message identification
     * @return Command {@link ru.pelraro.mailbox.cmd.Command}
     */
    Command<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context,
                                                                 MailboxContext contractor, String[] messageId);

    /**
     * Create -- Create command for marking messages as not spam
     *
     * @param context    Context
     * @param contractor MailboxContext
     * @param messageId  Message identification
     * @return Command {@link ru.pelraro.mailbox.cmd.Command}
     */
    Command<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context,
                                                                   MailboxContext contractor,
                                                                   String[] messageId);

    /**
     * Create -- Create command for moving messages
     *
     * @param context    Context
     * @param contractor MailboxContext
     * @param folder     Destination folder
     * @param messageId  Message identification
     * @return Command {@link Command}
     */
    Command<?, ? extends CommandStatus<?>> createMoveCommand(Context context,
                                                             MailboxContext contractor, MailBoxFolder folder,
                                                             String[] messageId);

    /**
     * Create -- Create command for load details for message such as attachments and body content
     *
     * @param context    Context
     * @param contractor MailboxContext
     * @param messageID  Message identification
     * @param initiator  Initiator of request
     * @return Command {@link Command}
     */
    Command<?, ?> createLoadMessageContentCommand(Context context,
                                                  MailboxContext contractor, String messageID, RequestInitiator initiator);

    /**
     * Create -- Create command for loading attach
     *
     * @param context          Context
     * @param contractor       MailboxContext
     * @param messageID        Message identification
     * @param attachID         Attach identification
     * @param info             Attach information {@link AttachInformation}
     * @param progressListener Listener for progress loading
     * @return Command {@link Command}
     */
    Command<?, ?> createLoadAttachCmd(Context context, MailboxContext contractor, String messageID,
                                      String attachID, AttachInformation info, ProgressListener<FileTransferContract.Progress> progressListener);

    /**
     * Sending returns a group, so attachment uploads and the send itself run as several commands
     * reporting upload progress.
     */
    CommandGroup createSendCommand(Context context, MailboxContext contractor, SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> progressListener);

    /**
     * Lets callers reject ids the protocol cannot address before building a command.
     */
    boolean isValidMessageId(String messageId);

    Command<?, ?> createLoadFoldersCommand(Context context, MailboxContext contractor);

    Command<?, ?> createFolderLoginCmd(Context context, MailboxContext contractor, FolderLoginParams params);

    Command<?, ?> createFoldersLogoutCmd(Context context, MailboxContext contractor);

    Command<?, ?> createClearFolderCommand(Context context, MailboxContext contractor, long folderId);

    /**
     * Create search command.
     *
     * @param context        Context
     * @param contractor     MailboxContext
     * @param numFailed      Number of failed commands.
     * @param numSucceeded   Number of succeeded commands.
     * @param successRateMin Minimum of success rate.
     * @param successRateMax Maximum of success rate.
     * @param query          {@link MailboxSearch}
     * @return Command {@link Command}
     */
    Command<?, ?> createSearchCommand(Context context, MailboxContext contractor, int numFailed, int numSucceeded,
                                      int successRateMin, int successRateMax, MailboxSearch query);

    /**
     * Create command for load threads
     *
     * @param context      Context
     * @param requestParam Request parameters
     * @param initiator    Initiator of request {@link ru.pelraro.mailbox.cmd.server.RequestInitiator}
     * @return Command {@link Command}
     */
    Command<?, ?> createLoadThreadsRequestCommand(Context context, LoadMailsParams<Long> requestParam, RequestInitiator initiator);

    /**
     * Create command for load messages
     *
     * @param context      Context
     * @param requestParam Request parameters
     * @param initiator    Initiator of request {@link ru.pelraro.mailbox.cmd.server.RequestInitiator}
     * @return Command {@link Command}
     */
    Command<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> requestParam, RequestInitiator initiator);

    /**
     * Both smart-load variants take the same parameters as the plain thread and message loads, so
     * callers can swap between them without other changes.
     */
    Command<?, ?> createSmartLoadCommand(Context context, LoadMailsParams<Long> requestParam, RequestInitiator initiator);

    Command<?, ?> createBatchSmartLoadCommand(Context context, LoadMailsParams<Long> requestParam, RequestInitiator initiator);

    Command<?, ?> createSearchSuggestionsCommand(Context context, MailboxContext contractor);

    /**
     * Returns a list because syncing may need several commands; onlyFolders limits the sync to
     * folder changes.
     */
    List<Command<?, ?>> createSyncChangesCommands(Context context, MailboxContext contractor, boolean onlyFolders);

    AdsListCommand createGetSearchSuggestionsCmd(Context context, MailboxContext mailboxContext, String suggestion);

    /**
     * The preview is written into the caller's stream; the caller owns and closes it.
     */
    LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext, PreviewSource source, OutputStream outputStream);
}
