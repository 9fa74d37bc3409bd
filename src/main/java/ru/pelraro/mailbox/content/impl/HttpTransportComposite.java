/*
 * Implements Transport by handing each command-factory call to one of two child HTTP transports, a
 * legacy one and a tornado one. Each child is created on first use and then reused by this
 * instance. Some operations are always sent to a fixed child. Message and thread list loading
 * choose a child by the profile's threads preference. The remaining operations ask
 * ResolveTransportStrategy, which checks the located configuration's new API list and otherwise
 * falls back to a preference-driven default. The composite builds no command itself; it returns
 * the one built by the chosen child.
 */
package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import java.io.OutputStream;
import java.util.List;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.AdsListCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.FileTransferContract;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.attachments.SendAttachmentsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.mailbox.content.Transport;
import ru.pelraro.util.bitmapfun.upgrade.PreviewSource;
import ru.pelraro.utils.Locator;

/**
 * Transport component that is used as proxy to child transports.
 * If the configuration doesn't enable the new API for an operation, the default strategy is used,
 * which picks the legacy transport unless the tornado transport is forced in preferences.
 */
public class HttpTransportComposite implements Transport {


    /**
     * Lazily created children stay null until the matching getter is first called; after that, the
     * same instance serves every later call on this composite.
     */
    private LegacyHttpTransport mLegacyHttpTransport;
    private TornadoHttpTransport mTornadoHttpTransport;

    /**
     * Builds the legacy child on the first call and returns the cached one afterwards. Every
     * legacy delegation goes through here, so nothing reads the field while it is null.
     */
    private LegacyHttpTransport getLegacy() {
        if (mLegacyHttpTransport == null) {
            mLegacyHttpTransport = new LegacyHttpTransport();
        }

        return mLegacyHttpTransport;
    }

    /**
     * Uses the same lazy pattern for the tornado child. The strategy constants reach it through
     * their self parameter, because as nested types they can call this private method.
     */
    private TornadoHttpTransport getTornado() {
        if (mTornadoHttpTransport == null) {
            mTornadoHttpTransport = new TornadoHttpTransport();
        }

        return mTornadoHttpTransport;
    }

    /**
     * Id validation is always answered by the legacy child, whatever the configuration or
     * preferences say.
     */
    @Override
    public boolean isValidMessageId(String messageId) {
        return getLegacy().isValidMessageId(messageId);
    }

    /**
     * Folder listing uses the FOLDERS key: it goes to tornado when the configuration lists FOLDERS
     * in its new API set, and otherwise to the DEFAULT choice.
     */
    @Override
    public Command<?, ?> createLoadFoldersCommand(Context context, MailboxContext mailboxContext) {
        return resolveChildTransport(context, ResolveTransportStrategy.FOLDERS)
                .createLoadFoldersCommand(context, mailboxContext);
    }

    /**
     * The profile's threads preference decides here, not the configuration. With threads enabled,
     * the tornado child builds its smart message-loading command; otherwise the legacy child
     * builds the plain request command. The profile is read through params' mailbox context, so
     * both must be non-null.
     */
    @Override
    public Command<?, ?> createLoadMessagesRequestCommand(Context context, LoadMailsParams<Long> params,
                                                          RequestInitiator requestInitiator) {
        if (ThreadPreferenceActivity.isThreadsEnabled(context, params.getMailboxContext().getProfile())) {
            return getTornado().createLoadMessagesSmartCommand(context, params, requestInitiator);
        }

        return getLegacy().createLoadMessagesRequestCommand(context, params, requestInitiator);
    }

    /**
     * Message body, attachment, sync and unsubscribe commands are always built by the legacy
     * child, with no configuration lookup.
     */
    @Override
    public Command<?, ?> createLoadMessageContentCommand(Context context, MailboxContext contextParams,
                                                         String messageBodyUri, RequestInitiator requestInitiator) {
        return getLegacy().createLoadMessageContentCommand(context, contextParams, messageBodyUri, requestInitiator);
    }

    @Override
    public Command<?, ?> createLoadAttachCmd(Context context, MailboxContext mailboxContext, String messageId,
                                             String attachId, AttachInformation attachInformation,
                                             ProgressListener<FileTransferContract.Progress> progressListener) {
        return getLegacy().createLoadAttachCmd(context, mailboxContext, messageId, attachId, attachInformation, progressListener);
    }

    @Override
    public List<Command<?, ?>> createSyncChangesCommands(Context context, MailboxContext mailboxContext, boolean forceFull) {
        return getLegacy().createSyncChangesCommands(context, mailboxContext, forceFull);
    }

    /**
     * Move, mark-spam and mark-not-spam share the MOVING_MESSAGES key, so listing that key in the
     * configuration moves all three to tornado together.
     */
    @Override
    public Command<?, ? extends CommandStatus<?>> createMoveCommand(Context context, MailboxContext mailboxContext,
                                                                    MailBoxFolder destFolder, String[] messageIds) {
        return resolveChildTransport(context, ResolveTransportStrategy.MOVING_MESSAGES)
                .createMoveCommand(context, mailboxContext, destFolder, messageIds);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMarkSpamCommand(Context context, MailboxContext mailboxContext,
                                                                        String[] messageIds) {
        return resolveChildTransport(context, ResolveTransportStrategy.MOVING_MESSAGES)
                .createMarkSpamCommand(context, mailboxContext, messageIds);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createMarkNoSpamCommand(Context context, MailboxContext mailboxContext,
                                                                          String[] messageIds) {
        return resolveChildTransport(context, ResolveTransportStrategy.MOVING_MESSAGES)
                .createMarkNoSpamCommand(context, mailboxContext, messageIds);
    }

    @Override
    public Command<?, ?> createClearFolderCommand(Context context, MailboxContext mailboxContext, long folderId) {
        return resolveChildTransport(context, ResolveTransportStrategy.CLEAR_FOLDER)
                .createClearFolderCommand(context, mailboxContext, folderId);
    }

    @Override
    public Command<?, ? extends CommandStatus<?>> createUnsubscribeCommand(Context context, MailboxContext mailboxContext, String[] messageIds) {
        return getLegacy().createUnsubscribeCommand(context, mailboxContext, messageIds);
    }

    /**
     * Sending uses MESSAGES_SEND. When that key is absent, DEFAULT still sends through tornado if
     * the force_new_send_api preference is set.
     */
    @Override
    public CommandGroup createSendCommand(Context context, MailboxContext mailboxContext,
                                          SendMessageParams params, ProgressListener<SendAttachmentsCommand.Progress> progressListener) {
        return resolveChildTransport(context, ResolveTransportStrategy.MESSAGES_SEND)
        		.createSendCommand(context, mailboxContext, params, progressListener);
    }

    /**
     * Message search, people search and suggestions each have their own key, so each can be moved
     * to tornado on its own.
     */
    @Override
    public Command<?, ?> createSearchCommand(Context context, MailboxContext mailboxContext, int page, int limit, int limitFrom, int countLimit, MailboxSearch search) {
        return resolveChildTransport(context, ResolveTransportStrategy.MESSAGES_SEARCH)
        		.createSearchCommand(context, mailboxContext, page, limit, limitFrom, countLimit, search);
    }

    @Override
    public Command<?, ?> createSearchSuggestionsCommand(Context context, MailboxContext mailboxContext) {
        return resolveChildTransport(context, ResolveTransportStrategy.PEOPLE_SEARCH)
        		.createSearchSuggestionsCommand(context, mailboxContext);
    }

    @Override
    public AdsListCommand createGetSearchSuggestionsCmd(Context context, MailboxContext mailboxContext, String query) {
        return resolveChildTransport(context, ResolveTransportStrategy.SUGGESTIONS_SEARCH)
        		.createGetSearchSuggestionsCmd(context, mailboxContext, query);
    }

    /**
     * Folder login and logout share the FOLDERS key with folder listing, so all three switch
     * together.
     */
    @Override
    public Command<?, ?> createFolderLoginCmd(Context context, MailboxContext mailboxContext,
                                              FolderLoginParams folderLoginParams) {
        return resolveChildTransport(context, ResolveTransportStrategy.FOLDERS)
                .createFolderLoginCmd(context, mailboxContext, folderLoginParams);

    }

    @Override
    public Command<?, ?> createFoldersLogoutCmd(Context context, MailboxContext mailboxContext) {
        return resolveChildTransport(context, ResolveTransportStrategy.FOLDERS)
                .createFoldersLogoutCmd(context, mailboxContext);
    }

    /**
     * The legacy child's command writes previews into the caller's output stream; no strategy is
     * consulted.
     */
    @Override
    public LoadPreviewCommand createLoadPreviewCommand(Context context, MailboxContext mailboxContext,
                                                       PreviewSource previewSource, OutputStream outputStream) {
        return getLegacy().createLoadPreviewCommand(context, mailboxContext, previewSource, outputStream);
    }

    /**
     * Works like message loading but for thread lists: with the threads preference on, tornado
     * builds its smart thread command; with it off, legacy builds the request command.
     */
    @Override
    public Command<?, ?> createLoadThreadsRequestCommand(Context context, LoadMailsParams<Long> params,
                                                         RequestInitiator requestInitiator) {
        if (ThreadPreferenceActivity.isThreadsEnabled(context, params.getMailboxContext().getProfile())) {
            return getTornado().createLoadThreadsSmartCommand(context, params, requestInitiator);
        }

        return getLegacy().createLoadThreadsRequestCommand(context, params, requestInitiator);
    }

    /**
     * Smart and batch smart loads are always delegated to the tornado child.
     */
    @Override
    public Command<?, ?> createSmartLoadCommand(Context context, LoadMailsParams<Long> params,
                                                RequestInitiator requestInitiator) {
        return getTornado().createSmartLoadCommand(context, params, requestInitiator);
    }

    @Override
    public Command<?, ?> createBatchSmartLoadCommand(Context context, LoadMailsParams<Long> params, RequestInitiator requestInitiator) {
        return getTornado().createBatchSmartLoadCommand(context, params, requestInitiator);
    }

    /**
     * Logout is handled only by the legacy child, so it never creates a tornado child.
     */
    @Override
    public boolean logout(Context context, Account account) {
        return getLegacy().logout(context, account);
    }

    /**
     * Fetches the Configuration through the context's Locator on every call, so a changed
     * configuration applies to the next command built. Example: if getNewApiConfig() contains
     * "MESSAGES_SEARCH", search resolves to tornado. If it does not, or the configuration is null,
     * DEFAULT picks legacy unless the preference forces tornado.
     */
    private Transport resolveChildTransport(Context context, ResolveTransportStrategy what) {
        return ResolveTransportStrategy.get(Locator.from(context).locate(ConfigurationRepository.class).getConfiguration(), what)
                .resolve(context, this);
    }

    /**
     * Each constant's name is the string matched against the configuration's new API list, so
     * renaming a constant changes which configuration entry enables it. Every named constant
     * resolves to tornado; only DEFAULT makes a runtime choice.
     */
    public enum ResolveTransportStrategy {

        MESSAGES_SEARCH {
            @Override
            public HttpTransport resolve(Context context, HttpTransportComposite self) {
                return self.getTornado();
            }
        },
        MESSAGES_SEND {
            @Override
            public HttpTransport resolve(Context context, HttpTransportComposite self) {
                return self.getTornado();
            }
        },
        PEOPLE_SEARCH {
            @Override
            public HttpTransport resolve(Context context, HttpTransportComposite self) {
                return self.getTornado();
            }
        },
        SUGGESTIONS_SEARCH {
            @Override
            public HttpTransport resolve(Context context, HttpTransportComposite self) {
            	return self.getTornado();
            }
        },
        FOLDERS {
            @Override
            public HttpTransport resolve(Context context, HttpTransportComposite self) {
                return self.getTornado();
            }
        },
        MOVING_MESSAGES {
            @Override
            public HttpTransport resolve(Context context, HttpTransportComposite self) {
                return self.getTornado();
            }
        },
        CLEAR_FOLDER {
            @Override
            public HttpTransport resolve(Context context, HttpTransportComposite self) {
                return self.getTornado();
            }
        },
        /**
         * Fallback for any operation not enabled in the configuration. It picks tornado only when
         * the force preference is true, and legacy otherwise, including when the preference was
         * never written.
         */
        DEFAULT {
            @Override
            public HttpTransport resolve(Context context, HttpTransportComposite self) {
                return isTornadoTransportForced(context) ? self.getTornado() : self.getLegacy();
            }
        };

        /**
         * Returns what only when a configuration exists and its new API list contains what's name;
         * in every other case it returns DEFAULT. Passing DEFAULT as what therefore always yields
         * DEFAULT.
         */
        static ResolveTransportStrategy get(@Nullable Configuration configuration, ResolveTransportStrategy what) {
            if (configuration == null) {
                return DEFAULT;
            }

            if (!configuration.getNewApiConfig().contains(what.name())) {
                return DEFAULT;
            }

            return what;
        }

        /**
         * Reads the flag from the default shared preferences and treats a missing key as false.
         */
        public static boolean isTornadoTransportForced(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("force_new_send_api", false);
        }

        /**
         * Each constant returns one of the given composite's children rather than a new transport,
         * so the composite's lazily created instances are reused.
         */
        public abstract HttpTransport resolve(Context context, HttpTransportComposite self);

    }

}
