package ru.pelraro.mailbox.content.impl;

import android.app.Application;
import android.support.annotation.NonNull;
import com.my.mail.R;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.FolderSyncCommand;
import ru.pelraro.mailbox.cmd.GetContactsCmd;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.SaveRecentSearchCmd;
import ru.pelraro.mailbox.cmd.SearchSuggestionsCmd;
import ru.pelraro.mailbox.cmd.SendReplyCommand;
import ru.pelraro.mailbox.cmd.UndoHolder;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.SelectBannersContent;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailBoxFolderManager;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailListItem;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MetaThreadManager;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.RecentMailboxSearch;
import ru.pelraro.mailbox.content.ThreadManager;
import ru.pelraro.mailbox.content.cache.FoldersCache;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {

    private final static Log LOG = Log.getLog(DefaultDataManagerImpl.class);
    /**
     * LinkedHashMap keeps insertion order (-2, -3, -4), so getAllFolders appends virtual folders
     * in that order after the real ones.
     */
    private final Map<Long, MailBoxFolder> virtualFolders = new LinkedHashMap<Long, MailBoxFolder>();

    private final Set<AccountsChangeListener> mAccountChangedListener = new HashSet<AccountsChangeListener>();
    private final Set<OnFolderNotExistsListener> mOnFolderNotExistsListener = new HashSet<OnFolderNotExistsListener>();

    private final UndoHolder mUndoController = new UndoHolder();

    private final ThreadManager mThreadManager = new ThreadManagerImpl(this);
    private final MailManager mMailManager = new MailManagerImpl(this);
    private final AdsManager mAdsManager = new AdsManagerImpl(this);
    private final MessagesLoader mMessagesLoader = new MessagesLoader(this);
    private final ThreadsLoader mThreadsLoader = new ThreadsLoader(this);
    private final ThreadMessagesLoader mThreadMessagesLoader = new ThreadMessagesLoader(this);
    /**
     * Unlike the other loaders this field is not final, yet nothing in this class reassigns it.
     */
    private MailEntitiesLoader mMailEntitiesLoader = new MailEntitiesLoader(this);
    private final SearchLoader mSearchLoader = new SearchLoader(this);
    private final PinStorage mAccountManagerPinStorage;
    private final ReloadFoldersStrategy mReloadFoldersStrategy;
    private final MetaThreadManager mMetaThreadManager;
    private final MailBoxFolderManager mMailBoxFolderManager;

    public DefaultDataManagerImpl(Application context, String account) {
        super(context, account);
        // Runs before the final fields below are assigned, so initVirtualFolders must touch only
        // the application context and virtualFolders.
        initVirtualFolders();
        mAccountManagerPinStorage = new PinStorage(context);
        mReloadFoldersStrategy = new ReloadFoldersStrategy();
        mMetaThreadManager = new AppMetaThreadManager(this);
        mMailBoxFolderManager = new MailBoxFolderManagerImpl(this);
    }

    // Virtual folders use negative ids: -2 all unread, -3 all flagged, -4 all with attachments
    private void initVirtualFolders() {
        virtualFolders.put(-2L, new MailBoxFolder(getApplicationContext()
                .getString(R.string.mailbox_all_unread), -2L));
        virtualFolders.put(-3L, new MailBoxFolder(getApplicationContext()
                .getString(R.string.mailbox_all_flagged), -3L));
        virtualFolders.put(-4L, new MailBoxFolder(getApplicationContext()
                .getString(R.string.mailbox_all_with_attachments), -4L));
    }

    @Override
    public EntityManager<MailMessage, Long> getMessagesLoader() {
        return mMessagesLoader;
    }

    @Override
    public EntityManager<MailThreadRepresentation, Long> getThreadsLoader() {
        return mThreadsLoader;
    }

    @Override
    public EntityManager<MailMessage, String> getThreadMessagesLoader() {
        return mThreadMessagesLoader;
    }

    @Override
    public EntityManager<MailListItem<?>, Long> getMailEntitiesLoader() {
        return mMailEntitiesLoader;
    }

    @Override
    public EntityManager<MailMessage, MailboxSearch> getSearchLoader() {
        return mSearchLoader;
    }

    @Override
    public void getMailMessage(AccessCallBackHolder holder,
                               final String messageId,
                               final Callback<GetMailMessageContentListener> callback,
                               RequestInitiator initiator,
                               SelectMailContent.ContentType ... contentTypes) throws AccessibilityException {
        GetMailMessageCommand.MailContentParams params = new GetMailMessageCommand.MailContentParams(
                messageId,
                getMailboxContext().getProfile().getLogin(),
                contentTypes
        );
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                final GetMailMessageCommand cmd = (GetMailMessageCommand) command;
                // A successful status with null data is reported through onError, so onSuccess
                // never receives null content here.
                if (cmd.statusOK() && ((CommandStatus.OK) cmd.getResult()).getData() != null) {
                    final MailMessageContent content = ((CommandStatus.OK<MailMessageContent>) cmd.getResult()).getData();
                    callback.handle(new Call<GetMailMessageContentListener>() {
                        @Override
                        public void call(GetMailMessageContentListener listener) {
                            listener.onSuccess(content);
                        }
                    });
                } else {
                    callback.handle(new Call<GetMailMessageContentListener>() {
                        @Override
                        public void call(GetMailMessageContentListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        };
        // The folder checked for access is the current folder, not one tied to messageId, because
        // this overload has no header to take a folder id from.
        getMailMessageInternal(holder, getCurrentFolderId(), params, completeListener, initiator);
    }

    @Override
    public void getMailMessage(AccessCallBackHolder holder,
                               final HeaderInfo info,
                               final Callback<GetMailMessageListener> callback,
                               RequestInitiator initiator,
                               SelectMailContent.ContentType ... contentTypes) throws AccessibilityException {
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                GetMailMessageCommand cmd = (GetMailMessageCommand) command;
                if (cmd.statusOK()){
                    // Unlike the messageId overload, a successful status passes its data to
                    // onSuccess even when that data is null.
                    final MailMessageContent data = ((CommandStatus.OK<MailMessageContent>) command.getResult()).getData();
                    callback.handle(new Call<GetMailMessageListener>() {
                        @Override
                        public void call(GetMailMessageListener listener) {
                            listener.onSuccess(data);
                        }
                    });
                } else {
                    Object type = command.getResult();
                    // NO_MSG gets its own callback so the caller can tell a missing message apart
                    // from other failures.
                    if (type instanceof MailCommandStatus.NO_MSG) {
                        callback.handle(new Call<GetMailMessageListener>() {
                            @Override
                            public void call(GetMailMessageListener listener) {
                                listener.onErrorNoMessage();
                            }
                        });
                    } else {
                        callback.handle(new Call<GetMailMessageListener>() {
                            @Override
                            public void call(GetMailMessageListener listener) {
                                listener.onError();
                            }
                        });
                    }
                }
            }
        };

        GetMailMessageCommand.MailContentParams params = createMailMessageParamsInternal(info, contentTypes);
        getMailMessageInternal(holder, info.getFolderId(), params, completeListener, initiator);
    }

    @Override
    public void getMailMessage(AccessCallBackHolder holder,
                               final HeaderInfo info,
                               RequestInitiator initiator,
                               Callback<OnGetMessageCompleteListener> callback,
                               SelectMailContent.ContentType ... contentTypes) throws AccessibilityException {
        // Access is checked before any command is submitted, so an AccessibilityException leaves
        // no banner or message request behind.
        GetMailMessageCommand.MailContentParams params = createMailMessageParamsInternal(info, contentTypes);
        checkReadMsgAccessibility(holder, info.getFolderId());
        MailboxContext mailboxContext = getMailboxContext();
        final MessageContentReadyNotifier notifier = new MessageContentReadyNotifier(callback);
        // The notifier sees the message only through GetMessageCompleteListenerWrapper, which
        // drops cancelled commands; OnAuthCommandCompletedWithListener drops them as well.
        OnAuthCommandCompletedWithListener listener = createAuthCmdCompletedListener(
                holder,
                new GetMessageCompleteListenerWrapper(notifier),
                mailboxContext
        );
        Application context = getApplicationContext();
        GetMailMessageCommand command = new GetMailMessageCommand(context, mailboxContext, params, initiator);
        // Two banner requests are issued, one for the message body and one for below the message;
        // both use the sender as participant and the header's category.
        BannersAdvertisingContentInfo topBannerInfo = createFullBannerContentInfo(Advertising.Location.MSG_BODY, info);
        BannersAdvertisingContentInfo bottomBannerInfo = createFullBannerContentInfo(Advertising.Location.MESSAGEBELOW, info);
        // The two banner queries and the message command are submitted separately, and the
        // notifier receives their results through separate methods.
        submitRequest(topBannerInfo.acceptVisitor(new SelectAdvertisingCommandVisitor(context)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                BannersContent content = extractBannersContent((SelectBannersContent) command);
                notifier.notifyTopBannerReceived(content);
            }
        });
        submitRequest(bottomBannerInfo.acceptVisitor(new SelectAdvertisingCommandVisitor(context)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                BannersContent content = extractBannersContent((SelectBannersContent) command);
                notifier.notifyBottomBannerReceived(content);
            }
        });
        // The message command goes last, after both banner queries have been submitted.
        submitRequest(command, listener);
    }

    @NonNull
    private GetMailMessageCommand.MailContentParams createMailMessageParamsInternal(HeaderInfo info,
                                                                                    SelectMailContent.ContentType[] contentTypes) {
        return new GetMailMessageCommand.MailContentParams(
                info.getMailMessageId(),
                getMailboxContext().getProfile().getLogin(),
                contentTypes
        );
    }

    private BannersAdvertisingContentInfo createFullBannerContentInfo(Advertising.Location location, HeaderInfo info) {
        return new BannersAdvertisingContentInfo(location)
                .withParticipants(info.getFrom())
                .withCategories(extractCategoriesFromHeader(info))
                .withSender(info.getFrom());
    }

    private BannersContent extractBannersContent(SelectBannersContent content) {
        AsyncDbHandler.CommonResponse<BannersContent, Integer> result =
                (AsyncDbHandler.CommonResponse<BannersContent, Integer>) content.getResult();
        // A failed banner query yields null, and that null is still passed to the notifier, so the
        // notifier must accept null content.
        return DatabaseCommand.statusOK(result) ? result.getItem() : null;
    }

    private Collection<MailItemTransactionCategory> extractCategoriesFromHeader(HeaderInfo info) {
        MailItemTransactionCategory category = info.getMailCategory();
        // Returns null rather than an empty list when the header has no category.
        return category != null ? Collections.singletonList(category) : null;
    }

    @NonNull
    private OnAuthCommandCompletedWithListener createAuthCmdCompletedListener(AccessCallBackHolder holder,
                                                                              CommandCompleteListener completeListener,
                                                                              MailboxContext mailboxContext) {
        return new OnAuthCommandCompletedWithListener(
                holder,
                mailboxContext.getProfile(),
                DefaultDataManagerImpl.this,
                completeListener
        );
    }

    private void checkReadMsgAccessibility(AccessCallBackHolder holder, long folderId) throws AccessibilityException {
        // The checks run in the order data manager, PIN, authorization, folder; the folder check
        // receives whatever getFolder returns, including null when the folder is not cached.
        getAccessChecker().checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(getFolder(holder, folderId));
    }

    private void getMailMessageInternal(AccessCallBackHolder holder, long folderId,
                                        GetMailMessageCommand.MailContentParams params,
                                        CommandCompleteListener completeListener,
                                        RequestInitiator initiator) throws AccessibilityException {
        checkReadMsgAccessibility(holder, folderId);
        MailboxContext mailboxContext = getMailboxContext();
        // Wraps the listener so that cancelled commands never reach completeListener.
        OnAuthCommandCompletedWithListener listener = createAuthCmdCompletedListener(holder, completeListener, mailboxContext);
        submitRequest(new GetMailMessageCommand(
                getApplicationContext(), mailboxContext, params, initiator), listener);
    }

    @Override
    public void replyMailMessage(AccessCallBackHolder holder, final String account, String messageId, String quotePrefix,
                                 final Callback<OnCompleteListener> callback) throws AccessibilityException {
        // Access is checked for the given account, not for the current mailbox.
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(account);
        submitRequest(new SendReplyCommand(getApplicationContext(), mailboxContext, messageId, quotePrefix),
                new OnAuthCommandCompletedWithListenerUnchecked(holder, mailboxContext.getProfile(), this, new CommandCompleteListener() {
                    @Override
                    public void onCommandComplete(Command command) {
                        callback.handle(new Call<OnCompleteListener>() {
                            @Override
                            public void call(OnCompleteListener listener) {
                                listener.onCompleted();
                            }
                        });
                        if (!command.isCancelled()) {
                            notifyResourceChanged(MailMessage.getContentUri(account));
                        }
                    }
                }));
    }

    @Override
    public MetaThreadManager getMetaThreadManager() {
        return mMetaThreadManager;
    }

    @Override
    public MailBoxFolderManager getMailBoxFolderManager() {
        return mMailBoxFolderManager;
    }

    @Override
    public void getSearchSuggestion(AccessCallBackHolder holder,
                                    final Callback<GetSearchSuggestionsListener> callback) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                // On success the command is treated as a SearchSuggestionsCmd; any other status is
                // reported through onError.
                if (command.getResult() instanceof CommandStatus.OK) {
                    final SearchSuggestionsCmd resolver = (SearchSuggestionsCmd) command;
                    callback.handle(new Call<GetSearchSuggestionsListener>() {
                        @Override
                        public void call(GetSearchSuggestionsListener listener) {
                            listener.onSuccess(resolver.getSuggestions(), resolver.getRecentSearches());
                        }
                    });
                } else {
                    callback.handle(new Call<GetSearchSuggestionsListener>() {
                        @Override
                        public void call(GetSearchSuggestionsListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        };
        MailboxContext mailboxContext = getMailboxContext();
        submitRequest(mailboxContext.getTransport().createSearchSuggestionsCommand(getApplicationContext(), mailboxContext),
                new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void getContacts(AccessCallBackHolder holder, Callback<GetContactsListener> callback) throws AccessibilityException{
        getContacts(holder, callback, false);
    }

    @Override
    public void getContactsWithPhones(AccessCallBackHolder holder, Callback<GetContactsListener> callback) throws AccessibilityException{
        getContacts(holder, callback, true);
    }

    private void getContacts(AccessCallBackHolder holder, final Callback<GetContactsListener> callback, boolean withPhones)
            throws AccessibilityException{
        getAccessChecker().checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                // A null result is reported as an error; an empty list still counts as success.
                final List result = (List) command.getResult();
                if (result != null) {
                    callback.handle(new Call<GetContactsListener>() {
                        @Override
                        public void call(GetContactsListener listener) {
                            listener.onSuccess(result);
                        }
                    });
                } else {
                    callback.handle(new Call<GetContactsListener>() {
                        @Override
                        public void call(GetContactsListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        };
        MailboxContext mailboxContext = getMailboxContext();
        // The contacts query takes its parameters as 0, false, withPhones; only withPhones depends
        // on the caller.
        submitRequest(new GetContactsCmd(getApplicationContext(), new GetContactsCmd.Params(0, false, withPhones)),
                new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    @Override
    public void saveRecentSearch(RecentMailboxSearch search) {
        // Submitted without a listener or access check, so nobody is told about completion or
        // failure.
        submitRequest(new SaveRecentSearchCmd(getApplicationContext(), search));
    }

    @Override
    public List<MailBoxFolder> getAllFolders(AccessCallBackHolder holder) throws AccessibilityException {
        List<MailBoxFolder> all = new ArrayList<MailBoxFolder>(getFoldersInternal(holder));
        // Virtual folders always follow the real ones. Example: with 5 cached folders and
        // attachment search supported, 8 are returned; without it, 7.
        if (getMailboxContext().isFeatureSupported(MailFeature.ATTACHMENTS_SEARCH)) {
            all.addAll(virtualFolders.values());
        } else {
            // the "with attachments" folder is only offered when attachment search is supported
            for (Long id : virtualFolders.keySet()) {
                if (id != -4L) {
                    all.add(virtualFolders.get(id));
                }
            }
        }
        return all;
    }

    @Override
    public List<MailBoxFolder> getRealFolders(AccessCallBackHolder holder) throws AccessibilityException {
        return getFoldersInternal(holder);
    }

    private List<MailBoxFolder> getFoldersInternal(AccessCallBackHolder holder) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkAuthorizedAccess();
        // The cached list is returned at once even when a reload is due, so callers may get stale
        // or empty data until FolderSyncCommand finishes.
        List<MailBoxFolder> foldersFromCache = getCache().getFoldersCache().getAll();
        if (mReloadFoldersStrategy.needReloadFolders(foldersFromCache)) {
            MailboxContext context = getMailboxContext();
            submitLoadFoldersRequest(holder, context, context.getProfile());
        }
        return foldersFromCache;
    }

    protected void submitLoadFoldersRequest(AccessCallBackHolder holder, MailboxContext context, MailboxProfile profile) {
        submitRequest(new FolderSyncCommand(getApplicationContext(), context),
                new FoldersRequestCompleted(holder, profile, this));
    }


    @Override
    protected void notifyProfileChanged(MailboxProfile profile) {
        super.notifyProfileChanged(profile);
        // A holder built from two nulls lets the reload run with no caller-side access callback.
        submitLoadFoldersRequest(new AccessCallBackHolder(null, null),
                getMailboxContext(), profile);
    }

    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder holder, long id) {
        return getFolder(holder, id, getMailboxContext().getProfile());
    }

    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder holder, long id, MailboxProfile profile) {
        // Virtual ids are resolved before the cache is read, so ids -2, -3 and -4 never trigger a
        // folder reload.
        if (virtualFolders.containsKey(id)) {
            return virtualFolders.get(id);
        } else {
            FoldersCache foldersCache = getCache().getFoldersCache();
            if (profile == null) {
                // With no profile the cache is read for the current account and no reload is
                // requested on a miss.
                return foldersCache.getForCurrentAccount(id);
            } else {
                MailBoxFolder folder = foldersCache.get(id, profile.getLogin());
                if (folder == null) {
                    // A cache miss for a known profile starts a folder sync but still returns null
                    // now; callers must handle null and try again later.
                    submitLoadFoldersRequest(holder, getMailboxContext(), profile);
                }
                return folder;
            }
        }
    }

    private class FoldersRequestCompleted extends OnAuthorizedCommandCompleted {

        public FoldersRequestCompleted(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager commonDataManager) {
            super(holder, profile, commonDataManager);
        }

        @Override
        public void onCommandComplete(Command command) {
            super.onCommandComplete(command);
            // Runs after the base completion handling so that the selected folder is checked
            // against the freshly synced folder list.
            ensureExistingFolderSelected();
        }
    }

    /**
     * Same as the unchecked wrapper, but results of cancelled commands are not forwarded to the
     * listener.
     */
    public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {

        public OnAuthCommandCompletedWithListener(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager commonDataManager, CommandCompleteListener completeListener) {
            super(holder, profile, commonDataManager, completeListener);
        }

        @Override
        protected boolean isAllowed(Command command) {
            return !command.isCancelled();
        }
    }

    @LogConfig(logLevel = Level.D, logTag = "OnAuthCommandCompletedWithListenerUnchecked")
    public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {

        private final static Log LOG = Log.getLog(OnAuthCommandCompletedWithListenerUnchecked.class);

        private CommandCompleteListener listener;

        public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder holder, MailboxProfile profile,
                                                  CommonDataManager commonDataManager, CommandCompleteListener completeListener) {
            super(holder, profile, commonDataManager);
            listener = completeListener;
        }

        @Override
        public void onCommandComplete(Command command) {
            // Base handling runs first and for every command; isAllowed only decides whether the
            // wrapped listener is called.
            super.onCommandComplete(command);
            if (isAllowed(command)) {
                LOG.d("onCommandCompleted listener = " + listener);
                if (listener != null) {
                    listener.onCommandComplete(command);
                }
            }
        }

        /**
         * Allows every command by default, so cancelled commands are forwarded too; subclasses
         * override this to filter.
         */
        protected boolean isAllowed(Command command) {
            return true;
        }

    }

    private static class GetMessageCompleteListenerWrapper implements CommandCompleteListener {
        private final MessageContentReadyNotifier mNotifier;

        private GetMessageCompleteListenerWrapper(MessageContentReadyNotifier notifier) {
            mNotifier = notifier;
        }

        @Override
        public void onCommandComplete(Command command) {
            // Cancelled message commands are dropped, so the notifier never receives message
            // content from them.
            if (!command.isCancelled()) {
                mNotifier.notifyMessageContentReceived((GetMailMessageCommand) command);
            }
        }
    }

}
