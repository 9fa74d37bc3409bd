/*
 * Implements the data-manager operations for the signed-in mailboxes. Each operation builds one or
 * more commands, submits them through submitRequest and turns the finished command's result into a
 * call on a typed listener through Callback.handle. Most public operations first run an
 * access-check chain (data manager, PIN, authorization, and for folder work the folder itself).
 * They then wrap their listener in an OnAuthorizedCommandCompleted subclass, so the base class
 * sees every result before the caller's listener does. Folders come from the folders cache plus
 * three fixed virtual folders, and a folder sync starts whenever the cache misses or the reload
 * strategy asks for it. Logout paths cancel pending requests, take the request arbiter, clean
 * per-profile state on the main thread, then run database cleanup and a database shrink after the
 * arbiter resumes.
 */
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
import ru.pelraro.mailbox.cmd.SearchSuggestionsCommand;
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
import android.accounts.Account;
import android.content.Context;
import java.util.concurrent.TimeUnit;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.RemoveFolderMailItems;
import ru.pelraro.mailbox.cmd.CheckActualConfigurationCommand;
import ru.pelraro.mailbox.cmd.SyncFiltersCommand;
import ru.pelraro.mailbox.cmd.SyncMailboxCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandWrapper;
import ru.pelraro.mailbox.cmd.database.InsertUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.LoadThread;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.RefreshUserDataWithoutAuthCommand;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.database.folders.move.FolderMoveParams;
import ru.pelraro.mailbox.cmd.metathreads.SyncLocalMetaThreadOptionCommand;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.DeleteFilter;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.UpdateFolder;
import ru.pelraro.mailbox.cmd.server.UserProfileRequestCommand;
import ru.pelraro.mailbox.cmd.server.UserProfileRequestCommand.UserProfileInfo;
import ru.pelraro.mailbox.cmd.server.UserDataLoadCommand;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.SyncActionType;
import ru.pelraro.mailbox.content.cache.FiltersCache;
import ru.pelraro.util.ErrorClassNameProvider;
import ru.pelraro.util.push.NotificationChannelsCompat;
import android.accounts.AccountManagerCallback;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import java.io.File;
import java.util.concurrent.TimeoutException;
import ru.pelraro.AttachStorageManager;
import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.MailApplication;
import ru.pelraro.SendMessageProgressHolder;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.cmd.AcquireArbiterCommand;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.mailbox.cmd.ChangeAvatarFlowCommand;
import ru.pelraro.mailbox.cmd.CheckPinCommand;
import ru.pelraro.mailbox.cmd.ClearCredentialsCommand;
import ru.pelraro.mailbox.cmd.CommandCallback;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.DeleteFileCommand;
import ru.pelraro.mailbox.cmd.ShareFilesCommand;
import ru.pelraro.mailbox.cmd.database.ShrinkDbCommand;
import ru.pelraro.mailbox.cmd.database.ClearUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.DeletePendingSyncActionsForAccount;
import ru.pelraro.mailbox.cmd.database.DeleteProfileCommand;
import ru.pelraro.mailbox.cmd.database.DeleteUserCacheCommand;
import ru.pelraro.mailbox.cmd.server.AccountLogoutCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmResult;
import ru.pelraro.mailbox.cmd.server.PrivacyPolicyCommand;
import ru.pelraro.mailbox.cmd.server.UserEditCommand;
import ru.pelraro.mailbox.content.ChangeAvatarError;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoader;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.utils.Locator;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.cmd.FolderLoginAndDropCommand;
import ru.pelraro.mailbox.cmd.database.InsertAttachMoneyCmd;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoney;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoneyInternalState;
import ru.pelraro.mailbox.cmd.database.SerialPoolCommand;
import ru.pelraro.mailbox.cmd.MessageAttachLinkCommand;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessagePersistCommand;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.CreateFolder;
import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.cmd.server.TerminateSessionsCommand;
import ru.pelraro.mailbox.cmd.server.SyncAccountCommand;
import ru.pelraro.mailbox.cmd.server.AttachCommand;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.sync.SyncCancelledTransactionsJob;
import ru.pelraro.util.scheduling.JobDispatcher;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.helpers.HelperManager;
import ru.pelraro.helpers.HelperType;
import ru.pelraro.helpers.HelpersRepository;
import ru.pelraro.helpers.ThreadHelperSettings;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.CheckFilterExistingCommand;
import ru.pelraro.mailbox.cmd.ContactExistsCommand;
import ru.pelraro.mailbox.cmd.FilterLimitCommand;
import ru.pelraro.mailbox.cmd.FilterUpdateCommand;
import ru.pelraro.mailbox.cmd.NoOpCommand;
import ru.pelraro.mailbox.cmd.database.ClearMailItemsDbCommand;
import ru.pelraro.mailbox.cmd.metathreads.SetMetaThreadsCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.ConfirmNewPhoneCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.ServerErrorCommand;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.content.RequestError;
import ru.pelraro.mailbox.content.RequestErrorImpl;
import android.content.ContentResolver;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import ru.pelraro.mailbox.cmd.AttachmentPreviewCommand;
import ru.pelraro.mailbox.cmd.AuthorizedUserEditCommand;
import ru.pelraro.mailbox.cmd.CountAllMessagesCommand;
import ru.pelraro.mailbox.cmd.GetSystemPropertiesCommand;
import ru.pelraro.mailbox.cmd.LoadImageCommand;
import ru.pelraro.mailbox.cmd.LocalPushScheduleCommand;
import ru.pelraro.mailbox.cmd.MarkSendersCommand;
import ru.pelraro.mailbox.cmd.SyncLockTask;
import ru.pelraro.mailbox.cmd.database.GetUniqueSendersByIdsDbCmd;
import ru.pelraro.mailbox.cmd.database.DbResultHolder;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SelectOutdatedSendingMessagesForNotification;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessagePersistParamsById;
import ru.pelraro.mailbox.cmd.server.SmartReplyCommand;
import ru.pelraro.mailbox.content.Configuration;
import android.net.Uri;
import java.text.SimpleDateFormat;
import java.util.Locale;
import ru.pelraro.appwall.AdWallSection;
import ru.pelraro.appwall.AppWallController;
import ru.pelraro.appwall.LoadMyTargetAdsCommand;
import ru.pelraro.filemanager.thumbsource.MediaStoreThumbnails;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailLoadCommand;
import ru.pelraro.mailbox.cmd.AppendScriptToMessageCommand;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.GetNewAdvertisingChunkCommand;
import ru.pelraro.mailbox.cmd.DatabaseDumpArchiveCommand;
import ru.pelraro.mailbox.cmd.CheckedMarkBannerInvisibleCommand;
import ru.pelraro.mailbox.cmd.AttachmentsCommand;
import ru.pelraro.mailbox.cmd.attachments.MoveAttachCommand;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.AdvertisingPoolCommand;
import ru.pelraro.mailbox.cmd.database.DbCommandWrapper;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.GetFilterCommand;
import ru.pelraro.mailbox.cmd.database.GetFiltersCommand;
import ru.pelraro.mailbox.cmd.database.InsertAdvertisingUrlCommand;
import ru.pelraro.mailbox.cmd.database.LoadFolderOrdered;
import ru.pelraro.mailbox.cmd.database.SelectAttachMoneyByMessageContent;
import ru.pelraro.mailbox.cmd.database.folders.mark.FolderMarkParams;
import ru.pelraro.mailbox.cmd.database.pushfilters.LoadFiltersDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkGroupPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkPushFilterDbCommand;
import ru.pelraro.mailbox.cmd.database.pushfilters.MarkPushFilterItemDbCommand;
import ru.pelraro.mailbox.cmd.RefreshMoneyAttachesCommand;
import ru.pelraro.mailbox.cmd.SyncAdvertisingCommand;
import ru.pelraro.mailbox.cmd.FindUncachedThumbnailsCommand;
import ru.pelraro.mailbox.cmd.server.ServerAdsContent;
import ru.pelraro.mailbox.content.AdsStatistic;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AdvertisingUrl;
import ru.pelraro.mailbox.content.ThumbnailsRange;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;
import ru.pelraro.util.push.SettingsUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.DeleteAttachmentsCommand;
import ru.pelraro.mailbox.cmd.database.InsertPongUrlCommand;
import ru.pelraro.mailbox.cmd.database.UpdateFolderCommand;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByLogin;
import ru.pelraro.mailbox.cmd.server.AccountDetails;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.ParsedAddress;
import ru.pelraro.mailbox.content.PongUrl;
import ru.pelraro.util.SnackbarFactory;

@LogConfig(logLevel = Level.D, logTag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {

    private final static Log LOG = Log.getLog(DefaultDataManagerImpl.class);
    /**
     * Maps a virtual folder id to its folder. A LinkedHashMap keeps insertion order (-2, -3, -4),
     * so getAllFolders appends them in that order after the real folders, and getFolder answers
     * these ids without touching the folders cache.
     */
    private final Map<Long, MailBoxFolder> virtualFolders = new LinkedHashMap<Long, MailBoxFolder>();

    /**
     * Plain HashSets: registering the same listener twice keeps one entry, and notification order
     * follows hashing rather than registration order.
     */
    private final Set<AccountsChangeListener> mAccountChangedListener = new HashSet<AccountsChangeListener>();
    private final Set<OnFolderNotExistsListener> mOnFolderNotExistsListener = new HashSet<OnFolderNotExistsListener>();

    /**
     * Single undo holder handed out by getUndoController, so every caller shares the same undo
     * state for the life of this manager.
     */
    private final UndoHolder mUndoController = new UndoHolder();

    /**
     * Field initializers run in declaration order right after super returns. These managers and
     * loaders therefore receive this before the constructor body runs initVirtualFolders or
     * assigns the final fields declared below.
     */
    private final ThreadManager mThreadManager = new ThreadManagerImpl(this);
    private final MailManager mMailManager = new MailManagerImpl(this);
    private final AdsManager mAdsManager = new AdsManagerImpl(this);
    private final MessagesLoader mMessagesLoader = new MessagesLoader(this);
    private final ThreadsLoader mThreadsLoader = new ThreadsLoader(this);
    private final ThreadMessagesLoader mThreadMessagesLoader = new ThreadMessagesLoader(this);
    /**
     * Built like the other loaders, but not final, so it is the one loader reference that can be
     * reassigned within this class.
     */
    private MailEntitiesLoader mMailEntitiesLoader = new MailEntitiesLoader(this);
    private final SearchLoader mSearchLoader = new SearchLoader(this);
    /**
     * PIN storage created in the constructor from the application context; checkPin and savePin
     * reach it through getPinStorage.
     */
    private final PinStorage mAccountManagerPinStorage;
    /**
     * Consulted by getFoldersInternal to decide whether the cached folder list warrants a
     * background FolderSyncCommand.
     */
    private final ReloadFoldersStrategy mReloadFoldersStrategy;
    private final MetaThreadManager mMetaThreadManager;
    private final MailBoxFolderManager mMailBoxFolderManager;

    /**
     * super(context, account) must run first, because initVirtualFolders reads localized names
     * through getApplicationContext, which the base class provides.
     */
    public DefaultDataManagerImpl(Application context, String account) {
        super(context, account);
        initVirtualFolders();
        // Assigned after the virtual folders exist. These final fields stay null until this point,
        // so anything called during super or field initialization sees them unset.
        mAccountManagerPinStorage = new PinStorage(context);
        mReloadFoldersStrategy = new ReloadFoldersStrategy();
        // Both managers receive this manager, so later calls on them go back through the
        // submitRequest and cache of this instance.
        mMetaThreadManager = new AppMetaThreadManager(this);
        mMailBoxFolderManager = new MailBoxFolderManagerImpl(this);
    }

    // Virtual folders use negative ids: -2 all unread, -3 all flagged, -4 all with attachments
    private void initVirtualFolders() {
        // Each virtual folder is keyed by the same negative id it carries, so
        // virtualFolders.get(id).getId() equals id; the display name comes from a string resource.
        virtualFolders.put(-2L, new MailBoxFolder(getApplicationContext()
                .getString(R.string.mailbox_all_unread), -2L));
        virtualFolders.put(-3L, new MailBoxFolder(getApplicationContext()
                .getString(R.string.mailbox_all_flagged), -3L));
        virtualFolders.put(-4L, new MailBoxFolder(getApplicationContext()
                .getString(R.string.mailbox_all_with_attachments), -4L));
    }

    /**
     * Each loader getter returns the instance created at field initialization, so repeated calls
     * return the same object.
     */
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

    /**
     * Loads one message by id. The access check uses the current folder id, not a folder taken
     * from the message, and the login comes from the current profile.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder holder,
                               final String messageId,
                               final Callback<GetMailMessageContentListener> callback,
                               RequestInitiator initiator,
                               SelectMailContent.ContentType ... contentTypes) throws AccessibilityException {
        // Content types are passed through as given; an empty varargs array reaches
        // MailContentParams as a zero-length array.
        GetMailMessageCommand.MailContentParams params = new GetMailMessageCommand.MailContentParams(
                messageId,
                getMailboxContext().getProfile().getLogin(),
                contentTypes
        );
        // Built before the access check but used only after it passes; if getMailMessageInternal
        // throws, this listener is never attached.
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                final GetMailMessageCommand cmd = (GetMailMessageCommand) command;
                // Success needs both an OK status and non-null data; an OK status with null data
                // is reported through onError, as a failure is.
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
        // The current folder id feeds checkFolderAccess inside getMailMessageInternal, so a
        // message from another folder is checked against the folder now selected.
        getMailMessageInternal(holder, getCurrentFolderId(), params, completeListener, initiator);
    }

    /**
     * Header-based variant: it splits failures into "no such message" and any other error, and
     * checks access against the folder recorded in the header.
     */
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
                // Unlike the message-id overload, an OK status with null data still reaches
                // onSuccess, with null content.
                if (cmd.statusOK()){
                    final MailMessageContent data = ((CommandStatus.OK<MailMessageContent>) command.getResult()).getData();
                    callback.handle(new Call<GetMailMessageListener>() {
                        @Override
                        public void call(GetMailMessageListener listener) {
                            listener.onSuccess(data);
                        }
                    });
                } else {
                    Object type = command.getResult();
                    // NO_MSG is the one failure reported as onErrorNoMessage; every other non-OK
                    // result becomes onError.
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

        // Parameters come from the header's message id and the current profile's login, as in the
        // first overload.
        GetMailMessageCommand.MailContentParams params = createMailMessageParamsInternal(info, contentTypes);
        getMailMessageInternal(holder, info.getFolderId(), params, completeListener, initiator);
    }

    /**
     * Header variant that also fetches the top and bottom banners. Three requests are submitted
     * and MessageContentReadyNotifier joins them, so the callback fires once, after all three have
     * finished.
     */
    @Override
    public void getMailMessage(AccessCallBackHolder holder,
                               final HeaderInfo info,
                               RequestInitiator initiator,
                               Callback<OnGetMessageCompleteListener> callback,
                               SelectMailContent.ContentType ... contentTypes) throws AccessibilityException {
        GetMailMessageCommand.MailContentParams params = createMailMessageParamsInternal(info, contentTypes);
        // Runs before any command is built, so a failed check throws AccessibilityException and
        // neither banner query nor message request is submitted.
        checkReadMsgAccessibility(holder, info.getFolderId());
        MailboxContext mailboxContext = getMailboxContext();
        // One notifier instance is shared by the three completion listeners below; it holds the
        // partial results until all three events are recorded.
        final MessageContentReadyNotifier notifier = new MessageContentReadyNotifier(callback);
        OnAuthCommandCompletedWithListener listener = createAuthCmdCompletedListener(
                holder,
                new GetMessageCompleteListenerWrapper(notifier),
                mailboxContext
        );
        Application context = getApplicationContext();
        GetMailMessageCommand command = new GetMailMessageCommand(context, mailboxContext, params, initiator);
        // Top banner uses the MSG_BODY location and the bottom banner MESSAGEBELOW; both carry the
        // same sender and category data taken from the header.
        BannersAdvertisingContentInfo topBannerInfo = createFullBannerContentInfo(Advertising.Location.MSG_BODY, info);
        BannersAdvertisingContentInfo bottomBannerInfo = createFullBannerContentInfo(Advertising.Location.MESSAGEBELOW, info);
        // Banner queries are submitted with plain listeners, not the authorized wrapper. A failed
        // banner query still registers its event, with null content, so it never blocks delivery
        // of the message.
        submitRequest(topBannerInfo.acceptVisitor(new SelectAdvertisingCommandVisitor(context)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                BannersContent content = extractBannersContent((SelectBannersContent) command);
                notifier.notifyTopBannerReceived(content);
            }
        });
        // Mirror of the top-banner request; the resulting BannersContent, possibly null, is stored
        // as the bottom banner.
        submitRequest(bottomBannerInfo.acceptVisitor(new SelectAdvertisingCommandVisitor(context)), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                BannersContent content = extractBannersContent((SelectBannersContent) command);
                notifier.notifyBottomBannerReceived(content);
            }
        });
        // The message request goes through GetMessageCompleteListenerWrapper, which passes on only
        // uncancelled commands. A cancelled message command never marks its event, so the callback
        // is not called.
        submitRequest(command, listener);
    }

    /**
     * Shared by the two header-based overloads so both build identical parameters from the
     * header's message id.
     */
    @NonNull
    private GetMailMessageCommand.MailContentParams createMailMessageParamsInternal(HeaderInfo info,
                                                                                    SelectMailContent.ContentType[] contentTypes) {
        return new GetMailMessageCommand.MailContentParams(
                info.getMailMessageId(),
                getMailboxContext().getProfile().getLogin(),
                contentTypes
        );
    }

    /**
     * The header's sender fills both the participants and the sender slots, and categories come
     * from extractCategoriesFromHeader, which may be null.
     */
    private BannersAdvertisingContentInfo createFullBannerContentInfo(Advertising.Location location, HeaderInfo info) {
        return new BannersAdvertisingContentInfo(location)
                .withParticipants(info.getFrom())
                .withCategories(extractCategoriesFromHeader(info))
                .withSender(info.getFrom());
    }

    /**
     * Returns the selected banners only when the database status is OK, otherwise null; callers
     * treat null as "no banner".
     */
    private BannersContent extractBannersContent(SelectBannersContent content) {
        AsyncDbHandler.CommonResponse<BannersContent, Long> result =
                content.getResult();
        return DatabaseCommand.statusOK(result) ? result.getItem() : null;
    }

    /**
     * Returns a one-element list when the header has a category and null, not an empty list, when
     * it has none.
     */
    private Collection<MailItemTransactionCategory> extractCategoriesFromHeader(HeaderInfo info) {
        MailItemTransactionCategory category = info.getMailCategory();
        return category != null ? Collections.singletonList(category) : null;
    }

    /**
     * Uses the cancel-filtering variant, so the completeListener it wraps is never called for a
     * cancelled command.
     */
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

    /**
     * The checks run in a fixed order and the first one that fails throws. getFolder may itself
     * start a folder sync when the folder is not cached, and then passes null on to
     * checkFolderAccess.
     */
    private void checkReadMsgAccessibility(AccessCallBackHolder holder, long folderId) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(getFolder(holder, folderId));
    }

    /**
     * Common tail of the simple getMailMessage overloads: it checks access, wraps the listener so
     * cancellations are dropped, and submits one GetMailMessageCommand on the current mailbox
     * context.
     */
    private void getMailMessageInternal(AccessCallBackHolder holder, long folderId,
                                        GetMailMessageCommand.MailContentParams params,
                                        CommandCompleteListener completeListener,
                                        RequestInitiator initiator) throws AccessibilityException {
        checkReadMsgAccessibility(holder, folderId);
        MailboxContext mailboxContext = getMailboxContext();
        OnAuthCommandCompletedWithListener listener = createAuthCmdCompletedListener(holder, completeListener, mailboxContext);
        submitRequest(new GetMailMessageCommand(
                getApplicationContext(), mailboxContext, params, initiator), listener);
    }

    /**
     * Builds a context for the named account rather than the current one. The unchecked wrapper
     * means the callback fires even for a cancelled command.
     */
    @Override
    public void replyMailMessage(AccessCallBackHolder holder, final String account, String messageId, String quotePrefix,
                                 final Callback<OnCompleteListener> callback) throws AccessibilityException {
        // Throws before anything is submitted if data-manager, PIN or authorization access is
        // refused for that account.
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
                        // The messages content URI for the account is announced as changed only
                        // when the reply command was not cancelled, while the callback above has
                        // already fired in both cases.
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

    /**
     * Checks data-manager, PIN and authorization access but no folder, since suggestions are not
     * tied to a folder.
     */
    @Override
    public void getSearchSuggestion(AccessCallBackHolder holder,
                                    final Callback<GetSearchSuggestionsListener> callback) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                // On success the command is treated as a SearchSuggestionsCommand; any other status is
                // reported through onError.
                if (command.getResult() instanceof CommandStatus.OK) {
                    final SearchSuggestionsCommand resolver = (SearchSuggestionsCommand) command;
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
        // The suggestions command comes from the context's transport, so the concrete command type
        // depends on that transport; the success branch assumes it is a SearchSuggestionsCommand.
        MailboxContext mailboxContext = getMailboxContext();
        submitRequest(mailboxContext.getTransport().createSearchSuggestionsCommand(getApplicationContext(), mailboxContext),
                new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    /**
     * Public entry that fetches contacts without the phone-number variant.
     */
    @Override
    public void getContacts(AccessCallBackHolder holder, Callback<GetContactsListener> callback) throws AccessibilityException{
        getContacts(holder, callback, false);
    }

    /**
     * Same as getContacts, with phones requested.
     */
    @Override
    public void getContactsWithPhones(AccessCallBackHolder holder, Callback<GetContactsListener> callback) throws AccessibilityException{
        getContacts(holder, callback, true);
    }

    /**
     * The result is read as a raw List; a null result is the only failure signal, so an empty list
     * still reaches onSuccess.
     */
    private void getContacts(AccessCallBackHolder holder, final Callback<GetContactsListener> callback, boolean withPhones)
            throws AccessibilityException{
        getAccessChecker().checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess();
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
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
        // Only withPhones varies between callers; the other two Params arguments are fixed here.
        submitRequest(new GetContactsCmd(getApplicationContext(), new GetContactsCmd.Params(0, false, withPhones)),
                new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, completeListener));
    }

    /**
     * Fire-and-forget: no listener is attached, so a failed save goes unreported.
     */
    @Override
    public void saveRecentSearch(RecentMailboxSearch search) {
        submitRequest(new SaveRecentSearchCmd(getApplicationContext(), search));
    }

    /**
     * Copies the cached list before appending, so adding virtual folders never changes the list
     * held by the folders cache. With five real folders the result has eight entries when
     * attachment search is supported and seven otherwise.
     */
    @Override
    public List<MailBoxFolder> getAllFolders(AccessCallBackHolder holder) throws AccessibilityException {
        List<MailBoxFolder> all = new ArrayList<MailBoxFolder>(getFoldersInternal(holder));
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

    /**
     * Returns the cached list at once, even when a reload is started, so the caller may get a
     * stale or empty list while fresh folders arrive later through the cache. Unlike message
     * reads, no PIN check runs here.
     */
    private List<MailBoxFolder> getFoldersInternal(AccessCallBackHolder holder) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkAuthorizedAccess();
        List<MailBoxFolder> foldersFromCache = getCache().getFoldersCache().getAll();
        // The strategy sees the current cache contents; when it asks for a reload, the sync runs
        // for the current context and profile.
        if (mReloadFoldersStrategy.needReloadFolders(foldersFromCache)) {
            MailboxContext context = getMailboxContext();
            submitLoadFoldersRequest(holder, context, context.getProfile());
        }
        return foldersFromCache;
    }

    /**
     * Protected so subclasses can change how folders are loaded. The completion handler re-checks
     * that the selected folder still exists once the sync ends.
     */
    protected void submitLoadFoldersRequest(AccessCallBackHolder holder, MailboxContext context, MailboxProfile profile) {
        submitRequest(new FolderSyncCommand(getApplicationContext(), context),
                new FoldersRequestCompleted(holder, profile, this));
    }


    /**
     * The base class handles the profile change first; then folders are reloaded for the new
     * profile, with an AccessCallBackHolder that carries nulls.
     */
    @Override
    protected void notifyProfileChanged(MailboxProfile profile) {
        super.notifyProfileChanged(profile);
        submitLoadFoldersRequest(new AccessCallBackHolder(null, null),
                getMailboxContext(), profile);
    }

    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder holder, long id) {
        // Resolves against the current profile; if there is none, null reaches the three-argument
        // overload, which then looks up the folder for the current account.
        return getFolder(holder, id, getMailboxContext().getProfile());
    }

    @Override
    public MailBoxFolder getFolder(AccessCallBackHolder holder, long id, MailboxProfile profile) {
        // Virtual folder ids are answered first, so ids -2, -3 and -4 never reach the cache or
        // start a sync.
        if (virtualFolders.containsKey(id)) {
            return virtualFolders.get(id);
        } else {
            FoldersCache foldersCache = getCache().getFoldersCache();
            // A null profile means a lookup for the current account with no reload on a miss, so
            // the caller simply gets null.
            if (profile == null) {
                return foldersCache.getForCurrentAccount(id);
            } else {
                MailBoxFolder folder = foldersCache.get(id, profile.getLogin());
                // On a miss for an explicit profile, a folder sync is started for that profile but
                // null is still returned now; callers must be ready for null.
                if (folder == null) {
                    submitLoadFoldersRequest(holder, getMailboxContext(), profile);
                }
                return folder;
            }
        }
    }

    /**
     * Folder-sync completion handler: after the base authorization handling it makes sure the
     * selected folder still exists. That check runs for cancelled syncs too, since nothing here
     * tests for cancellation.
     */
    private class FoldersRequestCompleted extends OnAuthorizedCommandCompleted {

        public FoldersRequestCompleted(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager commonDataManager) {
            super(holder, profile, commonDataManager);
        }

        @Override
        public void onCommandComplete(Command command) {
            super.onCommandComplete(command);
            ensureExistingFolderSelected();
        }
    }

    /**
     * Variant that suppresses the wrapped listener for cancelled commands, while the base
     * authorization handling still runs for them.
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

    /**
     * Forwards every completion to the wrapped listener after base handling, cancelled or not;
     * subclasses narrow this through isAllowed.
     */
    @LogConfig(logLevel = Level.D, logTag = "OnAuthCommandCompletedWithListenerUnchecked")
    public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {

        private final static Log LOG = Log.getLog(OnAuthCommandCompletedWithListenerUnchecked.class);

        /**
         * May be null; onCommandComplete then performs only the base handling.
         */
        private CommandCompleteListener listener;

        public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder holder, MailboxProfile profile,
                                                  CommonDataManager commonDataManager, CommandCompleteListener completeListener) {
            super(holder, profile, commonDataManager);
            listener = completeListener;
        }

        @Override
        public void onCommandComplete(Command command) {
            // Base handling must come first, so authorization state is processed before the
            // caller's listener reacts to the same result.
            super.onCommandComplete(command);
            if (isAllowed(command)) {
                LOG.d("onCommandCompleted listener = " + listener);
                if (listener != null) {
                    listener.onCommandComplete(command);
                }
            }
        }

        /**
         * Hook deciding whether the wrapped listener runs; this class lets every command through.
         */
        protected boolean isAllowed(Command command) {
            return true;
        }

    }

    /**
     * Adapter between the authorized listener and MessageContentReadyNotifier, casting the
     * completed command to GetMailMessageCommand.
     */
    private static class GetMessageCompleteListenerWrapper implements CommandCompleteListener {
        private final MessageContentReadyNotifier mNotifier;

        private GetMessageCompleteListenerWrapper(MessageContentReadyNotifier notifier) {
            mNotifier = notifier;
        }

        @Override
        public void onCommandComplete(Command command) {
            // Cancelled commands are dropped here, and the notifier then waits forever for the
            // message event, so no callback follows a cancel.
            if (!command.isCancelled()) {
                mNotifier.notifyMessageContentReceived((GetMailMessageCommand) command);
            }
        }
    }


    /**
     * Sets the account name on the shared filters cache before reading, so the cache stays pointed
     * at this login for later readers until someone changes it.
     */
    @Override
    public List<Filter> getFilters(String login) {
        FiltersCache cache = getCache().getFiltersCache();
        cache.setAccountName(login);
        return cache.getAll();
    }

    /**
     * Builds the context for the named account, then syncs filters from the server. Because the
     * cancel-filtering wrapper is used, neither the callback nor the change notification runs for
     * a cancelled sync.
     */
    @Override
    public void refreshFilters(AccessCallBackHolder workerHolder, String accountName,
                               final Callback<OnCompleteListener> callback)
            throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                // Called whatever the sync status, so onCompleted means "finished" rather than
                // "succeeded".
                callback.handle(new Call<OnCompleteListener>() {
                    @Override
                    public void call(OnCompleteListener listener) {
                        listener.onCompleted();
                    }
                });
            }
        };
        submitRequest(new SyncFiltersCommand(getApplicationContext(), mailboxContext),
                new OnAuthCommandCompletedWithListener(workerHolder, mailboxContext.getProfile(),
                        this, completeListener) {
                    @Override
                    public void onCommandComplete(Command command) {
                        // Runs the base handling and the caller's callback first, then announces
                        // the filter content change for the account's login.
                        super.onCommandComplete(command);
                        if (!command.isCancelled()) {
                            notifyResourceChanged(Filter.getContentUri(
                                    mailboxContext.getProfile().getLogin()));
                        }
                    }
                });
    }

    /**
     * Runs a two-step group: delete the given filter ids on the server, then sync filters so the
     * local copy reflects the deletion. The group's overall result decides success or failure.
     */
    @Override
    public void deleteFilter(AccessCallBackHolder workerHolder,
                             final Callback<DeleteFilterListener> callback,
                             String accountName, String... ids) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (CommandStatusHelper.statusOK(command.getResult())) {
                    callback.handle(new Call<DeleteFilterListener>() {
                        @Override
                        public void call(DeleteFilterListener listener) {
                            listener.onSuccess();
                        }
                    });
                } else {
                    // On failure the listener receives a class-name string for the error rather
                    // than the status object.
                    final String name = new ErrorClassNameProvider()
                            .getErrorClassName(command);
                    callback.handle(new Call<DeleteFilterListener>() {
                        @Override
                        public void call(DeleteFilterListener listener) {
                            listener.onError(name);
                        }
                    });
                }
            }
        };
        CommandRequestFactory group = new CommandRequestFactory(getApplicationContext(), mailboxContext,
                DeleteFilter.class);
        // The varargs ids are passed as they are; an empty array still sends a delete request and
        // then a sync.
        group.addCommand(new DeleteFilter(getApplicationContext(),
                new DeleteFilter.Params(mailboxContext, ids)));
        // Added after the delete, so the sync runs only after the delete step in the group's
        // order.
        group.addCommand(new SyncFiltersCommand(getApplicationContext(), mailboxContext));
        submitRequest(group, new OnAuthCommandCompletedWithListener(workerHolder,
                mailboxContext.getProfile(), this, completeListener));
    }

    /**
     * Empties a folder in one of two ways, chosen by the configuration flag for real select-all in
     * trash. With the flag off it checks access and removes the folder's items directly. With it
     * on it queues a folder-move sync action for the trash folder.
     */
    @Override
    public void cleanFolder(AccessCallBackHolder workerHolder, long folderId,
                            final Callback<OnCompleteStatusListener> callback)
            throws AccessibilityException {
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (command.getResult() instanceof CommandStatus.OK) {
                    callback.handle(new Call<OnCompleteStatusListener>() {
                        @Override
                        public void call(OnCompleteStatusListener listener) {
                            listener.onSuccess();
                        }
                    });
                } else {
                    callback.handle(new Call<OnCompleteStatusListener>() {
                        @Override
                        public void call(OnCompleteStatusListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        };
        ConfigurationRepository configurationProvider = ConfigurationRepository.from(getApplicationContext());
        // The access chain runs only in this branch; it checks data-manager and authorization
        // access but not the PIN.
        if (!configurationProvider.getConfiguration().isRealSelectAllEnabledInTrash()) {
            getAccessChecker().checkDataManagerAccess()
                    .checkAuthorizedAccess()
                    .checkFolderAccess(getFolder(workerHolder, folderId));
            // The cast assumes the current context is a BaseMailboxContext. setFolder changes the
            // folder of that shared current context, not of a copy, so later operations see
            // folderId as the selected folder.
            BaseMailboxContext mailboxContext = (BaseMailboxContext) getMailboxContext();
            mailboxContext.setFolder(folderId);
            // Results pass through the cancel-filtering wrapper, so a cancelled removal reports
            // nothing to the callback.
            submitRequest(new RemoveFolderMailItems(getApplicationContext(), mailboxContext, folderId),
                    new OnAuthCommandCompletedWithListener(workerHolder, mailboxContext.getProfile(),
                            this, completeListener));
        } else {
            // id of the trash folder
            MailBoxFolder folder = getFolder(workerHolder, 500002L);
            // Queued as a CHANGE_MAIL_FOLDER_MOVE sync action built from a one-element list, with
            // completeListener attached directly and no authorization wrapper.
            submitRequest(SyncActionType.CHANGE_MAIL_FOLDER_MOVE
                    .getSyncActionsFactory()
                    .createAddSyncOperationCommand(getApplicationContext(), getMailboxContext(),
                            FolderMoveParams.fromFolders(Collections.singletonList(folder), -1L)),
                    completeListener);
        }
    }

    /**
     * Renames a folder. The context is built for the folder's owning account, not the current one,
     * and after the rename the whole mailbox is synced so the new name shows up locally.
     */
    @Override
    public void updateFolder(AccessCallBackHolder workerHolder, MailBoxFolder mailBoxFolder,
                             final Callback<ChangeFolderListener> callback)
            throws AccessibilityException {
        MailboxProfile owner = getAccount(mailBoxFolder.getAccountName());
        final MailboxContext ownerContext = new BaseMailboxContext(owner);
        // The full chain, including the PIN and the folder itself, runs against the owner's
        // context and throws before any command is built.
        new MailboxAccessChecker(getApplicationContext(), ownerContext, this)
                .checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(mailBoxFolder);

        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (CommandStatusHelper.statusOK(command.getResult())) {
                    callback.handle(new Call<ChangeFolderListener>() {
                        @Override
                        public void call(ChangeFolderListener listener) {
                            listener.onSuccess();
                        }
                    });
                } else {
                    final String name = new ErrorClassNameProvider().getErrorClassName(command);
                    // ERROR_FOLDER_NOT_EXIST is reported separately, so callers can react to a
                    // folder deleted elsewhere differently from other failures.
                    if (command.getResult() instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
                        callback.handle(new Call<ChangeFolderListener>() {
                            @Override
                            public void call(ChangeFolderListener listener) {
                                listener.onFolderNotExist(name);
                            }
                        });
                    } else {
                        callback.handle(new Call<ChangeFolderListener>() {
                            @Override
                            public void call(ChangeFolderListener listener) {
                                listener.onError(name);
                            }
                        });
                    }
                }
            }
        };

        CommandRequestFactory group = new CommandRequestFactory(getApplicationContext(), ownerContext,
                UpdateFolder.class);
        // The rename request carries only the folder's id and new name taken from the passed
        // folder object.
        group.addCommand(new UpdateFolder(getApplicationContext(),
                new UpdateFolder.Params(ownerContext, mailBoxFolder.getId(), mailBoxFolder.getName())));
        // Zero values for all three numeric fields; the sync that follows uses the standard
        // request initiator.
        LoadMailsParams params = new LoadMailsParams<>(ownerContext, 0L, 0, 0);
        group.addCommand(new SyncMailboxCommand(getApplicationContext(), params, RequestInitiator.STANDARD));
        submitRequest(group, new OnAuthCommandCompletedWithListener(
                workerHolder, ownerContext.getProfile(), this, completeListener));
    }

    /**
     * Deletes a folder for its owning account and then syncs the mailbox; the outcome is reported
     * like updateFolder's, including the folder-not-exist case.
     */
    @Override
    public void deleteFolder(AccessCallBackHolder workerHolder, MailBoxFolder mailBoxFolder,
                             final Callback<ChangeFolderListener> callback)
            throws AccessibilityException {
        MailboxProfile owner = getAccount(mailBoxFolder.getAccountName());
        final MailboxContext ownerContext = new BaseMailboxContext(owner);
        ((BaseMailboxContext) ownerContext).setFolder(mailBoxFolder.getId());
        // Unlike updateFolder, the PIN is not checked here, only data-manager, authorization and
        // folder access.
        new MailboxAccessChecker(getApplicationContext(), ownerContext, this)
                .checkDataManagerAccess()
                .checkAuthorizedAccess()
                .checkFolderAccess(mailBoxFolder);

        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (CommandStatusHelper.statusOK(command.getResult())) {
                    callback.handle(new Call<ChangeFolderListener>() {
                        @Override
                        public void call(ChangeFolderListener listener) {
                            listener.onSuccess();
                        }
                    });
                } else {
                    final String name = new ErrorClassNameProvider().getErrorClassName(command);
                    if (command.getResult() instanceof MailCommandStatus.ERROR_FOLDER_NOT_EXIST) {
                        callback.handle(new Call<ChangeFolderListener>() {
                            @Override
                            public void call(ChangeFolderListener listener) {
                                listener.onFolderNotExist(name);
                            }
                        });
                    } else {
                        callback.handle(new Call<ChangeFolderListener>() {
                            @Override
                            public void call(ChangeFolderListener listener) {
                                listener.onError(name);
                            }
                        });
                    }
                }
            }
        };
        CommandRequestFactory group = new CommandRequestFactory(getApplicationContext(), ownerContext,
                DeleteFolder.class);
        group.addCommand(new DeleteFolder(getApplicationContext(),
                new DeleteFolder.Params(ownerContext, mailBoxFolder.getId())));
        LoadMailsParams params = new LoadMailsParams<>(ownerContext, 0L, 0, 0);
        group.addCommand(new SyncMailboxCommand(getApplicationContext(), params, RequestInitiator.STANDARD));
        submitRequest(group, new OnAuthCommandCompletedWithListener(
                workerHolder, ownerContext.getProfile(), this, completeListener));
    }


    @Override
    public MailThread getThread(AccessCallBackHolder accessCallBackHolder, String threadId) {
        // Returns the cached thread at once, or null; on a miss a database load starts and the
        // caller has to ask again after onThreadLoaded has run.
        MailThread mailThread = getCache().getMailThreadsCache().get(threadId);
        if (mailThread == null) {
            MailboxContext mailboxContext = getMailboxContext();
            MailboxProfile mailboxProfile = mailboxContext.getProfile();
            String login = mailboxProfile.getLogin();
            LoadThread loadThreadCommand = new LoadThread(getApplicationContext(),
                    new CommandParams<>(threadId, login));
            submitRequest(loadThreadCommand, new OnAuthorizedCommandCompleted(accessCallBackHolder, mailboxProfile, this) {
                @Override
                public void onCommandComplete(Command command) {
                    super.onCommandComplete(command);
                    // isFailed reflects the base authorization handling; only after it passes is
                    // the load result inspected.
                    if (!isFailed()) {
                        AsyncDbHandler.CommonResponse<MailThread, Integer> result =
                                (AsyncDbHandler.CommonResponse) ((LoadThread) command).getResult();
                        // onThreadLoaded receives only the loaded thread's id, and only when the
                        // database returned an item.
                        if (result != null && result.getItem() != null) {
                            onThreadLoaded(result.getItem().getId());
                        }
                    }
                }
            });
        }
        return mailThread;
    }

    /**
     * No access check and no authorization wrapper: the configuration check runs on whatever state
     * the command finds, and the callback gets onSuccess only for an OK status.
     */
    @Override
    public void checkLoadActualConfiguration(Long ageSeconds, TimeUnit units,
                                             final Callback<LoadActualConfiguration> callback) {
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (CommandStatusHelper.statusOK(command.getResult())) {
                    callback.handle(new Call<LoadActualConfiguration>() {
                        @Override
                        public void call(LoadActualConfiguration configuration) {
                            configuration.onSuccess();
                        }
                    });
                } else {
                    callback.handle(new Call<LoadActualConfiguration>() {
                        @Override
                        public void call(LoadActualConfiguration configuration) {
                            configuration.onError();
                        }
                    });
                }
            }
        };
        // ageSeconds and units are handed to the command unchanged, so a null age reaches the
        // command as null.
        submitRequest(new CheckActualConfigurationCommand(getApplicationContext(), ageSeconds, units),
                completeListener);
    }

    /**
     * Collects which senders of the given threads are in the address book; progress is reported
     * through progressListener while the command runs.
     */
    @Override
    public void checkThreadsSenderInAddressbook(AccessCallBackHolder workerHolder,
                                                Callback<GetSenderInAddressBookListener> callback,
                                                ProgressListener<GetEmailsInAddressbookCmd.ProgressData> progressListener,
                                                String... threadIds) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContext();
        GetEmailsInAddressbookCmd getEmails = GetEmailsInAddressbookCmd.forThreads(getApplicationContext(),
                mailboxContext, progressListener, threadIds);
        // Submitted without the authorization wrapper, so the callback runs for cancelled or
        // failed commands too.
        submitRequest(getEmails, createGetEmailsInAddressbookListener(callback));
    }

    /**
     * Same flow as the thread variant, but the command is built from message ids.
     */
    @Override
    public void checkMailsSenderInAddressbook(AccessCallBackHolder workerHolder,
                                              Callback<GetSenderInAddressBookListener> callback,
                                              ProgressListener<GetEmailsInAddressbookCmd.ProgressData> progressListener,
                                              String... mailIds) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContext();
        GetEmailsInAddressbookCmd getEmails = GetEmailsInAddressbookCmd.forMails(getApplicationContext(),
                mailboxContext, progressListener, mailIds);
        submitRequest(getEmails, createGetEmailsInAddressbookListener(callback));
    }

    /**
     * Shared completion handler: it reports whatever e-mail set the command collected, with no
     * status check, so on failure the set may be partial or null.
     */
    private CommandCompleteListener createGetEmailsInAddressbookListener(
            final Callback<GetSenderInAddressBookListener> callback) {
        return new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                final Set<String> emails = ((GetEmailsInAddressbookCmd) command).getEmails();
                callback.handle(new Call<GetSenderInAddressBookListener>() {
                    @Override
                    public void call(GetSenderInAddressBookListener listener) {
                        listener.onComplete(emails);
                    }
                });
            }
        };
    }

    /**
     * Refreshes the user profile without the usual authorization flow and returns the future so
     * callers can wait on it. The notification channel for the login is set up before the command
     * starts.
     */
    @Override
    public CommandFuture<CommandStatus<?>> refreshUserDataWithoutAuth() {
        MailboxContext context = getMailboxContext();
        final MailboxContext mailBoxContext = context;
        String login = mailBoxContext.getProfile().getLogin();
        NotificationChannelsCompat.from(getApplicationContext()).initNewMessageUserChannel(login);
        // This runs on the arbiter directly, without submitRequest, so the future can be returned
        // to the caller. The observer runs on the background scheduler.
        CommandFuture commandFuture = new RefreshUserDataWithoutAuthCommand(getApplicationContext(),
                context).execute(ArbiterProvider.getArbiter(getApplicationContext()));
        // The observer runs only for an OK result; other statuses still complete the returned
        // future but trigger no database write or follow-up request.
        commandFuture.observe(ThreadSchedulers.background(), new ArbiterCallback() {
            @Override
            public void onDone(Object value) {
                Object result = value;
                if (result instanceof CommandStatus.OK) {
                    UserProfileInfo data = (UserProfileInfo) ((CommandStatus.OK) result).getData();
                    // The profile is stored before the follow-up request, but both are only
                    // submitted here, so neither has finished when onDone returns.
                    insertUserProfileDataToDb(data);
                    requestVerifiedPhoneNumberOperator(mailBoxContext);
                }
            }
        });
        return commandFuture;
    }

    /**
     * Submits a UserDataLoadCommand for the context's account with no listener, so its outcome is
     * not observed here.
     */
    private void requestVerifiedPhoneNumberOperator(@NonNull MailboxContext mailboxContext) {
        submitRequest(new UserDataLoadCommand(getApplicationContext(),
                new ServerCommandEmailParams(mailboxContext)));
    }

    /**
     * Copies six fields (id, login, names, avatar URL, e-mail) into UserProfileData and inserts it
     * through a wrapped database command, with no listener.
     */
    private void insertUserProfileDataToDb(UserProfileInfo userProfileInfo) {
        UserProfileData userProfileData = new UserProfileData(
                userProfileInfo.getUserId(),
                userProfileInfo.getLogin(),
                userProfileInfo.getFirstName(),
                userProfileInfo.getLastName(),
                userProfileInfo.getAvatarUrl(),
                userProfileInfo.getEmail());
        submitRequest(DatabaseCommandWrapper.wrap(new InsertUserProfileDataCommand(getApplicationContext(),
                userProfileData)));
    }

    /**
     * Stores the server's meta-thread flag locally for the login; submitted without a listener.
     */
    private void refreshMetaThreadOption(String login, boolean isEnabled) {
        submitRequest(new SyncLocalMetaThreadOptionCommand(getApplicationContext(),
                new SyncLocalMetaThreadOptionCommand.Params(login, isEnabled)));
    }

    /**
     * Fetches the user profile for the given context. NO_AUTH and BAD_SESSION mark the account
     * unauthorized in the account manager. OK stores the profile, syncs the meta-thread option and
     * requests user data. Other statuses change nothing. In every case the callback, if given, is
     * told onCompleted.
     */
    @Override
    public void refreshUserData(final MailboxContext mailboxContext, final Callback<OnCompleteListener> callback) {
        CommandRequestFactory commandFactory = CommandRequestFactory.createRequest(getApplicationContext(),
                mailboxContext);
        commandFactory.addCommand(new UserProfileRequestCommand(getApplicationContext(),
                new ServerCommandEmailParams(mailboxContext)));
        submitRequest(commandFactory, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (command.getResult() instanceof CommandStatus.NO_AUTH
                        || command.getResult() instanceof CommandStatus.BAD_SESSION) {
                    // The account-manager account is keyed by login and the fixed account type
                    // used throughout this class.
                    setUnauthorizedData(new Account(mailboxContext.getProfile().getLogin(), "com.my.mail"),
                            getApplicationContext());
                } else if (command.getResult() instanceof CommandStatus.OK) {
                    UserProfileInfo data = (UserProfileInfo) ((CommandStatus.OK)
                            command.getResult()).getData();
                    insertUserProfileDataToDb(data);
                    refreshMetaThreadOption(mailboxContext.getProfile().getLogin(), data.isMetaThreadsEnabled());
                    requestVerifiedPhoneNumberOperator(mailboxContext);
                }
                // A null callback is allowed; the side effects above still happen.
                if (callback != null) {
                    callback.handle(new Call<OnCompleteListener>() {
                        @Override
                        public void call(OnCompleteListener listener) {
                            listener.onCompleted();
                        }
                    });
                }
            }

            // Clears the stored password and sets the unauthorized marker in user data, the same
            // pair of changes terminateSession makes after a successful session termination.
            private void setUnauthorizedData(Account account, Context context) {
                AccountManagerWrapper am = Authenticator.getAccountManagerWrapper(context
                        .getApplicationContext());
                am.setPassword(account, null);
                am.setUserData(account,
                        "key_unauthorized",
                        "value_unauthorized");
            }
        });
    }


    /**
     * Contract used by stopRequestArbiter: onStopped runs on the main thread while the arbiter is
     * held, and onResumed runs later on an executor, after the arbiter has resumed.
     */
    private interface RequestArbiterStateListener {
        void onResumed(CommandExecutors pool);

        @UiThread
        void onStopped();
    }

    /**
     * Command whose only job is to call onResumed on the arbiter's executors once the arbiter has
     * resumed.
     */
    private static class OnRequestArbiterResumedCommand extends Command<RequestArbiterStateListener, Void> {
        public OnRequestArbiterResumedCommand(RequestArbiterStateListener asyncCallback) {
            super(asyncCallback);
        }

        @Nullable
        @Override
        protected Void onExecute(CommandExecutors requestExecutor) {
            // The executors the command runs with are passed on, so the listener can start further
            // commands on the same pool and wait for them.
            getParams().onResumed(requestExecutor);
            return null;
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
            // Pinned to the single-command executor named "SYNC", so post-logout work is
            // serialized on that executor.
            return executors.getSingleCommandExecutor("SYNC");
        }
    }

    /**
     * Changes the display name on the server and, in the same group, removes the cached avatar
     * image for the account. The unchecked wrapper means the callback and the profile change
     * notification both run even when the group is cancelled.
     */
    @Override
    public void changeName(final String account, AccessCallBackHolder holder, final String firstName, final String lastName, final DataManager.Callback<DataManager.ChangeNameListener> listener) throws AccessibilityException {
        final MailboxContext context = getMailboxContextAndCheckAccess(account);
        final Application appContext = getApplicationContext();

        CommandRequestFactory group = new CommandRequestFactory(appContext, context, UserEditCommand.class);
        group.addCommand(new PrivacyPolicyCommand(appContext, context).withName(firstName, lastName));
        // Looked up by account, so it removes only that account's cached image.
        group.addCommand(ImageLoaderRepository.from(appContext).getImageRequest(account).createRemoveCommand(appContext));

        CommandCompleteListener commandCompleteListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                final Object result = command.getResult();
                if (CommandStatusHelper.statusOK(result)) {
                    listener.handle(new DataManager.Call<DataManager.ChangeNameListener>() {
                        @Override
                        public void call(DataManager.ChangeNameListener listener) {
                            listener.onSuccess();
                        }
                    });
                } else {
                    // On failure the status object's toString text is passed on as the error
                    // description.
                    final String errorDescription = result.toString();
                    listener.handle(new DataManager.Call<DataManager.ChangeNameListener>() {
                        @Override
                        public void call(DataManager.ChangeNameListener listener) {
                            listener.onError(errorDescription);
                        }
                    });
                }
            }
        };

        submitRequest(group, new OnAuthCommandCompletedWithListenerUnchecked(holder, context.getProfile(), this, commandCompleteListener) {

            @Override
            public void onCommandComplete(Command command) {
                super.onCommandComplete(command);
                // Runs after the base handling and the listener, for every outcome, announcing the
                // profile URI of the given account.
                DefaultDataManagerImpl.this.notifyResourceChanged(MailboxProfile.getContentUri(account));
            }
        });
    }

    @Override
    public void checkPin(PinCode inputCode, final DataManager.Callback<DataManager.CheckPinListener> callback) {
        // Checks the entered PIN against the stored one and passes the resulting CheckPinStatus
        // through without interpreting it.
        submitRequest(new CheckPinCommand(getPinStorage(), inputCode), new CommandCompleteListener() {

            @Override
            public void onCommandComplete(Command cmd) {
                final CheckPinStatus status = ((CheckPinCommand) cmd).getResult();
                callback.handle(new DataManager.Call<DataManager.CheckPinListener>() {
                    @Override
                    public void call(DataManager.CheckPinListener listener) {
                        listener.onCompleted(status);
                    }
                });
            }
        });
    }

    @Override
    public void savePin(PinCode inputCode, final DataManager.Callback<DataManager.OnCompleteListener> callback) {
        // Runs ClearCredentialsCommand with the new PIN and the PIN storage; the cast assumes the
        // application context is a MailApplication. The callback is told onCompleted whatever the
        // result.
        submitRequest(new ClearCredentialsCommand((MailApplication) getApplicationContext(), getPinStorage(), inputCode), new CommandCompleteListener() {

            @Override
            public void onCommandComplete(Command cmd) {
                callback.handle(new DataManager.Call<DataManager.OnCompleteListener>() {

                    @Override
                    public void call(DataManager.OnCompleteListener listener) {
                        listener.onCompleted();
                    }
                });
            }
        });
    }

    /**
     * Uploads a new avatar through a flow command and returns a handle that can cancel it. Errors
     * are reported in order of detail: the command's own error info, then a retry-limit failure,
     * then a generic error class name.
     */
    @Override
    public Cancellable startSendingAvatarImage(String login, AccessCallBackHolder holder, String fileUri, ProgressListener<ChangeAvatarCommand.Progress> progressListener, final DataManager.Callback<DataManager.ChangeAvatarListener> callback) throws AccessibilityException {
        final MailboxContext context = getMailboxContextAndCheckAccess(login);
        final ChangeAvatarFlowCommand flow = new ChangeAvatarFlowCommand(getApplicationContext(), context, fileUri, progressListener);
        CommandCompleteListener listenerWrapper = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                final ChangeAvatarFlowCommand command = (ChangeAvatarFlowCommand) cmd;
                if (command.statusOK()) {
                    callback.handle(new DataManager.Call<DataManager.ChangeAvatarListener>() {
                        @Override
                        public void call(DataManager.ChangeAvatarListener listener) {
                            listener.onSuccess();
                        }
                    });
                } else {
                    // A non-null ChangeAvatarError from the flow wins over the status checks
                    // below.
                    final ChangeAvatarError errorDetailInfo = command.getError();
                    if (errorDetailInfo != null) {
                        callback.handle(new DataManager.Call<DataManager.ChangeAvatarListener>() {
                            @Override
                            public void call(DataManager.ChangeAvatarListener listener) {
                                listener.onErrorWithInfo(errorDetailInfo);
                            }
                        });
                    } else {
                        final String errorClassName = new ErrorClassNameProvider().getErrorClassName(cmd);
                        if (cmd.getResult() instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
                            callback.handle(new DataManager.Call<DataManager.ChangeAvatarListener>() {
                                @Override
                                public void call(DataManager.ChangeAvatarListener listener) {
                                    listener.onRetryLimitExceeded(errorClassName);
                                }
                            });
                        } else {
                            callback.handle(new DataManager.Call<DataManager.ChangeAvatarListener>() {
                                @Override
                                public void call(DataManager.ChangeAvatarListener listener) {
                                    listener.onError(errorClassName);
                                }
                            });
                        }
                    }
                }
            }
        };
        // The cancel-filtering wrapper means a cancelled upload reports nothing to the callback.
        return submitRequest(flow, new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listenerWrapper));
    }

    /**
     * Group for a caller that already holds a context: it changes the avatar to the given URL,
     * then runs DeleteAccountConfirmResult built from the same URL. No access check runs here and
     * the caller's listener gets the raw completion.
     */
    @Override
    public Cancellable addAvatar(MailboxContext mailboxContext, String url, ProgressListener<ChangeAvatarCommand.Progress> progressListener, CommandCompleteListener listener) {
        CommandRequestFactory group = new CommandRequestFactory(getApplicationContext(), mailboxContext, ChangeAvatarCommand.class);
        ChangeAvatarCommand.Params params = new ChangeAvatarCommand.Params(mailboxContext, url);
        group.addCommand(new ChangeAvatarCommand(getApplicationContext(), params, progressListener));
        group.addCommand(new DeleteAccountConfirmResult(url));

        return submitRequest(group, listener);
    }

    @Override
    public void deleteProfile(MailboxProfile profile, DataManager.LogoutLastAccountListener onLogoutListener) {
        // Logs the profile out locally with no server-side logout command and no notification to
        // account-change listeners.
        logout(new BaseMailboxContext(profile), null, onLogoutListener);
    }

    @Override
    public void setAccount(MailboxProfile account) {
        // The base class switches the account; listeners hear about it only when a profile is now
        // set, so setAccount(null) notifies nobody.
        super.setAccount(account);

        if (getMailboxContextOrigin().getProfile() != null) {
            notifyAccountLoggedIn(getMailboxContextOrigin().getProfile());
        }
    }

    @Override
    public void requestLogout(DataManager.LogoutLastAccountListener onLogoutListener) {
        // No-op when no profile is active. Listeners are told before the logout starts, and the
        // server logout command runs inside the async cleanup group.
        if (getMailboxContextOrigin().getProfile() != null) {
            notifyAccountLoggedOut(getMailboxContextOrigin().getProfile());
            logout(getMailboxContext(), new AccountLogoutCommand(getApplicationContext(), getMailboxContextOrigin().getProfile()), onLogoutListener);
        }
    }

    @Override
    protected Command<Void, Object> createInitializationCommand() {
        // Wraps the base initialization command so pending logout retries and a final shrink run
        // after it.
        return new LogoutRetryCommandGroup(super.createInitializationCommand());
    }

    @Override
    public void requestLogoutAll() {
        requestLogoutAll(getAccounts());
    }

    /**
     * Logs out every given profile at once. Cleanup of each profile is done on the main thread
     * while the arbiter is held, and the queued database commands then run in one group after the
     * arbiter resumes.
     */
    public void requestLogoutAll(final List<MailboxProfile> profiles) {
        LOG.d("Starting async part of login");
        // Pending requests are cancelled before the arbiter is taken, so nothing for these
        // profiles is still queued when cleanup starts.
        cancelRequests();

        stopRequestArbiter(new RequestArbiterStateListener() {

            // Filled in onStopped and executed in onResumed. stopRequestArbiter always calls
            // onStopped before queuing onResumed, so the group is complete by the time it runs.
            private final CommandGroup mLogoutGroup = new CommandGroup();

            @UiThread
            @Override
            public void onStopped() {
                for (MailboxProfile profile : profiles) {
                    // Local cleanup (notifications, caches, account manager, send queue) happens
                    // right away, before any of the queued commands for this profile run.
                    cleanProfile(profile);
                    Application appContext = getApplicationContext();
                    mLogoutGroup.addCommand(new ClearUserProfileDataCommand(appContext, profile.getLogin()));
                    mLogoutGroup.addCommand(new DeleteProfileCommand(appContext, profile));
                    mLogoutGroup.addCommand(new AccountLogoutCommand(appContext, profile));
                    mLogoutGroup.addCommand(new DeleteUserCacheCommand(getOriginalCache(), profile.getLogin()));
                    // removeCache may return null; a remove command for the image cache is added
                    // only when a loader comes back.
                    final ImageLoader cacheRemoval = ImageLoaderRepository.from(appContext).removeCache(profile.getLogin());
                    if (cacheRemoval != null) {
                        mLogoutGroup.addCommand(cacheRemoval.createRemoveCommand(appContext));
                    }
                }

                // Shared data is cleaned once after the loop, then the current account is cleared.
                cleanCommonData();
                setAccount(null);
            }

            @Override
            public void onResumed(CommandExecutors pool) {
                CommandFuture future = null;
                try {
                    // get blocks the SYNC executor until the whole group has run, so the shrink
                    // below never overlaps the deletions.
                    mLogoutGroup.execute(pool)
                            .observe(ThreadSchedulers.background(), new CommandCallback<Object>() {
                                @Override
                                public void onComplete() {
                                    LOG.d("Async part of login is complete");
                                }
                            })
                            .get();
                    // The shrink may take at most one minute; on timeout it is cancelled with
                    // interruption allowed.
                    future = createShrinkCommand().execute(pool);
                    future.get(1L, TimeUnit.MINUTES);
                } catch (TimeoutException e) {
                    LOG.e("Shrink after logout timeout", e);
                    if (future != null) {
                        future.cancel(true);
                    }
                } catch (Exception e) {
                    LOG.e("Shrink after logout exception", e);
                }
            }
        });
    }

    /**
     * Removal goes through the account-manager wrapper with no callback or handler, so its result
     * is not observed.
     */
    private void removeFromAccountManager(MailboxProfile profile) {
        Account account = new Account(profile.getLogin(), "com.my.mail");
        Authenticator.getAccountManagerWrapper(getApplicationContext()).removeAccount(account, (AccountManagerCallback) null, (Handler) null);
    }

    /**
     * Logs out one mailbox. Cleanup of the profile happens on the main thread while the arbiter is
     * held, and the database deletions run after the arbiter resumes. The logout listener is told
     * only when no account is left.
     */
    private void logout(final MailboxContext mailboxContext, final Command logoutCommand, final DataManager.LogoutLastAccountListener onLogoutAccountListener) {
        LOG.d("Logout begin");

        // Send progress for this login is first moved to the LOGOUT status, so any sending UI for
        // the account sees the logout before its data is removed.
        Locator.from(getApplicationContext())
                .locate(SendMessageProgressHolder.class)
                .updateStatus(SendMessageProgressDetachableStatus.getBuilder()
                        .setMessageAccount(mailboxContext.getProfile().getLogin())
                        .setCurrentOperationStatus(NotificationType.LOGOUT)
                        .build());

        // Cancelling first keeps new work for this account from starting while the arbiter is
        // being taken.
        cancelRequests();

        stopRequestArbiter(new RequestArbiterStateListener() {
            @UiThread
            @Override
            public void onStopped() {
                // Captured before cleanup and switching, since the context's profile object is
                // what every later step works on.
                MailboxProfile loggedProfile = mailboxContext.getProfile();
                logoutFromSmartLock(mailboxContext);
                onLogout(mailboxContext);
                cleanProfile(loggedProfile);
                LOG.d("Switching to next account");
                // Cleanup has already removed the profile from the caches, so the next profile is
                // picked from the remaining accounts.
                MailboxProfile newProfile = switchToNextAccount(loggedProfile);
                LOG.d("Switched to account " + newProfile);
                // A null next profile means the last account is gone, so shared data such as the
                // push registration and saved profile is cleared too.
                if (newProfile == null) {
                    cleanCommonData();
                }
                // The listener hears only about a full logout; switching to another account is
                // reported through the account change, not here.
                if (newProfile == null && onLogoutAccountListener != null) {
                    LOG.d("Notifying UI full logout");
                    onLogoutAccountListener.onLogout(loggedProfile);
                } else {
                    LOG.d("Logout not notified. Listener: " + onLogoutAccountListener + ", nextProfile: " + newProfile);
                }
            }

            @Override
            public void onResumed(CommandExecutors pool) {
                LOG.d("Starting async part of logout");

                // Read on the executor after onStopped. The context object still holds the
                // logged-out profile, so its login is still available here.
                final String currentLogin = mailboxContext.getProfile().getLogin();
                CommandGroup logoutGroup = new CommandGroup() {
                    {
                        Application appContext = DefaultDataManagerImpl.this.getApplicationContext();
                        // Built in an instance initializer, so commands are added in this order:
                        // profile row, profile data, user cache, pending sync actions, then images
                        // and files.
                        addCommand(new DeleteProfileCommand(appContext, mailboxContext.getProfile()));
                        addCommand(new ClearUserProfileDataCommand(appContext, currentLogin));
                        addCommand(new DeleteUserCacheCommand(DefaultDataManagerImpl.this.getOriginalCache(), currentLogin));
                        addCommand(new DeletePendingSyncActionsForAccount(appContext, currentLogin));

                        final ImageLoader cacheRemoval = ImageLoaderRepository.from(appContext).removeCache(currentLogin);
                        if (cacheRemoval != null) {
                            addCommand(cacheRemoval.createRemoveCommand(appContext));
                        }
                        // the last account is gone, so shared attachment storage is cleaned too
                        if (DefaultDataManagerImpl.this.getMailboxContext().getProfile() == null) {
                            AttachStorageManager attachStorage = AttachStorageManager.from(DefaultDataManagerImpl.this.getApplicationContext());
                            File logoutImageDir = attachStorage.getAttachmentsDirectory();
                            addCommand(new DeleteFileCommand(logoutImageDir));
                            addCommand(new ShareFilesCommand(Collections.singletonList(attachStorage.getShareDir())));
                        }

                        // Null when the logout came from deleteProfile, which skips the server
                        // logout.
                        if (logoutCommand != null) {
                            addCommand(logoutCommand);
                        }
                    }
                };
                CommandFuture future = null;
                try {
                    // The completion callback runs on the main thread. When accounts remain it
                    // recomputes the widget unread counter, and get blocks this executor until the
                    // group has finished.
                    logoutGroup.execute(pool).observe(ThreadSchedulers.mainThread(), new CommandCallback<Object>() {
                        @Override
                        public void onComplete() {
                            LOG.d("Async part of login is complete");
                            if (DefaultDataManagerImpl.this.getAccounts().size() != 0) {
                                LOG.d("Request arbitor not stopped: still have accounts");
                                LOG.d("Recalculation widget counters after logout");
                                AppWidgetHelper.updateCounter(DefaultDataManagerImpl.this.getApplicationContext(), DefaultDataManagerImpl.this.getAccountsUnreadCount());
                            }
                        }
                    }).get();
                    // Same one-minute shrink bound as requestLogoutAll; a timeout cancels it and
                    // other exceptions are logged.
                    future = createShrinkCommand().execute(pool);
                    future.get(1L, TimeUnit.MINUTES);
                } catch (TimeoutException e) {
                    LOG.e("Shrink after logout timeout", e);
                    if (future != null) {
                        future.cancel(true);
                    }
                } catch (Exception e) {
                    LOG.e("Shrink after logout exception", e);
                }
            }
        });
    }

    /**
     * Builds a shrink over the content database found by its authority string, with a transfer
     * over every entity SqliteHelper knows about.
     */
    private ShrinkDbCommand createShrinkCommand() {
        SqliteHelper dataBaseHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(getApplicationContext(), "com.my.mailbox.content");
        TransferImpl transfer = new TransferImpl(SqliteHelper.getEntities());
        return new ShrinkDbCommand(getApplicationContext(), new ShrinkDbCommand.ShrinkParams(dataBaseHelper, transfer));
    }

    /**
     * Takes control of the request arbiter, waiting at most ten seconds. The listener's onStopped
     * runs whatever the outcome; then the arbiter is resumed and onResumed is queued on it.
     */
    private void stopRequestArbiter(final RequestArbiterStateListener listener) {
        final ArbiterProvider requestArbiter = ArbiterProvider.getArbiter(getApplicationContext());
        // A false result from this command means not every arbiter thread stopped within ten
        // seconds; cleanup goes ahead anyway.
        AcquireArbiterCommand takeControlCommand = new AcquireArbiterCommand(requestArbiter, 10L, TimeUnit.SECONDS);

        takeControlCommand.execute(getLogoutExecutorSelector()).observe(ThreadSchedulers.mainThread(), new ArbiterCallback<Boolean>() {
            @Override
            public void onDone(Boolean finished) {
                // The finally block resumes the arbiter and queues onResumed even if onStopped
                // throws, so the arbiter is never left stopped.
                try {
                    if (!finished) {
                        LOG.w("One or more threads of RequestArbiter was frozen");
                    }
                    listener.onStopped();
                } finally {
                    requestArbiter.resume();
                    new OnRequestArbiterResumedCommand(listener).execute(requestArbiter);
                }
            }
        });
    }

    /**
     * Synchronous local cleanup for one profile: notifications, cached contacts, the deleting
     * marker, account caches, default signature, the account-manager entry, pending sends, contact
     * shortcuts and its notification channel.
     */
    private void cleanProfile(MailboxProfile loggedProfile) {
        LOG.d("Clearing notifications");
        NotificationHandler notificationHandler = NotificationHandler.from(getApplicationContext());
        notificationHandler.clearErrorNotification(loggedProfile.getLogin());
        notificationHandler.clearNotification(new ClearNotificationParams.Builder(loggedProfile.getLogin()).build());

        LOG.d("Cleaning up address book cache");
        AddressBookFragment.removeContactsByAccount(loggedProfile.getLogin());

        LOG.d("Marking profile as deleting");
        // The deleting marker is set before the account is removed from the caches and from the
        // account manager.
        markProfileAsDeleting(loggedProfile);
        LOG.d("Removing account from cache");
        removeAccountFromCache(loggedProfile);
        LOG.d("Removing default subscript");
        BaseSettingsActivity.removeDefaultSignature(getApplicationContext(), loggedProfile.getLogin());
        removeFromAccountManager(loggedProfile);

        // Cancels outgoing sends for this login only; other accounts keep sending.
        SendMailService.cancelSending(getApplicationContext(), loggedProfile.getLogin());

        LOG.d("Removing shortcuts with contacts");
        clearContactShortcuts();

        LOG.d("Removing notification channel for contact");
        NotificationChannelsCompat.from(getApplicationContext()).deleteNewMessageUserChannel(loggedProfile.getLogin());
    }

    /**
     * Clears data shared by all accounts: widget, push registration, observers, the saved current
     * login and the banners flag. Callers run it only when no account remains.
     */
    private void cleanCommonData() {
        LOG.d("Clearing widget counter");
        AppWidgetHelper.refreshWidget(getApplicationContext());
        LOG.d("Unregister push transport");
        ((MailApplication) getApplicationContext()).getPushTransport().unregister();
        LOG.d("Unregister observers");
        unregisterAll();
        LOG.d("Deleting saved profiles");
        deleteSavedProfile();
        LOG.d("Clearing banners downloads flag");
        clearFirstLaunchBannersDownloadFlag();
    }

    /**
     * Marks the account as being deleted in the account manager, for the same login and account
     * type used everywhere else in this class.
     */
    private void markProfileAsDeleting(MailboxProfile profile) {
        Authenticator.markAsDeleting(Authenticator.getAccountManagerWrapper(getApplicationContext()), new Account(profile.getLogin(), "com.my.mail"));
    }


    /**
     * Picks the first account other than the old one and switches to it, but only when a current
     * profile still exists and is not already that next profile. It returns the next profile even
     * when no switch happens.
     */
    private MailboxProfile switchToNextAccount(MailboxProfile oldCurrentProfile) {
        MailboxProfile nextProfile = getNextMailboxProfile(oldCurrentProfile);
        MailboxProfile newCurrentProfile = getMailboxContextOrigin().getProfile();
        // Example: accounts [a, b] and logout of a while a is current gives next = b and current =
        // a, so setAccount(b) runs. If nothing is current, no switch happens, yet b is still
        // returned.
        if (newCurrentProfile != null && !newCurrentProfile.equals(nextProfile)) {
            setAccount(nextProfile);
        }
        return nextProfile;

    }

    /**
     * Ends all sessions of an account on the server. On success the stored tokens, password and
     * authorization state for that login are also wiped from the account manager, before the
     * caller's listener runs.
     */
    @Override
    public void terminateSession(final String login, final Callback<DataManager.TerminateSessionListener> callback) {
        final MailboxProfile profile = getAccount(login);
        final BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);

        final Context context = getApplicationContext();
        final CommandRequestFactory command = new CommandRequestFactory(context, mailboxContext, TerminateSessionsCommand.class);
        command.addCommand(new TerminateSessionsCommand(context, new TerminateSessionsCommand.Params(mailboxContext)));
        // The password is cleared on the profile object before the request is even submitted, so
        // it is gone whatever the outcome.
        mailboxContext.getProfile().clearPassword();
        final CommandCompleteListener listener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                // The result is cast to CommandStatus; failures are split into retry-limit and
                // other errors, both carrying the status text.
                final CommandStatus status = (CommandStatus) cmd.getResult();
                if (CommandStatusHelper.statusOK(status)) {
                    callback.handle(new Call<TerminateSessionListener>() {
                        @Override
                        public void call(TerminateSessionListener listener) {
                            listener.onSuccess();
                        }
                    });
                } else if (status instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
                    callback.handle(new Call<TerminateSessionListener>() {
                        @Override
                        public void call(TerminateSessionListener listener) {
                            listener.onRetryLimitExceeded(status.toString());
                        }
                    });
                } else {
                    callback.handle(new Call<TerminateSessionListener>() {
                        @Override
                        public void call(TerminateSessionListener listener) {
                            listener.onError(status.toString());
                        }
                    });
                }
            }
        };
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                // Checks the group's result and clears local credentials only for OK; the caller's
                // listener runs afterwards in every case.
                if (CommandStatusHelper.statusOK(command.getResult())) {
                    clearSessionInAccountManager();
                }
                listener.onCommandComplete(cmd);
            }

            // Nulls each listed auth-token type, clears the password and sets the unauthorized
            // marker, leaving the account present but signed out.
            private void clearSessionInAccountManager() {
                final AccountManagerWrapper accountManagerWrapper = Authenticator.getAccountManagerWrapper(context.getApplicationContext());
                final Account account = new Account(login, "com.my.mail");
                final String[] keysToRemove = {
                        "ru.pelraro",
                        "security_tokens_extra",
                        "ru.pelraro.mpop.token",
                        "ru.pelraro.oauth2.access",
                        "ru.pelraro.oauth2.refresh"

                };
                for (String key : keysToRemove) {
                    accountManagerWrapper.setAuthToken(account, key, (String) null);
                }
                accountManagerWrapper.setPassword(account, null);
                accountManagerWrapper.setUserData(account, "key_unauthorized", "value_unauthorized");

            }
        });
    }

    @Override
    public void requestSync(Account account, String authority, Bundle extras) {
        // Runs the sync command straight on the arbiter rather than through submitRequest, so no
        // completion is observed and cancelRequests does not cover it.
        SyncAccountCommand.PeriodicSyncParams params = new SyncAccountCommand.PeriodicSyncParams(account, authority, extras);
        SyncAccountCommand command = new SyncAccountCommand(getApplicationContext(), params);
        command.execute(ArbiterProvider.getArbiter(getApplicationContext()));
    }

    @Override
    public void requestUrgentSync(String authority) {
        // Without a current profile nothing is requested; otherwise a sync is forced and expedited
        // for that account.
        MailboxProfile profile = getMailboxContext().getProfile();
        if (profile != null) {
            final Account account = new Account(profile.getLogin(), "com.my.mail");
            final Bundle bundle = new Bundle();
            bundle.putBoolean("force", true);
            bundle.putBoolean("expedited", true);
            requestSync(account, authority, bundle);
        }
    }

    /**
     * Removes the saved current-account login; apply writes it asynchronously.
     */
    private void deleteSavedProfile() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.remove("cur_account_login");
        editor.apply();
    }

    /**
     * Writes true under the banners download key; the write is asynchronous through apply.
     */
    private void clearFirstLaunchBannersDownloadFlag() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.putBoolean("banners_download", true);
        editor.apply();
    }

    /**
     * The profile is dropped from both the original cache and the accounts cache, keyed by login.
     */
    private void removeAccountFromCache(MailboxProfile profile) {
        getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
        getCache().getAccountsCache().remove(profile.getLogin());
    }

    /**
     * Next account relative to the current profile; with no current profile it returns the first
     * account.
     */
    public MailboxProfile getNextMailboxProfile() {
        return getNextMailboxProfile(getMailboxContextOrigin().getProfile());
    }

    /**
     * Returns the first account in getAccounts order that is not equal to the given profile, or
     * null when none is left. Example: [a, b, c] with profile b gives a.
     */
    public MailboxProfile getNextMailboxProfile(MailboxProfile profile) {
        for (MailboxProfile mailboxProfile : getAccounts()) {
            if (!mailboxProfile.equals(profile)) {
                return mailboxProfile;
            }
        }
        return null;
    }

    /**
     * Persists the outgoing message through the serial pool, so queued messages are written one
     * after another. The listener reports success only when at least one row came back.
     */
    @Override
    public void addMessageToQueueForSending(final SendMessagePersistParamsImpl persistParams, final Callback<DataManager.SendMessageListener> callback) {
        SendMessagePersistCommand commandSendImpl = new SendMessagePersistCommand(getApplicationContext(), persistParams);
        submitRequest(SerialPoolCommand.wrap(commandSendImpl), createSendMessageListener(callback));
    }

    /**
     * Marks the money transaction TO_CANCEL locally, then notifies observers and schedules a
     * persisted job that needs charging and network. All of this happens whatever the update's
     * result, before the optional caller listener runs.
     */
    @Override
    public void cancelMoneyTransaction(String key, CommandCompleteListener commandCompleteListener) {
        final UpdateAttachMoney.Params<String> uniqueEntity = new UpdateAttachMoney.Params<>(key, AttachMoney.State.TO_CANCEL);
        submitRequest(new UpdateAttachMoneyInternalState(getApplicationContext(), uniqueEntity), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                notifyResourceChanged(AttachMoney.CONTENT_URI);
                scheduleCancelJob();
                if (commandCompleteListener != null) {
                    commandCompleteListener.onCommandComplete(cmd);
                }
            }

            private void scheduleCancelJob() {
                JobDispatcher jobDispatcher = Locator.from(getApplicationContext()).locate(JobDispatcher.class);
                // The job is persisted and runs only while charging with a network available.
                JobParams jobParams = new JobParams.Builder(new SyncCancelledTransactionsJob()).setPersisted().setRequiresCharging().setRequiresNetwork().build();
                jobDispatcher.schedule(jobParams);
            }
        });
    }

    @Override
    public void persistAttachMoney(AttachMoney money, String accountLogin) {
        money.setAccount(accountLogin);
        InsertAttachMoneyCmd commandSendImpl = new InsertAttachMoneyCmd(getApplicationContext(), money);
        submitRequest(commandSendImpl);
    }

    /**
     * Replaces a saved message: the delete of the old send parameters is placed before the persist
     * inside the same command, so both run in order within one serial-pool unit.
     */
    @Override
    public void deleteAndAddMessageToQueueForSending(long messageId, final SendMessagePersistParamsImpl persistParams,
                                                     final Callback<DataManager.SendMessageListener> callback) {
        final SendMessagePersistCommand sendMessageCmd = new SendMessagePersistCommand(getApplicationContext(), persistParams);
        sendMessageCmd.addCommandAtFront(new DeleteSendMessageParamsCmd(getApplicationContext(), messageId));
        submitRequest(SerialPoolCommand.wrap(sendMessageCmd), createSendMessageListener(callback));
    }

    /**
     * Shared listener for the send-queue writes: success requires an OK database status and a
     * count above zero, and then hands back the stored parameters item.
     */
    private CommandCompleteListener createSendMessageListener(final Callback<DataManager.SendMessageListener> callback) {
        return new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                if (DatabaseCommand.statusOK(cmd.getResult()) &&
                        ((AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, ?>) cmd.getResult()).getCount() > 0) {
                    final SendMessagePersistParamsImpl persistParams =
                            ((AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl, ?>) cmd.getResult()).getItem();
                    callback.handle(new Call<SendMessageListener>() {
                        @Override
                        public void call(SendMessageListener listener) {
                            listener.onSuccess(persistParams);
                        }
                    });
                } else {
                    callback.handle(new Call<SendMessageListener>() {
                        @Override
                        public void call(SendMessageListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        };
    }

    /**
     * Downloads attachments to a destination folder and returns a handle that can cancel it. On
     * top of the usual checks it needs the external-storage write permission. Results split into
     * success with a map, not-found and other errors.
     */
    @Override
    public Cancellable loadAttaches(AccessCallBackHolder holder,
                                     Collection<AttachInformation> attachInfoSet,
                                     String dstFolder,
                                     String folderId,
                                     String messageId,
                                     ProgressListener<AttachCommand.AttachCommandParams> listener, Callback<LoadAttachListener> callback) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess()
                .checkPinAccess()
                .checkAuthorizedAccess()
                .checkPermissions(Permission.WRITE_EXTERNAL_STORAGE);
        AttachCommand attachCommand = new AttachCommand(getApplicationContext(),
                getMailboxContext(), attachInfoSet, dstFolder, folderId, messageId, listener);
        CommandCompleteListener commandListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                Object result = command.getResult();
                // On success the data is passed on as a raw Map; its key and value types come from
                // AttachCommand.
                if (CommandStatusHelper.statusOK(result)) {
                    final Map attaches = (Map) ((CommandStatus.OK) result).getData();
                    callback.handle(new Call<LoadAttachListener>() {
                        @Override
                        public void call(LoadAttachListener listener) {
                            listener.onSuccess(attaches);
                        }
                    });
                } else if (result instanceof MailCommandStatus.ERROR_ATTACH_NOT_FOUND) {
                    callback.handle(new Call<LoadAttachListener>() {
                        @Override
                        public void call(LoadAttachListener listener) {
                            listener.onErrorNotFound();
                        }
                    });
                } else {
                    callback.handle(new Call<LoadAttachListener>() {
                        @Override
                        public void call(LoadAttachListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        };
        return submitRequest(attachCommand, commandListener);
    }

    /**
     * Reloads the attachment links of a message: MessageAttachLinkCommand wraps the network load
     * command. Success requires the completed command to be that wrapper and its database status
     * to be OK.
     */
    @Override
    public void refreshAttachLinks(AccessCallBackHolder holder,
                                   final MailMessageContent message,
                                   final Callback<RefreshAttachLinksListener> callback) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkAuthorizedAccess();
        // Parameters come from the message's link group id, sender and id, with the current
        // mailbox context.
        AttachLinkLoadCommand.Params params = new AttachLinkLoadCommand.Params(getMailboxContext(), message.getAttachLinkGroupId(),
                message.getFrom(), message.getId());
        AttachLinkLoadCommand loadCommand = new AttachLinkLoadCommand(getApplicationContext(), params);
        MessageAttachLinkCommand command = new MessageAttachLinkCommand(getApplicationContext(), getMailboxContext(), message, loadCommand);
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                Object response = cmd.getResult();
                if (cmd instanceof MessageAttachLinkCommand && DatabaseCommand.statusOK(response)) {
                    final List links = ((AsyncDbHandler.CommonResponse)
                            response).getList();
                    callback.handle(new Call<RefreshAttachLinksListener>() {
                        @Override
                        public void call(RefreshAttachLinksListener listener) {
                            listener.onSuccess(links);
                        }
                    });
                } else {
                    callback.handle(new Call<RefreshAttachLinksListener>() {
                        @Override
                        public void call(RefreshAttachLinksListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Saves attachments to cloud storage, into a folder whose path comes from a string resource. A
     * full cloud is reported apart from other errors.
     */
    @Override
    public void saveAttachmentToCloud(AccessCallBackHolder holder,
                                      final Callback<SaveAttachToCloudListener> callback,
                                      Collection<Attach> attaches) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
        final MailboxContext context = getMailboxContext();
        final CommandRequestFactory commandGroup = new CommandRequestFactory(getApplicationContext(), context, SaveAttachmentsToCloudCommand.class);
        String cloudFolderPath = getApplicationContext().getString(com.my.mail.R.string.cloud_folder_to_save);
        SaveAttachmentsToCloudCommand attachCommand = new SaveAttachmentsToCloudCommand(getApplicationContext(),
                new SaveAttachmentsToCloudCommand.Params(context, attaches, cloudFolderPath));
        commandGroup.addCommand(attachCommand);
        submitRequest(commandGroup, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                Object result = cmd.getResult();
                if (CommandStatusHelper.statusOK(result)) {
                    // On success the listener gets both the saved attachments and the cloud folder
                    // that the command reports.
                    final SaveAttachmentsToCloudCommand.Result attachData = (SaveAttachmentsToCloudCommand.Result) ((CommandStatus.OK) result).getData();
                    callback.handle(new Call<SaveAttachToCloudListener>() {
                        @Override
                        public void call(SaveAttachToCloudListener listener) {
                            listener.onSuccess(attachData.getSavedAttaches(), attachData.getCloudFolder());
                        }
                    });
                } else if (result instanceof MailCommandStatus.ERROR_CLOUD_IS_FULL) {
                    callback.handle(new Call<SaveAttachToCloudListener>() {
                        @Override
                        public void call(SaveAttachToCloudListener listener) {
                            listener.onCloudIsFull();
                        }
                    });
                } else {
                    callback.handle(new Call<SaveAttachToCloudListener>() {
                        @Override
                        public void call(SaveAttachToCloudListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        });
    }

    /**
     * Creates a folder for the folder's account, then syncs the mailbox so the new folder appears
     * locally; failures carry an error class name.
     */
    @Override
    public void createFolder(AccessCallBackHolder holder,
                             MailBoxFolder folder,
                             final Callback<DataManager.CreateFolderListener> callback) throws AccessibilityException {
        // Only the folder's name and account are used; the folder's id plays no part in creation.
        MailboxContext context = getMailboxContextAndCheckAccess(folder.getAccountName());
        CommandRequestFactory command = new CommandRequestFactory(getApplicationContext(), context, CreateFolder.class);
        command.addCommand(new CreateFolder(getApplicationContext(), new CreateFolder.Params(context, folder.getName())));
        LoadMailsParams params = new LoadMailsParams<>(context, 0L, 0, 0);
        command.addCommand(new SyncMailboxCommand(getApplicationContext(), params, RequestInitiator.STANDARD));
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                if (CommandStatusHelper.statusOK(cmd.getResult())) {
                    callback.handle(new Call<DataManager.CreateFolderListener>() {
                        @Override
                        public void call(DataManager.CreateFolderListener listener) {
                            listener.onSuccess();
                        }
                    });
                } else {
                    final String errorClass = new ErrorClassNameProvider().getErrorClassName(cmd);
                    callback.handle(new Call<DataManager.CreateFolderListener>() {
                        @Override
                        public void call(DataManager.CreateFolderListener listener) {
                            listener.onError(errorClass);
                        }
                    });
                }
            }
        };
        submitRequest(command, new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this,
                completeListener));
    }

    /**
     * Wraps any caller-supplied command in a request for the current context; the unchecked
     * wrapper reports cancelled commands too, and they count as errors.
     */
    @Override
    public Cancellable shareApp(AccessCallBackHolder holder, Command cmd,
                                 final Callback<DataManager.ShareAppListener> listener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
        CommandRequestFactory request = CommandRequestFactory.createRequest(getApplicationContext(), getMailboxContext(), cmd);
        CommandCompleteListener innerListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                if (CommandStatusHelper.statusOK(cmd.getResult())) {
                    listener.handle(new Call<DataManager.ShareAppListener>() {
                        @Override
                        public void call(DataManager.ShareAppListener listener) {
                            listener.onSuccess();
                        }
                    });
                } else {
                    listener.handle(new Call<DataManager.ShareAppListener>() {
                        @Override
                        public void call(DataManager.ShareAppListener listener) {
                            listener.onError();
                        }
                    });
                }
            }
        };
        return submitRequest(request, new OnAuthCommandCompletedWithListenerUnchecked(holder, getMailboxContext().getProfile(), this,
                innerListener));
    }

    /**
     * Logs into a protected folder and reports the outcome. The checks run in order: cancellation,
     * missing authorization, access denied, OK, then any other error.
     */
    @Override
    public void loginInFolder(AccessCallBackHolder holder,
                              final MailboxContext context,
                              @NonNull FolderLoginParams folderLoginParams,
                              final Callback<FolderLoginListener> listener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();

        CommandCompleteListener commandListener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(Command cmd) {
                if (!cmd.isCancelled()) {
                    if (cmd.getResult() instanceof CommandStatus.NO_AUTH) {
                        // The cast assumes the completed command is a CommandRequestFactory, whose
                        // context supplies the profile reported as failed.
                        final MailboxProfile profile = ((CommandRequestFactory) cmd).getMailboxContext().getProfile();
                        listener.handle(new Call<FolderLoginListener>() {

                            @Override
                            public void call(FolderLoginListener listener) {
                                listener.onAuthFailed(profile);
                            }
                        });
                    } else if (cmd.getResult() instanceof CommandStatus.FOLDER_ACCESS_DENIED) {
                        listener.handle(new Call<FolderLoginListener>() {

                            @Override
                            public void call(FolderLoginListener listener) {
                                listener.onAccessDenied();
                            }
                        });
                    } else if (CommandStatusHelper.statusOK(cmd.getResult())) {
                        listener.handle(new Call<FolderLoginListener>() {

                            @Override
                            public void call(FolderLoginListener listener) {
                                listener.onSuccess();
                            }
                        });
                    } else {
                        listener.handle(new Call<FolderLoginListener>() {

                            @Override
                            public void call(FolderLoginListener listener) {
                                listener.onError();
                            }
                        });
                    }
                } else {
                    listener.handle(new Call<FolderLoginListener>() {

                        @Override
                        public void call(FolderLoginListener listener) {
                            listener.onCancelled();
                        }
                    });
                }
            }
        };
        // The command uses the current mailbox context, and its listener is attached without the
        // authorization wrapper.
        FolderLoginAndDropCommand command = new FolderLoginAndDropCommand(getApplicationContext(), getMailboxContext(), folderLoginParams);
        submitRequest(command, commandListener);
    }


    /**
     * Creates a filter after checking access to the account and to the filter's move-target
     * folder. FilterLimitCommand reports both the outcome and any senders that already had
     * filters.
     */
    @Override
    public void createFilter(String accountName, final AccessCallBackHolder holder, final FilterParameters createParams,
            final Callback<CreateFilterListener> callback) throws AccessibilityException {

        final MailboxContext mailboxContextAndCheckAccess = getMailboxContextAndCheckAccess(accountName);
        checkFilterFolder(holder, createParams);

        CommandCompleteListener listener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                final FilterLimitCommand limitCommand = (FilterLimitCommand) command;
                final List<String> alreadyExistFroms = limitCommand.getAlreadyExistFroms();
                // Success returns early; the sender list may be reported on both success and limit
                // errors.
                if (CommandStatusHelper.statusOK(limitCommand.getResult())) {
                    callback.handle(new Call<CreateFilterListener>() {
                        @Override
                        public void call(CreateFilterListener listener) {
                            listener.onSuccess(alreadyExistFroms);
                        }
                    });
                    return;
                }
                // Being over the limit, a generic ERROR or a retry-limit failure leads to the
                // detailed onError; any other status gets the plain onError below.
                if (limitCommand.isOverLimit() || limitCommand.getResult() instanceof CommandStatus.ERROR || limitCommand
                        .getResult() instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
                    final String errorClassName = new ErrorClassNameProvider().getErrorClassName(limitCommand);
                    callback.handle(new Call<CreateFilterListener>() {
                        @Override
                        public void call(CreateFilterListener listener) {
                            listener.onError(alreadyExistFroms, errorClassName);
                        }
                    });
                    return;
                }
                callback.handle(new Call<CreateFilterListener>() {
                    @Override
                    public void call(CreateFilterListener listener) {
                        listener.onError();
                    }
                });
            }
        };
        submitRequest(new FilterLimitCommand(getApplicationContext(), mailboxContextAndCheckAccess, createParams),
                new OnAuthCommandCompletedWithListener(holder, mailboxContextAndCheckAccess.getProfile(), this, listener));
    }

    /**
     * Updates a filter. On success the listener gets the existing-sender list and the filter id
     * read from the command, which can differ from the id passed in if the command changes it.
     */
    @Override
    public void updateFilter(String accountName, AccessCallBackHolder holder, final FilterParameters updateParams, final String filterId,
            final Callback<UpdateFilterListener> callback) throws AccessibilityException {

        final MailboxContext mailboxContextAndCheckAccess = getMailboxContextAndCheckAccess(accountName);
        CommandCompleteListener listener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                final FilterUpdateCommand updateCommand = (FilterUpdateCommand) command;
                final List<String> alreadyExistFroms = updateCommand.getAlreadyExistFroms();
                if (CommandStatusHelper.statusOK(command.getResult())) {
                    final String idString = updateCommand.getFilterId();

                    callback.handle(new Call<UpdateFilterListener>() {
                        @Override
                        public void call(UpdateFilterListener listener) {
                            listener.onSuccess(alreadyExistFroms, idString);
                        }
                    });
                } else {

                    final String errorClassName = new ErrorClassNameProvider().getErrorClassName(command);
                    callback.handle(new Call<UpdateFilterListener>() {
                        @Override
                        public void call(UpdateFilterListener listener) {
                            listener.onError(alreadyExistFroms, errorClassName);
                        }
                    });

                }
            }
        };
        // Runs after the listener is built but before the submit, so a refused folder still throws
        // before any request is sent.
        checkFilterFolder(holder, updateParams);
        submitRequest(new FilterUpdateCommand(getApplicationContext(), mailboxContextAndCheckAccess,
                updateParams, filterId),
                new OnAuthCommandCompletedWithListener(holder, mailboxContextAndCheckAccess.getProfile(), this, listener));
    }

    /**
     * Resolves the move-target folder id through getFolder. Virtual ids resolve directly, and an
     * uncached real id starts a folder sync and hands null to the access check.
     */
    private void checkFilterFolder(AccessCallBackHolder holder, FilterParameters createParams) throws AccessibilityException {
        MailBoxFolder folder = getFolder(holder, createParams.getMoveFolderId());
        getAccessChecker().checkFolderAccess(folder);
    }

    @Override
    public void checkFilterExisting(FilterParameters checkParams, CommandCompleteListener callback) {
        // Current context, with the caller's listener attached directly.
        submitRequest(new CheckFilterExistingCommand(getApplicationContext(), getMailboxContext(), checkParams), callback);
    }

    /**
     * Starts account deletion on the server; RequestCommandListener reports the confirmation
     * token, code length and wait time, or a mapped error.
     */
    @Override
    public void deleteAccount(AccessCallBackHolder accessCallBackHolder, String accountName,
            Callback<AccountActionListener> accountActionListenerCallback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        RequestCommandListener onDeleteListener = new RequestCommandListener(accountActionListenerCallback);
        Command deleteAccountCmd = CommandRequestFactory.createRequest(
                getApplicationContext(),
                mailboxContext,
                new DeleteAccountCommand(getApplicationContext(), new DeleteAccountCommand.Params(mailboxContext)));

        submitRequest(deleteAccountCmd,
                new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, onDeleteListener));
    }

    @Override
    public void callForDeleteAccount(AccessCallBackHolder accessCallBackHolder, String accountName, String captcha,
            final Callback<AccountActionListener> accountActionListenerCallback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        final RequestCommandListener onCallListener = new RequestCommandListener(accountActionListenerCallback);
        // The phone number is read from stored settings for this account, not taken from the
        // caller.
        String phone = AccountPhoneSettingsActivity.getPhone(getApplicationContext(), accountName);

        // Sends confirmation tokens for the DELETE_ACCOUNT target with the captcha and stored
        // phone.
        Command tokensSendCommand = CommandRequestFactory.createRequest(getApplicationContext(), mailboxContext,
                new TokensSendCommand(getApplicationContext(),
                        new TokensSendCommand.Params(mailboxContext, captcha, TokensSendCommand.Target.DELETE_ACCOUNT, phone)));

        submitRequest(tokensSendCommand,
                new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, onCallListener));
    }

    @Override
    public void callForCheckPhone(AccessCallBackHolder accessCallBackHolder, String accountName, String captcha,
            Callback<AccountActionListener> accountActionListenerCallback) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        final RequestCommandListener onCallListener = new RequestCommandListener(accountActionListenerCallback);
        String phone = AccountPhoneSettingsActivity.getPhone(getApplicationContext(), accountName);

        Command tokensSendCommand = CommandRequestFactory.createRequest(getApplicationContext(), mailboxContext,
                new TokensSendCommand(getApplicationContext(),
                        new TokensSendCommand.Params(mailboxContext, captcha, TokensSendCommand.Target.CHECK_PHONE, phone)));
        submitRequest(tokensSendCommand,
                new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, onCallListener));
    }

    @Override
    public void callForChangePhone(AccessCallBackHolder accessCallBackHolder, String accountName, String captcha, String newPhone,
            Callback<AccountActionListener> accountActionListenerCallback) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        final RequestCommandListener onCallListener = new RequestCommandListener(accountActionListenerCallback);

        Command tokensSendCommand = CommandRequestFactory.createRequest(getApplicationContext(), mailboxContext,
                new TokensSendCommand(getApplicationContext(),
                        new TokensSendCommand.Params(mailboxContext, captcha, TokensSendCommand.Target.CHANGE_PHONE, newPhone)));
        submitRequest(tokensSendCommand,
                new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, onCallListener));
    }

    @Override
    public void checkPhone(AccessCallBackHolder accessCallBackHolder, String accountName,
            Callback<AccountActionListener> accountActionListenerCallback) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        final RequestCommandListener onCallListener = new RequestCommandListener(accountActionListenerCallback);
        // CheckPhoneCommand takes DeleteAccountCommand.Params, which carry only the mailbox
        // context here.
        Command checkPhoneCommand = CommandRequestFactory.createRequest(
                getApplicationContext(),
                mailboxContext,
                new CheckPhoneCommand(getApplicationContext(), new DeleteAccountCommand.Params(mailboxContext)));
        submitRequest(checkPhoneCommand,
                new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, onCallListener));
    }

    @Override
    public void checkPhoneConfirm(AccessCallBackHolder accessCallBackHolder, String accountName, String token, String confirmCode,
            final Callback<CheckPhoneConfirmListener> listenerCallback) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        CommandCompleteListener deleteConfirmListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                Object result = command.getResult();
                final CommandStatus status = (CommandStatus) result;
                // Only an OK status counts here; its data is read as
                // CheckPhoneConfirmCommand.Result and its token is passed on.
                if (status instanceof CommandStatus.OK) {
                    CheckPhoneConfirmCommand.Result checkPhoneConfirmResult = (CheckPhoneConfirmCommand.Result) status.getData();
                    final String token = checkPhoneConfirmResult.getToken();
                    listenerCallback.handle(new Call<CheckPhoneConfirmListener>() {

                        @Override
                        public void call(CheckPhoneConfirmListener listener) {
                            listener.onSuccess(token);
                        }
                    });

                } else {
                    final RequestError error = getErrorFromCommandStatus(status);
                    listenerCallback.handle(new Call<CheckPhoneConfirmListener>() {
                        @Override
                        public void call(CheckPhoneConfirmListener listener) {
                            listener.onError(error);
                        }
                    });

                }
            }
        };
        // Reuses DeleteAccountConfirmCommand.Params to carry the confirmation code and the token of
        // the phone check.
        CheckPhoneConfirmCommand checkPhoneConfirmCommand = new CheckPhoneConfirmCommand(getApplicationContext(),
                new DeleteAccountConfirmCommand.Params(mailboxContext, confirmCode, token));
        Command command = CommandRequestFactory.createRequest(getApplicationContext(), mailboxContext, checkPhoneConfirmCommand);
        submitRequest(command,
                new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, deleteConfirmListener));
    }

    /**
     * Maps a failed status to a RequestError. Retry-limit and attempts-exceeded statuses are
     * tested first. Then Integer data gives a generic error, and server error data gives its
     * description and code. Anything else is generic too.
     */
    private static RequestError getErrorFromCommandStatus(CommandStatus<?> status) {
        if (status instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
            return RequestErrorImpl.errorRetryLimitExceeded();
        } else if (status instanceof MailCommandStatus.ATTEMPTS_EXCEEDED) {
            return RequestErrorImpl.errorAttemptsExceeded();
        } else if (status.getData() instanceof Integer) {
            return RequestErrorImpl.error();
        } else if (status.getData() instanceof ServerErrorCommand.Data) {
            ServerErrorCommand.Data data = (ServerErrorCommand.Data) status.getData();
            return RequestErrorImpl.error(data.description, data.code);
        } else {
            return RequestErrorImpl.error();
        }
    }

    @Override
    public void checkEmailInSystemAddressBook(String email, final Callback<CheckEmailInAddressBookListener> callback) {
        // Checks whether the e-mail is in the device address book, with no access check.
        ContactExistsCommand command = new ContactExistsCommand(getApplicationContext(), email);
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                ContactExistsCommand existsCommand = (ContactExistsCommand) command;
                // "New" is true when contacts permission was denied or the contact was not found,
                // so a denied permission reads as a new contact.
                final boolean isContactNew = existsCommand.getResult().getPermissionDenied() || !existsCommand.getResult().getContactFound();
                callback.handle(new Call<CheckEmailInAddressBookListener>() {
                    @Override
                    public void call(CheckEmailInAddressBookListener listener) {
                        listener.onCompleted(isContactNew);
                    }
                });
            }
        });
    }

    @Override
    public void changePhone(AccessCallBackHolder accessCallBackHolder, String accountName, String password, String newPhone,
            final Callback<AccountActionListener> accountActionListenerCallback) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        final RequestCommandListener onGetTokenListener = new RequestCommandListener(accountActionListenerCallback);

        // Sends the password and new phone to start the change; the token comes back through
        // RequestCommandListener.
        Command changePhoneCommand = CommandRequestFactory.createRequest(getApplicationContext(), mailboxContext,
                new ChangePhoneCommand(getApplicationContext(), new ChangePhoneCommand.Params(mailboxContext, password, newPhone)));
        submitRequest(changePhoneCommand,
                new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, onGetTokenListener));
    }

    @Override
    public void changePhoneConfirm(AccessCallBackHolder accessCallBackHolder, String accountName, String token,
            String confirmCode, final Callback<ConfirmNewPhoneListener> listenerCallback) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        CommandCompleteListener deleteConfirmListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                Object result = command.getResult();
                final CommandStatus status = (CommandStatus) result;
                // Uses the status helper instead of the instanceof check used by
                // checkPhoneConfirm; on success the confirmed new phone is passed on.
                if (CommandStatusHelper.statusOK(status)) {
                    ConfirmNewPhoneCommand.Result confirmNewPhoneResult = (ConfirmNewPhoneCommand.Result) status.getData();
                    final String newPhone = confirmNewPhoneResult.getNewPhone();
                    listenerCallback.handle(new Call<ConfirmNewPhoneListener>() {

                        @Override
                        public void call(ConfirmNewPhoneListener listener) {
                            listener.onSuccess(newPhone);
                        }
                    });

                } else {
                    final RequestError error = getErrorFromCommandStatus(status);
                    listenerCallback.handle(new Call<ConfirmNewPhoneListener>() {
                        @Override
                        public void call(ConfirmNewPhoneListener listener) {
                            listener.onError(error);
                        }
                    });

                }
            }
        };
        // The confirm command reuses DeleteAccountConfirmCommand.Params to carry the code and
        // token.
        ConfirmNewPhoneCommand confirmNewPhoneCommand = new ConfirmNewPhoneCommand(getApplicationContext(),
                new DeleteAccountConfirmCommand.Params(mailboxContext, confirmCode, token));

        Command command = CommandRequestFactory.createRequest(getApplicationContext(), mailboxContext, confirmNewPhoneCommand);

        submitRequest(command,
                new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, deleteConfirmListener));
    }

    @Override
    public void deleteAccountConfirm(AccessCallBackHolder accessCallBackHolder, String accountName, String confirmCode, String token,
            final Callback<DeleteAccountListener> listenerCallback) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        // Anonymous subclass that supplies a NoOpCommand as the command built after the network
        // response.
        DeleteAccountConfirmCommand deleteAccountConfirmCommandLine = new DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, NoOpCommand>(
                getApplicationContext(), new DeleteAccountConfirmCommand.Params(mailboxContext, confirmCode, token)) {

            @Override
            protected NoOpCommand onPostExecuteRequest(NetworkCommand.NetworkResponse response) {
                return new NoOpCommand();
            }
        };
        CommandCompleteListener onDeleteConfirmListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                final CommandStatus result = (CommandStatus) command.getResult();

                // Only an exact OK instance counts as success; any other status is mapped by
                // getErrorFromCommandStatus.
                if (result instanceof CommandStatus.OK) {
                    listenerCallback.handle(new Call<DeleteAccountListener>() {
                        @Override
                        public void call(DeleteAccountListener listener) {
                            listener.onSuccess();
                        }
                    });
                } else {
                    final RequestError error = getErrorFromCommandStatus(result);
                    listenerCallback.handle(new Call<DeleteAccountListener>() {
                        @Override
                        public void call(DeleteAccountListener listener) {
                            listener.onError(error);
                        }
                    });

                }
            }
        };
        Command command = CommandRequestFactory.createRequest(getApplicationContext(), mailboxContext, deleteAccountConfirmCommandLine);
        submitRequest(command, new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this,
                onDeleteConfirmListener));
    }

    @Override
    public boolean updateThreadsOptionGlobally(String login, boolean isEnabled, HelpersRepository.ThreadsOption option) {
        // Global update: the helper change is not marked local-only.
        return updateThreadsOption(login, isEnabled, option, false);
    }

    @Override
    public boolean updateThreadsOptionLocally(String login, boolean isEnabled, HelpersRepository.ThreadsOption option) {
        // Local update: the helper setting is flagged so the change stays on this device.
        return updateThreadsOption(login, isEnabled, option, true);
    }

    // Applies the threads setting only when it differs from the stored one; returns whether an update was started
    private boolean updateThreadsOption(String login, boolean isEnabled, HelpersRepository.ThreadsOption option, boolean isOnlyLocalChange) {
        // Compares with the value stored for this login. If both are true, nothing is submitted
        // and false is returned. If stored is false and true is requested, the helper is updated
        // and true is returned.
        boolean settingsFromDb = ThreadPreferenceActivity.isThreadsEnabled(getApplicationContext(), login);
        if (settingsFromDb != isEnabled) {
            // A fresh context for the given login, so the update targets that account even when it
            // is not current.
            BaseMailboxContext mailboxContext = new BaseMailboxContext(getAccount(login));
            ThreadHelperSettings setting = new ThreadHelperSettings(HelperType.THREAD_HELPER.getIndex()).setEnabled(isEnabled);
            if (isOnlyLocalChange) {
                setting.setLocalChangeOnly();
            }
            HelperManager helperManager = HelperManager.from(getApplicationContext());
            helperManager.updateHelper(mailboxContext, setting, option);

            return true;
        }

        return false;
    }

    @Override
    public void clearMailItems(String login) {
        // Clears mail items for the login in the database, with no listener.
        ClearMailItemsDbCommand command = new ClearMailItemsDbCommand(getApplicationContext(), login);
        submitRequest(command);
    }

    @Override
    public void setMetaThreadsEnabled(final boolean enabledMetaThreads, final String accountName,
            final MetaThreadsOptionChangeListener listener) {
        // The context is built for the named account. The listener hears the new state only on
        // success, after an offline sync with an empty extras bundle has been requested.
        final SetMetaThreadsCommand command = new SetMetaThreadsCommand(getApplicationContext(),
                new BaseMailboxContext(getAccount(accountName)), enabledMetaThreads);
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command completedCommand) {
                if (CommandStatusHelper.statusOK(command.getResult())) {
                    // requestSyncOffline adds the manual and expedited flags to the fresh bundle,
                    // but no sync-type or folder extras.
                    requestSyncOffline(accountName, new Bundle());
                    listener.onStateChanged(enabledMetaThreads);
                } else {
                    listener.onUpdateOptionFailed();
                }
            }
        });
    }

    @Override
    public void forceAppSettingsSync() {
        // Counters are reset before requesting the sync for the current profile.
        AppSettingsSync settingsSyncHelper = AppSettingsSync.from(getApplicationContext());
        settingsSyncHelper.resetCounters();
        settingsSyncHelper.requestSyncSettingsForAccount(getMailboxContext().getProfile());
    }

    @Override
    public void setPrivacyPolicyAccepted(MailboxContext mailboxContext, boolean accepted) {
        // Sends the acceptance flag. On OK the account-manager user data for this login is marked
        // as synced; failures leave that flag unchanged and nothing is reported.
        PrivacyPolicyCommand privacyPolicyCommand = new PrivacyPolicyCommand(getApplicationContext(), mailboxContext);
        CommandCompleteListener commandCompleteListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (command.getResult() instanceof CommandStatus.OK) {
                    Account account = new Account(mailboxContext.getProfile().getLogin(), "com.my.mail");
                    Authenticator.getAccountManagerWrapper(getApplicationContext()).setUserData(account,
                            "is_synced_account_acceptance_privacy_agreement", Boolean.toString(true));
                }
            }
        };

        submitRequest(privacyPolicyCommand.setAccepted(accepted), commandCompleteListener);
    }

    @Override
    public boolean isPrivacyPolicyAcceptanceSynced(String accountName) {
        return isPrivacyPolicyAcceptanceSynced(getApplicationContext(), accountName);
    }

    @Override
    public void resetPrivacyPolicyAcceptanceSync() {
        // Sets the synced flag to "false" for every known account, so each one has to send its
        // acceptance again.
        AccountManagerWrapper accountManagerWrapper = Authenticator.getAccountManagerWrapper(getApplicationContext());
        List<MailboxProfile> accounts = getAccounts();
        for (MailboxProfile account : accounts) {
            Account tmpAccount = new Account(account.getLogin(), "com.my.mail");
            accountManagerWrapper.setUserData(tmpAccount, "is_synced_account_acceptance_privacy_agreement", Boolean.toString(false));
        }
    }


	@Override
	public void savePrivacyPolicyAcceptanceDate(Date date) {
		// Stores the date as epoch milliseconds in default preferences; apply writes it
		// asynchronously.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.edit()
				.putLong("privacy_policy_acceptance_date", date.getTime())
				.apply();
	}

	@Nullable
	@Override
	public Date getPrivacyPolicyAcceptanceDate() {
		// Delegates to the context-based helper of the base class.
		return getPrivacyPolicyAcceptanceDate(getApplicationContext());
	}

	@Override
	public void setWasShownReceiveNewslettersCheckbox(boolean value) {
		// App-wide flag in default preferences, not per account.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.edit()
				.putBoolean("was_shown_receive_newslatters_checkbox", value)
				.apply();
	}

	@Override
	public boolean wasShownReceiveNewslettersCheckbox() {
		// Defaults to false when the key was never written.
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("was_shown_receive_newslatters_checkbox", false);
	}

	@Override
	public void setAcceptReceiveNewslettersShared(boolean value) {
		// App-wide acceptance flag, separate from the per-account one kept in account-manager user
		// data.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.edit()
				.putBoolean("is_accept_receive_newslatters", value)
				.apply();
	}

	@Override
	public boolean isAcceptReceiveNewslettersShared() {
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("is_accept_receive_newslatters", false);
	}

	@Override
	public boolean isAcceptReceiveNewsletters(String login) {
		// Per-account value kept as a string in account-manager user data; Boolean.parseBoolean
		// turns a missing value into false.
		Account account = new Account(login, "com.my.mail");
		return Boolean.parseBoolean(Authenticator.getAccountManagerWrapper(getApplicationContext())
				.getUserData(account, "accept_receive_newsletter"));
	}

	@Override
	public void setAcceptReceiveNewsletters(String login, boolean value) {
		Account account = new Account(login, "com.my.mail");
		// Stored as "true" or "false" text, the form isAcceptReceiveNewsletters parses.
		Authenticator.getAccountManagerWrapper(getApplicationContext())
				.setUserData(account, "accept_receive_newsletter", Boolean.toString(value));
	}

	@Override
	public boolean wasSelectedAgreeReceiveNewsletters(String login) {
		Account account = new Account(login, "com.my.mail");
		// Missing user data parses to false, as for the acceptance flag.
		return Boolean.parseBoolean(Authenticator.getAccountManagerWrapper(getApplicationContext())
				.getUserData(account, "was_selected_receive_newsletters"));
	}

	@Override
	public boolean canSendReceiveNewsletters(MailboxProfile profile) {
		// Both conditions are needed: the profile must be valid in the account manager and the
		// feature supported for its login.
		return profile.isValid(Authenticator.getAccountManagerWrapper(getApplicationContext())) &&
				isFeatureSupported(profile.getLogin(), MailFeature.RECEIVE_NEWSLETTERS);
	}

	@Override
	public boolean canAcceptPrivacyPolicy(MailboxProfile profile) {
		// Same pair of checks as canSendReceiveNewsletters, with the privacy-policy feature
		// instead.
		return profile.isValid(Authenticator.getAccountManagerWrapper(getApplicationContext())) &&
				isFeatureSupported(profile.getLogin(), MailFeature.PRIVACY_POLICY);
	}

	@Override
	public void setSelectedAgreeReceiveNewsletters(String login, boolean value) {
		Account account = new Account(login, "com.my.mail");
		// Per-account text flag, read back by wasSelectedAgreeReceiveNewsletters.
		Authenticator.getAccountManagerWrapper(getApplicationContext())
				.setUserData(account, "was_selected_receive_newsletters", Boolean.toString(value));

	}

	@Override
	public void getSendMessagePersistParams(final long draftId, final Callback<GetSendMessagePersistParamListener> callback) {
		CommandCompleteListener commandListener = new CommandCompleteListener() {

			@Override
			public void onCommandComplete(Command command) {

				// The result object is cast to SendMessagePersistParamsImpl; a null object is the
				// only failure signal and leads to onError.
				final SendMessagePersistParamsImpl persistParams = (SendMessagePersistParamsImpl) ((SelectSendMessagePersistParamsById) command).getResult().getObj();
				if (persistParams != null) {
					callback.handle(new Call<GetSendMessagePersistParamListener>() {
						@Override
						public void call(GetSendMessagePersistParamListener listener) {
							listener.onSuccess(persistParams);
						}
					});
				} else {
					callback.handle(new Call<GetSendMessagePersistParamListener>() {
						@Override
						public void call(GetSendMessagePersistParamListener listener) {
							listener.onError();
						}
					});
				}
			}
		};
		submitRequest(new SelectSendMessagePersistParamsById(getApplicationContext(), draftId), commandListener);
	}

	@Override
	public CommandFuture<List<SendMessagePersistParamsImpl>> getOutdatedSendingMessages() {
		// Wraps the handle returned by submitRequest so callers receive a future of the outdated
		// messages list.
		return new DbResultHolder<>(submitRequest(new SelectOutdatedSendingMessagesForNotification(getApplicationContext())));
	}

	@Override
	public void addAccountsChangeListener(AccountsChangeListener listener) {
		// Set semantics: adding a listener that is already registered has no effect.
		mAccountChangedListener.add(listener);
	}

	@Override
	public void removeAccountsChangeListener(AccountsChangeListener listener) {
		mAccountChangedListener.remove(listener);
	}

	@Override
	public void addOnFolderNotExistsListener(OnFolderNotExistsListener listener) {
		mOnFolderNotExistsListener.add(listener);
	}

	@Override
	public void removeOnFolderNotExistsListener(OnFolderNotExistsListener listener) {
		mOnFolderNotExistsListener.remove(listener);
	}

	@Override
	public void folderNotExists() {
		// Folder id 0 is selected before listeners are told, so they already see the reset
		// selection.
		setFolderId(0);
		notifyFolderNotExists();
	}

	private void notifyFolderNotExists() {
		// Listeners are called in set iteration order, directly from the thread that called
		// folderNotExists.
		final Set<OnFolderNotExistsListener> listeners = mOnFolderNotExistsListener;
		for (final OnFolderNotExistsListener folderListener : listeners) {
			folderListener.onFolderNotExists();
		}
	}

	private void notifyAccountLoggedIn(@NonNull MailboxProfile profile) {
		// Called from setAccount only when a profile is now active.
		final Set<AccountsChangeListener> listeners = mAccountChangedListener;
		for (final AccountsChangeListener folderListener : listeners) {
			folderListener.onAccountLoggedIn(profile);
		}
	}

	private void notifyAccountLoggedOut(@NonNull MailboxProfile profile) {
		// Called from requestLogout before the logout begins, while the profile's data still
		// exists.
		final Set<AccountsChangeListener> listeners = mAccountChangedListener;
		for (final AccountsChangeListener folderListener : listeners) {
			folderListener.onAccountLoggedOut(profile);
		}
	}

	@Override
	public PinStorage getPinStorage() {
		// Same PinStorage instance for the life of this manager.
		return mAccountManagerPinStorage;
	}

	/**
	 * Sends the personal-data-processing choice; the edit command is wrapped in
	 * AuthorizedUserEditCommand and the result is reported as success or error only.
	 */
	@Override
	public void setDenyPersonalDataProcessing(AccessCallBackHolder holder, String login, final boolean value, final Callback<SetPersonalDataProcessingListener> callback)
			throws AccessibilityException {
		MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
		UserEditCommand mostInnerCmd = new PrivacyPolicyCommand(getApplicationContext(), mailboxContext).denyPersonalDataProcessing(value);
		CommandCompleteListener commandListener = new CommandCompleteListener() {

			@Override
			public void onCommandComplete(Command cmd) {
				if (CommandStatusHelper.statusOK(cmd.getResult())) {
					callback.handle(new Call<SetPersonalDataProcessingListener>() {
						@Override
						public void call(SetPersonalDataProcessingListener listener) {
							listener.onSuccess();
						}
					});
				} else {
					callback.handle(new Call<SetPersonalDataProcessingListener>() {
						@Override
						public void call(SetPersonalDataProcessingListener listener) {
							listener.onError();
						}
					});
				}
			}
		};
		submitRequest(new AuthorizedUserEditCommand(getApplicationContext(), mailboxContext, mostInnerCmd),
				new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, commandListener));
	}

	/**
	 * Same flow as setDenyPersonalDataProcessing, but for the newsletter agreement.
	 */
	@Override
	public void setAgreeReceiveNewsletters(AccessCallBackHolder holder, String login, final boolean value, final Callback<AgreeReceiveNewslettersListener> callback)
			throws AccessibilityException {
		MailboxContext mailboxContext = getMailboxContextAndCheckAccess(login);
		UserEditCommand mostInnerCmd = new PrivacyPolicyCommand(getApplicationContext(), mailboxContext).agreeReceiveNewsletters(value);
		CommandCompleteListener commandListener = new CommandCompleteListener() {

			@Override
			public void onCommandComplete(Command command) {
				if (CommandStatusHelper.statusOK(command.getResult())) {
					callback.handle(new Call<AgreeReceiveNewslettersListener>() {
						@Override
						public void call(AgreeReceiveNewslettersListener listener) {
							listener.onSuccess();
						}
					});
				} else {
					callback.handle(new Call<AgreeReceiveNewslettersListener>() {
						@Override
						public void call(AgreeReceiveNewslettersListener listener) {
							listener.onError();
						}
					});
				}
			}
		};
		submitRequest(new AuthorizedUserEditCommand(getApplicationContext(), mailboxContext, mostInnerCmd),
				new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, commandListener));
	}

	/**
	 * Looks up the unique sender names for the given items, scoped to the current login and folder
	 * id; the listener dedupes and parses the addresses.
	 */
	@Override
	public void getSenderNamesByIds(AccessCallBackHolder holder, final List<String> folderIds, final List<String> messageIds, final Callback<SenderNamesLoadListener> callback) {
		final MailboxContext mailboxContext = getMailboxContext();
		final String login = mailboxContext.getProfile().getLogin();
		final long folderId = mailboxContext.getFolderId();
		submitRequest(
				new GetUniqueSendersByIdsDbCmd(getApplicationContext(), new GetUniqueSendersByIdsDbCmd.Params(login, folderId, folderIds, messageIds)),
				createAuthCmdCompletedListener(holder, new GetUniqueSendersByIdsDbCmdListener(callback), getMailboxContext())
		);
	}

	@Override
	public void getMessagesCount(AccessCallBackHolder holder, List<String> folderIds, List<String> messageIds, boolean isAllChecked, Callback<MessagesCountLoadListener> callback) throws AccessibilityException {
		// Counts messages and senders for the selection; the listener treats zero messages as a
		// failure.
		submitRequest(
				new CountAllMessagesCommand(getApplicationContext(), getMailboxContext(), folderIds, messageIds, isAllChecked),
				createAuthCmdCompletedListener(holder, new CountAllMessagesCommandGroupListener(callback), getMailboxContext())
		);
	}

	@Override
	public void removeSpamMessages(List<String> folderIds, List<String> messageIds, boolean removeAll) {
		// Marks senders of the selected messages, and removes them all when removeAll is set. The
		// observer forces a sync on success and shows an error snackbar otherwise.
		submitRequest(new MarkSendersCommand(getApplicationContext(), getMailboxContext(), folderIds, messageIds, removeAll),
				new RemoveSpamObserver(getApplicationContext()));
	}

	@Override
	public void updateLocalPushPollingPeriod(@NonNull Configuration configuration) {
		// Reschedules local push polling from the given configuration, with no listener.
		submitRequest(new LocalPushScheduleCommand(getApplicationContext(), configuration));
	}

	@Override
	public MailboxProfile getAccountFromDB(String login) {
		// Linear search over the database accounts; returns null when no login matches. The login
		// must not be null, since equals is called on it.
		MailboxProfile profile = null;
		List<MailboxProfile> profileList = getAccountsFromDB();
		for (MailboxProfile item : profileList) {
			if (login.equals(item.getLogin())) {
				profile = item;
				break;
			}
		}
		return profile;
	}

	@Override
	public List<MailboxProfile> getAccountsFromDB() {
		// Blocks the calling thread until the arbiter runs the load. It returns an empty list on a
		// failed response or an interrupted or failed wait, never null.
		final ArbiterProvider serviceArbiter = ArbiterProvider.getArbiter(getApplicationContext());
		LoadAccountsInMailCacheCmd command = new LoadAccountsInMailCacheCmd(getApplicationContext());
		try {
			AsyncDbHandler.CommonResponse<MailboxProfile, String> response =
					command.execute(serviceArbiter).get();
			if (!response.isFailed()) {
				return response.getList();
			}
		} catch (InterruptedException | ExecutionException e) {
			LOG.e(e.getMessage(), e);
		}
		return new ArrayList<>();
	}

	/**
	 * Builds a fresh context for the given login and runs the data-manager, PIN and authorization
	 * checks, throwing AccessibilityException on the first refusal.
	 */
	private MailboxContext getMailboxContextAndCheckAccess(String login) throws AccessibilityException {
		MailboxContext mailboxContext = new BaseMailboxContext(getAccount(login));
		new MailboxAccessChecker(getApplicationContext(), mailboxContext, this)
				.checkDataManagerAccess()
				.checkPinAccess()
				.checkAuthorizedAccess();
		return mailboxContext;
	}

	@Override
	public void getSystemProperties(final Callback<GetSystemPropertiesListener> callback) {
		submitRequest(
				new GetSystemPropertiesCommand(getApplicationContext()),
				new CommandCompleteListener() {
						@Override
						public void onCommandComplete(Command command) {
							// Only success is reported; for a failed command the callback is not
							// called at all.
							if (CommandStatusHelper.statusOK(command.getResult())) {
								final String systemProperties = ((CommandStatus<String>) command.getResult()).getData();
								callback.handle(new Call<GetSystemPropertiesListener>() {
									@Override
									public void call(GetSystemPropertiesListener listener) {
										listener.onSuccess(systemProperties);
									}
								});
							}
						}
					}
		);
	}

	public void requestSyncOfflineData(String login) {
		// Sync without sync-type or folder extras: this goes straight to requestSyncOffline, not
		// through the overload below.
		requestSyncOffline(login, new Bundle());
	}

	/**
	 * Adds the sync type and the current folder to the caller's bundle, changing it, and then
	 * requests an offline sync.
	 */
	public void requestSyncOfflineData(String login, Bundle extras) {
		LOG.d("requestSyncOfflineData login=" + login);
		String syncExtra;
		// When common mail is preferred the type is sync_type_common_mail; otherwise the threads
		// setting chooses between the threads and messages types.
		if (!isCommonMailsEnabled()) {
			syncExtra = BaseSettingsActivity.isThreadsEnabled(getApplicationContext()) ? "sync_type_threads" : "sync_type_messages";
		} else {
			syncExtra = "sync_type_common_mail";
		}
		extras.putString("sync_type_extra", syncExtra);
		extras.putLong("sync_folder_extra", getCurrentFolderId());
		requestSyncOffline(login, extras);
	}

	private boolean isCommonMailsEnabled() {
		return ConfigurationRepository.from(getApplicationContext())
				.getConfiguration().isCommonMailAdapterPreferred();
	}

	private void requestSyncOffline(String login, Bundle extras) {
		Account account = new Account(login, "com.my.mail");
		// Marks the request manual and expedited, writing into the passed bundle.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		// Routed through requestSync, so it runs directly on the arbiter with no completion
		// observed.
		requestSync(account, "com.my.mailbox.offline", extras);
	}

	@Override
	public AdsManager getAdsManager() {
		return mAdsManager;
	}

	@Override
	public ThreadManager getThreadManager() {
		return mThreadManager;
	}

	@Override
	public MailManager getMailManager() {
		return mMailManager;
	}

	private void logoutFromSmartLock(MailboxContext context) {
		String login = context.getProfile().getLogin();
		// A credential with only the login and a null password, as built by the credentials API
		// builder.
		Credential credential = new Credential.Builder(login).setPassword(null).build();
		SmartLockLogoutConnectionCallback callback = new SmartLockLogoutConnectionCallback();

		GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
				.addConnectionCallbacks(callback)
				.addOnConnectionFailedListener(callback)
				.addApi(Auth.CREDENTIALS_API)
				.build();

		// Fields are set before connect, since the callback reads them once the connection is
		// established.
		callback.client = googleApiClient;
		callback.credential = credential;

		// Connection is asynchronous; this method returns before any credential request is made.
		googleApiClient.connect();
	}

	@Override
	public UndoHolder getUndoController() {
		return mUndoController;
	}

	@Override
	public <T> void lockSyncUntil(LockSyncUntil<T> lockSyncUntil) {
		// Takes the sync lock by submitting the lock task, then holds it until the given future
		// finishes.
		SyncLockTask syncLockTask = new SyncLockTask();
		submitRequest(syncLockTask);

		// Released on completion and on error alike, on the main thread, so a failing operation
		// does not keep sync locked.
		lockSyncUntil.lockUntil().observe(ThreadSchedulers.mainThread(), new CommandCallback<T>() {
			@Override
			public void onComplete() {
				syncLockTask.release();
			}

			@Override
			public void onError(Exception exception) {
				syncLockTask.release();
				super.onError(exception);
			}
		});
	}

	@Override
	public void saveWebViewImage(String url, String referer, String name, final Callback<SaveWebViewImageListener> callback) {
		// The referer goes into the load parameters; the preview command saves the image under the
		// given name.
		final LoadImageCommand.LoadImageParams loadParams =
				new LoadImageCommand.LoadImageParams.Builder(url).setReferer(referer).build(getApplicationContext());
		AttachmentPreviewCommand.PreviewParams previewParams = new AttachmentPreviewCommand.PreviewParams(loadParams, name);
		submitRequest(
				new AttachmentPreviewCommand(getApplicationContext(), previewParams),
				new CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command command) {
						// On success the saved file comes from the status data; any other status
						// becomes onError.
						if (CommandStatusHelper.statusOK(command.getResult())) {
							final File file = ((CommandStatus<File>) command.getResult()).getData();
							callback.handle(new Call<SaveWebViewImageListener>() {
								@Override
								public void call(SaveWebViewImageListener listener) {
									listener.onSuccess(file);
								}
							});
						} else {
							callback.handle(new Call<SaveWebViewImageListener>() {
								@Override
								public void call(SaveWebViewImageListener listener) {
									listener.onError();
								}
							});
						}
					}
				}
		);
	}

	@Override
	public void loadSmartReply(String id, final Callback<SmartReplyListener> callback) {
		submitRequest(
				new SmartReplyCommand(getApplicationContext(), getMailboxContext(), id),
				new CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command command) {
						Object result = command.getResult();
						// A non-OK result becomes an empty list, so the listener always gets a
						// list and never hears about failures.
						final List<String> replies = result instanceof CommandStatus.OK
								? (List<String>) ((CommandStatus.OK) result).getData() : new ArrayList<String>();
						callback.handle(new Call<SmartReplyListener>() {
							@Override
							public void call(SmartReplyListener listener) {
								listener.onCompleted(replies);
							}
						});
					}
				}
		);
	}

	@Override
	public void clearFolder(MailBoxFolder folder, final Callback<OnCompleteListener> callback) {
		// Moves the contents of the given folder to folder 500002, the id cleanFolder marks as
		// trash, by queuing a sync action; onCompleted is called whatever the result.
		submitRequest(
				SyncActionType.CHANGE_MAIL_FOLDER_MOVE.getSyncActionsFactory()
						.createAddSyncOperationCommand(
								getApplicationContext(),
								getMailboxContext(),
								FolderMoveParams.fromFolders(Collections.singletonList(folder), 500002L)
						),
				new CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command command) {
						callback.handle(new Call<OnCompleteListener>() {
							@Override
							public void call(OnCompleteListener listener) {
								listener.onCompleted();
							}
						});
					}
				}
		);
	}


	@Override
	public void markAsReadFolder(MailBoxFolder folder, final Callback<OnCompleteListener> callback) {
		SyncActionType actionType = SyncActionType.CHANGE_MAIL_FOLDER_MARK;
		// Marks every message of the folder as read by unsetting the unread flag through a queued
		// sync action.
		FolderMarkParams params = FolderMarkParams.create(Collections.singletonList(folder), MarkOperation.UNREAD_UNSET);
		Command command = actionType.getSyncActionsFactory()
									.createAddSyncOperationCommand(getApplicationContext(), getMailboxContext(), params);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				callback.handle(new Call<OnCompleteListener>() {
					@Override
					public void call(OnCompleteListener listener) {
						listener.onCompleted();
					}
				});
			}
		});
	}

	@Override
	public void appendScriptToMessage(String reason,
									  final Callback<AppendScriptToMessageListener> callback) {
		Command command = new AppendScriptToMessageCommand(getApplicationContext(), reason);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				// The result is cast straight to the String path; the listener gets it even when
				// it is null.
				final String path = ((String) cmd.getResult());
				callback.handle(new Call<AppendScriptToMessageListener>() {
					@Override
					public void call(AppendScriptToMessageListener listener) {
						listener.onCompleted(path);
					}
				});
			}
		});
	}

	@Override
	public void getAdsParameters(final Callback<GetAdsParametersListener> callback) {
		Command command = new GetAdsParametersCommand(getApplicationContext());
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				Object result = cmd.getResult();
				// A null result gives null parameters; otherwise the response's item is passed on
				// without a status check.
				final AdvertisingParameters data = result != null ? ((AsyncDbHandler.CommonResponse<AdvertisingParameters, ?>) result).getItem() : null;
				callback.handle(new Call<GetAdsParametersListener>() {
					@Override
					public void call(GetAdsParametersListener listener) {
						listener.onCompleted(data);
					}
				});
			}
		});
	}

	@Override
	public void selectAttachMoney(int contentId,
								  final Callback<SelectAttachMoneyListener> callback) {
		// Selects the money attachments of one message-content row by its id.
		Command command = new SelectAttachMoneyByMessageContent(getApplicationContext(),
				contentId);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				// Success hands over the raw list from the database response; a failed status
				// becomes onError.
				if (DatabaseCommand.statusOK(cmd.getResult())) {
					final List list = ((AsyncDbHandler.CommonResponse) cmd.getResult()).getList();
					callback.handle(new Call<SelectAttachMoneyListener>() {
						@Override
						public void call(SelectAttachMoneyListener listener) {
							listener.onSuccess(list);
						}
					});
				} else {
					callback.handle(new Call<SelectAttachMoneyListener>() {
						@Override
						public void call(SelectAttachMoneyListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public Cancellable makeDebugDataZipArchive(final Callback<MakeDebugDataListener> callback) {
		// Fixed US locale, so the timestamp in the zip name always uses ASCII digits and the same
		// field order.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
		String fileName = "debug_information_" + dateFormat.format(new Date()) + ".zip";
		Command command = new DatabaseDumpArchiveCommand(getApplicationContext(), fileName);
		return submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				// The result must be a CommandStatus.OK and the command must not be cancelled;
				// either failure, including a cancel through the returned Cancellable, reports
				// onError.
				if (!cmd.isCancelled() && (cmd.getResult() instanceof CommandStatus.OK)) {
					final File zip = ((CommandStatus<File>) cmd.getResult()).getData();
					callback.handle(new Call<MakeDebugDataListener>() {
						@Override
						public void call(MakeDebugDataListener listener) {
							listener.onSuccess(zip);
						}
					});
				} else {
					callback.handle(new Call<MakeDebugDataListener>() {
						@Override
						public void call(MakeDebugDataListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	/**
	 * Looks up one filter by rule and request type. Success requires the completed command to be
	 * the wrapper around GetFilterCommand, with an OK database status.
	 */
	@Override
	public void getFilter(String rule, String requestType,
						  final Callback<GetFilterListener> callback) {
		CommandParams<String> params = new CommandParams<>(rule, requestType);
		Command command = DbCommandWrapper.wrap(new GetFilterCommand(getApplicationContext(), params));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				if (command instanceof DbCommandWrapper &&
						((DbCommandWrapper) command).getCommandClass().equals(GetFilterCommand.class) &&
						DatabaseCommand.statusOK(command.getResult())) {
					final Filter filter = ((AsyncDbHandler.CommonResponse<Filter, ?>) command.getResult()).getItem();
					callback.handle(new Call<GetFilterListener>() {
						@Override
						public void call(GetFilterListener listener) {
							listener.onSuccess(filter);
						}
					});
				} else {
					callback.handle(new Call<GetFilterListener>() {
						@Override
						public void call(GetFilterListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public void getFilters(String requestType, final Callback<GetFiltersListener> callback) {
		// Only the database status is checked here, not the wrapped command's class as in
		// getFilter.
		Command command = DbCommandWrapper.wrap(new GetFiltersCommand(getApplicationContext(), requestType));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				if (DatabaseCommand.statusOK(command.getResult())) {
					final List list = ((AsyncDbHandler.CommonResponse) command.getResult()).getList();
					callback.handle(new Call<GetFiltersListener>() {
						@Override
						public void call(GetFiltersListener listener) {
							listener.onSuccess(list);
						}
					});
				} else {
					callback.handle(new Call<GetFiltersListener>() {
						@Override
						public void call(GetFiltersListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public void loadFolders(String whereClause,
							final Callback<LoadFoldersListener> callback) {
		// The where clause is passed to the database command as it is; rows are ordered by the
		// name-index column.
		Command command = DbCommandWrapper.wrap(new LoadFolderOrdered(getApplicationContext(), whereClause,
				MailBoxFolder.COL_NAME_INDEX));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(final Command command) {
				if (command instanceof DbCommandWrapper &&
						((DbCommandWrapper) command).getCommandClass().equals(LoadFolderOrdered.class) &&
						DatabaseCommand.statusOK(command.getResult())) {
					final List list = ((AsyncDbHandler.CommonResponse) command.getResult()).getList();
					callback.handle(new Call<LoadFoldersListener>() {
						@Override
						public void call(LoadFoldersListener listener) {
							listener.onSuccess(list);
						}
					});
				} else {
					callback.handle(new Call<LoadFoldersListener>() {
						@Override
						public void call(LoadFoldersListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public void moveAttach(File attach, File destFile,
						   final Callback<MoveAttachListener> callback) {
		// Splits the source file into name and parent directory path for the move parameters.
		MoveAttachCommand.Params params = new MoveAttachCommand.Params(attach.getName(), attach.getParentFile().getAbsolutePath(),
				destFile);
		MoveAttachCommand command = new MoveAttachCommand(getApplicationContext(), params);
		// Wrapped in AttachmentsCommand before submission; on success the listener gets the file
		// from the status data.
		submitRequest(new AttachmentsCommand(command), new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				CommandStatus<File> cmdStatus = (CommandStatus<File>) cmd.getResult();
				if (CommandStatusHelper.statusOK(cmdStatus)) {
					final File file = cmdStatus.getData();
					callback.handle(new Call<MoveAttachListener>() {
						@Override
						public void call(MoveAttachListener listener) {
							listener.onSuccess(file);
						}
					});
				} else {
					callback.handle(new Call<MoveAttachListener>() {
						@Override
						public void call(MoveAttachListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public void refreshMoneyAttaches(String money, String attaches) {
		// Submitted with the current context and no listener.
		Command command = new RefreshMoneyAttachesCommand(getApplicationContext(), getMailboxContext(), money, attaches);
		submitRequest(command);
	}

	@Override
	public void deleteFile(File file) {
		// Submits ShareFilesCommand with a one-file list, the same command logout uses for the
		// share directory.
		Command command = new ShareFilesCommand(Collections.singletonList(file));
		submitRequest(command);
	}

	@Override
	public void scheduleLocalPushPolling() {
		// Reads the configuration through the locator, while updateLocalPushPollingPeriod takes it
		// as an argument.
		Configuration configuration = Locator.from(getApplicationContext())
												.locate(ConfigurationRepository.class).getConfiguration();
		Command command = new LocalPushScheduleCommand(getApplicationContext(), configuration);
		submitRequest(command);
	}

	@Override
	public void markBannersInvisible(AdvertisingBanner banner,
									 final Callback<OnCompleteListener> callback) {
		Command command = new CheckedMarkBannerInvisibleCommand(getApplicationContext(), banner);
		// onCompleted is called whatever the command's result.
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				callback.handle(new Call<OnCompleteListener>() {

					@Override
					public void call(OnCompleteListener listener) {
						listener.onCompleted();
					}
				});
			}
		});
	}

	@Override
	public void insertAdvertisingUrl(AdsStatistic.ActionType actionType,
									 Collection<AdvertisingUrl> ads, final Callback<OnCompleteListener> callback) {
		// Records the ad URLs under the given action type; onCompleted is called in every case.
		Command command = InsertAdvertisingUrlCommand.create(getApplicationContext(), ads, actionType);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				callback.handle(new Call<OnCompleteListener>() {
					@Override
					public void call(OnCompleteListener listener) {
						listener.onCompleted();
					}
				});
			}
		});
	}

	@Override
	public void updateThumbnails(ThumbnailsRange range, final Callback<UpdateThumbnailsListener> callback) {
		Command command = new FindUncachedThumbnailsCommand(range);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				// The result is read as a raw List and passed on without a status check.
				final List list = (List) cmd.getResult();
				callback.handle(new Call<UpdateThumbnailsListener>() {
					@Override
					public void call(UpdateThumbnailsListener listener) {
						listener.onSuccess(list);
					}
				});
			}
		});
	}

	@Override
	public void loadThumbnails(int messagesCount, MediaStoreThumbnails thumbSource,
							   final Callback<LoadThumbnailsListener> callback) {
		Command command = new ThumbnailLoadCommand(messagesCount, thumbSource);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// The cast expects an ArrayList; the list goes to onSuccess without a status
				// check.
				final ArrayList list = (ArrayList) command.getResult();
				callback.handle(new Call<LoadThumbnailsListener>() {
					@Override
					public void call(LoadThumbnailsListener listener) {
						listener.onSuccess(list);
					}
				});
			}
		});
	}

	@Override
	public void selectMailContent(String contentId,
								  final Callback<SelectMailContentListener> callback) {
		// Always selects HTML content for the active login.
		SelectMailContent.SelectMailContentParams params = new SelectMailContent.SelectMailContentParams(contentId,
				getActiveLogin(), SelectMailContent.ContentType.HTML);
		Command command = new SelectMailContent(getApplicationContext(), params);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// Only success is reported; on a failed status the callback is not called.
				if (DatabaseCommand.statusOK(command.getResult())) {
					final MailMessageContent content = ((AsyncDbHandler.CommonResponse<MailMessageContent, ?>) command.getResult()).getItem();
					callback.handle(new Call<SelectMailContentListener>() {
						@Override
						public void call(SelectMailContentListener listener) {
							listener.onSuccess(content);
						}
					});
				}
			}
		});
	}

	@Override
	public void loadMyTargetAds(List<AdWallSection> advertisingSections, final Callback<AppWallController.SectionsCallback> callback) {
		Command command = new LoadMyTargetAdsCommand(getApplicationContext(), advertisingSections);
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command cmd) {
				Object result = cmd.getResult();
				// A null result is passed on as null sections rather than as an error.
				final List sections = result != null ? (List) result : null;
				callback.handle(new Call<AppWallController.SectionsCallback>() {
					@Override
					public void call(AppWallController.SectionsCallback callback) {
						callback.onSectionsLoaded(sections);
					}
				});
			}
		});
	}

	@Override
	public void syncAdvertising(final Callback<OnCompleteListener> callback) {
		Command command = new SyncAdvertisingCommand(getApplicationContext());
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// onCompleted is called after the sync whatever its result.
				callback.handle(new Call<OnCompleteListener>() {
					@Override
					public void call(OnCompleteListener listener) {
						listener.onCompleted();
					}
				});
			}
		});
	}

	@Override
	public void markPushFiler(final PushFilter pushFilter, boolean state) {
		Command command = new MarkPushFilterItemDbCommand(getApplicationContext(),
				new MarkPushFilterDbCommand.Params(pushFilter, state));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// For a filter whose id is 7 this builds CONTENT_URI/push_filter_item/7;
				// appendEncodedPath uses the id text as it is.
				Uri pushNotifyUri = PushFilterEntity.CONTENT_URI.buildUpon()
						.appendPath("push_filter_item")
						.appendEncodedPath(pushFilter.getId().toString())
						.build();
				// Observers of that item URI are told first, then the settings of every account
				// are sent.
				postResourceChanged(pushNotifyUri);
				SettingsUtil.sendSettingsAllAccounts(getApplicationContext());
			}
		});
	}

	@Override
	public void markGroupPushFiler(final PushFilter pushFilter, boolean state) {
		Command command = new MarkGroupPushFilterDbCommand(getApplicationContext(),
				new MarkPushFilterDbCommand.Params(pushFilter, state));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// Group counterpart of markPushFiler, announcing under the push_filter_group path
				// instead.
				Uri pushNotifyUri = PushGroupFilterEntity.CONTENT_URI.buildUpon()
						.appendPath("push_filter_group")
						.appendEncodedPath(pushFilter.getId().toString())
						.build();
				postResourceChanged(pushNotifyUri);
				SettingsUtil.sendSettingsAllAccounts(getApplicationContext());
			}
		});
	}

	@Override
	public void dropMailCategory(String uid, boolean isNew) {
		SyncActionType type = SyncActionType.DROP_MAIL_CATEGORY;
		// Queues a sync action that drops the mail category for the uid, with no listener.
		Command command = type.getSyncActionsFactory()
										   .createAddSyncOperationCommand(getApplicationContext(),
										   		getMailboxContext(),
												   new SyncActionType.DropCategoryParams(isNew, uid));
		submitRequest(command);
	}

	@Override
	public void changeMetaThreadCategory(long messageId, String uid, boolean isVisible) {
		SyncActionType type = SyncActionType.CHANGE_MAIL_META_THREAD;
		// Queued the same way, carrying the message id, uid and visibility.
		Command command = type.getSyncActionsFactory()
										   .createAddSyncOperationCommand(getApplicationContext(),
										   		getMailboxContext(),
												   new SyncActionType.ChangeMetaThreadParams(messageId, uid, isVisible));
		submitRequest(command);
	}

	@Override
	public void changeTransactionCategory(MailItemTransactionCategory category, String uid,
										  boolean isCustomized) {
		SyncActionType type = SyncActionType.CHANGE_MAIL_TRANSACTION_CATEGORY;
		// Queued the same way, carrying the category, the customized flag and the uid.
		Command command = type.getSyncActionsFactory()
										   .createAddSyncOperationCommand(getApplicationContext(),
										   		getMailboxContext(),
												   new SyncActionType.ChangeMailCategoryParams (category, isCustomized, uid));
		submitRequest(command);
	}

	@Override
	public void loadFilters(final Callback<LoadFiltersListener> callback) {
		Command command = new LoadFiltersDbCommand(getApplicationContext());
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				if (DatabaseCommand.statusOK(command.getResult())) {
					// The response object is cast to FilterAccessor and passed on only for an OK
					// database status.
					final FilterAccessor accessor = (FilterAccessor) ((AsyncDbHandler.CommonResponse<FilterAccessor, ?>) command.getResult()).getObj();
					callback.handle(new Call<LoadFiltersListener>() {
						@Override
						public void call(LoadFiltersListener listener) {
							listener.onSuccess(accessor);
						}
					});
				} else {
					callback.handle(new Call<LoadFiltersListener>() {
						@Override
						public void call(LoadFiltersListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public void loadServerAds(AdvertisingContentInfo contentInfo,
							  final Callback<LoadServerAdsListener> callback) {
		// The chunk request runs through the advertising pool wrapper.
		Command command = AdvertisingPoolCommand.wrapForAdvertisingPool(new GetNewAdvertisingChunkCommand(getApplicationContext(), contentInfo));
		submitRequest(command, new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				Object result = command.getResult();
				// Only OK and ADS_POST_EXECUTE_ERROR reach the callback; any other status produces
				// no call.
				if (CommandStatusHelper.statusOK(command.getResult())) {
					final ServerAdsContent configuration = (ServerAdsContent) ((CommandStatus.OK) result).getData();
					callback.handle(new Call<LoadServerAdsListener>() {
						@Override
						public void call(LoadServerAdsListener listener) {
							listener.onSuccess(configuration);
						}
					});
				} else if (result instanceof MailCommandStatus.ADS_POST_EXECUTE_ERROR) {
					callback.handle(new Call<LoadServerAdsListener>() {
						@Override
						public void call(LoadServerAdsListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}


	@Override
	public void loadLocalAds(AdvertisingContentInfo adsInfo, final Callback<LoadLocalAdsListener> callback) {
		// The visitor picks the select command that fits the concrete AdvertisingContentInfo type.
		final SelectAdvertisingCommandVisitor visitor = new SelectAdvertisingCommandVisitor(getApplicationContext());
		submitRequest(adsInfo.acceptVisitor(visitor), new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// Null on any failure or missing item, and then reported as onError.
				final AdvertisingContent result = getResultFromDbCommand(command);
				if (result != null) {
					callback.handle(new Call<LoadLocalAdsListener>() {
						@Override
						public void call(LoadLocalAdsListener listener) {
							listener.onSuccess(result);
						}
					});
				} else {
					callback.handle(new Call<LoadLocalAdsListener>() {
						@Override
						public void call(LoadLocalAdsListener listener) {
							listener.onError();
						}
					});
				}
			}
		});
	}

	@Override
	public Cancellable calculateImageAttachSizes(ArrayList<MailAttacheEntry> entries,
												  final Callback<ImageAttachSizesListener> callback) {
		return submitRequest(new CalcImageAttachSizes(getApplicationContext(), getMailboxContext(), entries),
				new CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command command) {
						// A cancelled computation is reported as an error; otherwise the result is
						// cast and passed on without a status check.
						if (!command.isCancelled()) {
							final CalcImageAttachSizes.AttachScalesData result = (CalcImageAttachSizes.AttachScalesData) command.getResult();
							callback.handle(new Call<ImageAttachSizesListener>() {
								@Override
								public void call(ImageAttachSizesListener listener) {
									listener.onSuccess(result);
								}
							});
						} else {
							callback.handle(new Call<ImageAttachSizesListener>() {
								@Override
								public void call(ImageAttachSizesListener listener) {
									listener.onError();
								}
							});
						}
					}
				});
	}

	@Override
	public void updateFolder(final MailBoxFolder folder) {
		// Local database update of the folder row, with no listener and no server call.
		submitRequest(new UpdateFolderCommand(getApplicationContext(), folder));
	}

	@Override
	public void deleteAllSendMessageParams(String login) {
		Context context = getApplicationContext();
		// Deletes all saved send parameters for the login, with no listener.
		submitRequest(new DeleteAllSendMessageParamsCmdByLogin(context, login));
	}

	@Override
	public void savePongUrl(String url, final SavePongUrlListener listener) {
		submitRequest(new InsertPongUrlCommand(getApplicationContext(), new PongUrl(url)), new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				Object result = command.getResult();
				// The listener is called only on success; on failure nothing is reported.
				if (command instanceof InsertPongUrlCommand && DatabaseCommand.statusOK(result)) {
					listener.onSuccess();
				}
			}
		});
	}

	/**
	 * Unchecked generic cast: the caller's T must match the response item type. Null comes back
	 * for non-database results, failed responses or a missing item.
	 */
	private <T> T getResultFromDbCommand(Command command) {
		Object result = command.getResult();
		if (result instanceof AsyncDbHandler.CommonResponse) {
			AsyncDbHandler.CommonResponse dbResult = (AsyncDbHandler.CommonResponse) result;
			if (dbResult.getItem() != null && !dbResult.isFailed()) {
				return (T) dbResult.getItem();
			}
		}
		return null;
	}

	/**
	 * Shared handler for the token-based account actions: success reports the token, the code
	 * length and the wait time from AccountDetails, and failures go through
	 * getErrorFromCommandStatus.
	 */
	private static class RequestCommandListener implements CommandCompleteListener {

		private final Callback<AccountActionListener> mCallback;

		private RequestCommandListener(Callback<AccountActionListener> callback) {
			mCallback = callback;
		}

		@Override
		public void onCommandComplete(Command command) {
			// The result is read as a CommandStatus; only an OK instance counts as success.
			CommandStatus status = ((Command<?, CommandStatus>) command).getResult();
			if (status instanceof CommandStatus.OK) {
				final AccountDetails accountDetails = (AccountDetails) ((CommandStatus.OK) status).getData();
				mCallback.handle(new Call<AccountActionListener>() {
					@Override
					public void call(AccountActionListener listener) {
						listener.onSuccess(accountDetails.getToken(), accountDetails.getCodeLength(),
								accountDetails.getWaitSeconds());
					}
				});
			} else {
				final RequestError error = getErrorFromCommandStatus(status);
				mCallback.handle(new Call<AccountActionListener>() {
					@Override
					public void call(AccountActionListener listener) {
						listener.onError(error);
					}
				});
			}
		}
	}

	/**
	 * Completion observer for the mark-senders request: success forces an urgent offline sync, and
	 * anything else shows an error snackbar.
	 */
	private static class RemoveSpamObserver implements CommandCompleteListener {
		private final Context mContext;

		private RemoveSpamObserver(Context context) {
			mContext = context;
		}

		@Override
		public void onCommandComplete(Command command) {
			Object result = command.getResult();
			if (isSuccess(result)) {
				requestForceSync();
			} else {
				reportError();
			}
		}

		/**
		 * Success means a database response that is not failed; any other result type counts as
		 * failure.
		 */
		private boolean isSuccess(Object result) {
			return result instanceof AsyncDbHandler.CommonResponse
					&& !((AsyncDbHandler.CommonResponse) result).isFailed();
		}

		private void requestForceSync() {
			// Force and urgent flags are set before requestSyncOfflineData adds the sync type and
			// folder extras.
			Bundle extras = new Bundle();
			extras.putBoolean("sync_force_extra", true);
			extras.putBoolean("sync_urgent_extra", true);
			// The cast assumes the manager registered for the context is this class.
			DefaultDataManagerImpl manager = (DefaultDataManagerImpl) CommonDataManager.from(mContext);
			manager.requestSyncOfflineData(manager.getActiveLogin(), extras);
		}

		/**
		 * Shows a generic error snackbar with the operation-unsuccessful string.
		 */
		public void reportError() {
			SnackbarFactory.from(mContext).builder()
					.message(mContext.getString(com.my.mail.R.string.operation_unsuccess))
					.error()
					.show();
		}
	}

	/**
	 * Reports sender and message counts only when the command is a CountAllMessagesCommand with an
	 * OK status, CountResult data and a positive count. Example: 3 senders and 10 messages gives
	 * (3, 10), while 0 messages is reported as a failure.
	 */
	private static class CountAllMessagesCommandGroupListener implements CommandCompleteListener {
		private final Callback<MessagesCountLoadListener> mCallback;

		private CountAllMessagesCommandGroupListener(Callback<MessagesCountLoadListener> callback) {
			mCallback = callback;
		}

		@Override
		public void onCommandComplete(Command command) {
			if (command instanceof CountAllMessagesCommand) {
				CountAllMessagesCommand countAllMessagesCommand = (CountAllMessagesCommand) command;
				Object result = countAllMessagesCommand.getResult();
				if (result instanceof CommandStatus.OK) {
					Object data = ((CommandStatus.OK) result).getData();

					if (data instanceof CountAllMessagesCommand.CountResult) {
						CountAllMessagesCommand.CountResult countResult = (CountAllMessagesCommand.CountResult) data;
						if (countResult.getMessagesCount() > 0) {
							// The sender count is the length of the senders array.
							final int sendersCount = countResult.getSenders().length;
							final int messagesCount = countResult.getMessagesCount();
							mCallback.handle(new Call<MessagesCountLoadListener>() {
								@Override
								public void call(MessagesCountLoadListener listener) {
									listener.onMessagesCountLoaded(sendersCount, messagesCount);
								}
							});
							return;
						}
					}
				}
			}
			// Reached by every case that did not return early, including a count of zero.
			LOG.e("Count messages for remove command is failed");
			mCallback.handle(new Call<MessagesCountLoadListener>() {
				@Override
				public void call(MessagesCountLoadListener listener) {
					listener.onMessagesCountLoadFailed();
				}
			});
		}
	}

	/**
	 * Turns the database sender list into unique display names; an empty or missing list is
	 * reported as a failure.
	 */
	private static class GetUniqueSendersByIdsDbCmdListener implements CommandCompleteListener {
		private final Callback<SenderNamesLoadListener> mCallback;

		private GetUniqueSendersByIdsDbCmdListener(Callback<SenderNamesLoadListener> callback) {
			mCallback = callback;
		}

		@Override
		public void onCommandComplete(Command command) {
			if (command instanceof GetUniqueSendersByIdsDbCmd) {
				Object result = command.getResult();
				Collection<String> senders = getCollectionFromResult(result);
				// Null or empty collections take the failure path below.
				if (senders != null && senders.size() > 0) {
					String[] senderNames = parseSenderNames(senders);
					mCallback.handle(new Call<SenderNamesLoadListener>() {
						@Override
						public void call(SenderNamesLoadListener listener) {
							listener.onSenderNamesLoaded(senderNames);
						}
					});
					return;
				}
			}
			mCallback.handle(new Call<SenderNamesLoadListener>() {
				@Override
				public void call(SenderNamesLoadListener listener) {
					listener.onSenderNamesLoadFailed();
				}
			});
		}

		private Collection<String> getCollectionFromResult(Object result) {
			if (result instanceof AsyncDbHandler.CommonResponse) {
				// The response's object is cast to a collection of address strings.
				return (Collection<String>) ((AsyncDbHandler.CommonResponse) result).getObj();
			}
			return null;
		}

		/**
		 * Uses a HashSet, so two addresses with the same display name give one entry, and the
		 * array order is not the input order.
		 */
		private String[] parseSenderNames(Collection<String> mails) {
			Set<String> senderNames = new HashSet<>();
			for (String mail : mails) {
				senderNames.add(new ParsedAddress(mail).getName());
			}
			return senderNames.toArray(new String[senderNames.size()]);
		}
	}

	/**
	 * Runs on the single COMPUTATION executor: drops the profile from the original cache, then
	 * switches away from it through switchToNextAccount.
	 */
	private class SwitchToNextAccountCmd extends Command<MailboxProfile, Void> {

		public SwitchToNextAccountCmd(MailboxProfile mailboxProfile) {
			super(mailboxProfile);
		}

		@NonNull
		@Override
		protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
			return commandExecutors.getSingleCommandExecutor("COMPUTATION");
		}

		@Override
		protected Void onExecute(CommandExecutors codeExecutor) {
			MailboxProfile profile = getParams();
			getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
			switchToNextAccount(profile);
			return null;
		}
	}

	/**
	 * Initialization group: the base initialization command runs first, then one cleanup group for
	 * each account that still needs a logout retry, and then one shrink if any retry was added.
	 */
	private class LogoutRetryCommandGroup extends CommandGroup implements DataManagerInitializationCommand {
		private final Command mBaseInitializationCommand;

		/**
		 * True while a shrink is still owed; it is cleared once the shrink has been appended.
		 */
		private boolean mShouldShrink;

		public LogoutRetryCommandGroup(Command dataManagerInitializationCommand) {
			mBaseInitializationCommand = dataManagerInitializationCommand;
			addCommand(mBaseInitializationCommand);
			// Collected when the group is built, so the account manager state at construction time
			// decides which retries run.
			List<Command> logoutRetryCommands = collectLogoutRetryCommands();
			mShouldShrink = logoutRetryCommands.size() > 0;
			for (Command logoutRetryCommand : logoutRetryCommands) {
				addCommand(logoutRetryCommand);
			}
		}

		private List<Command> collectLogoutRetryCommands() {
			List<Command> result = new ArrayList<>();
			AccountManagerWrapper manager = Authenticator.getAccountManagerWrapper(getApplicationContext());
			// All accounts of the app's account type, including those not in the profile cache.
			Account[] accounts = manager.getAccountsByType("com.my.mail");
			for (Account account : accounts) {
				if (Authenticator.needsLogoutRetry(manager, account)) {
					// The profile comes from getAccount by the account name.
					result.add(createLogoutRetryCommand(getAccount(account.name)));
				}
			}
			return result;
		}

		/**
		 * Retry cleanup for one profile: attachments, profile row, server logout, user cache,
		 * image cache if any, and last a switch to the next account.
		 */
		private Command createLogoutRetryCommand(final MailboxProfile profile) {
			return new CommandGroup() {
				{
					Application applicationContext = getApplicationContext();
					addCommand(new DeleteAttachmentsCommand(new DeleteAttachmentsCommand.Params(applicationContext, profile.getLogin())));
					addCommand(new DeleteProfileCommand(applicationContext, profile));
					addCommand(new AccountLogoutCommand(applicationContext, profile));
					addCommand(new DeleteUserCacheCommand(getOriginalCache(), profile.getLogin()));
					// removeCache may return null; the image-cache remove command is added only
					// when one comes back.
					ImageLoader profileContent = ImageLoaderRepository.from(applicationContext).removeCache(profile.getLogin());
					if (profileContent != null) {
						addCommand(profileContent.createRemoveCommand(applicationContext));
					}
					addCommand(new SwitchToNextAccountCmd(profile));
				}
			};
		}

		@Override
		public boolean getAllAccountsInAccountManager() {
			// Delegates to the base initialization command; the cast assumes it implements
			// DataManagerInitializationCommand.
			return ((DataManagerInitializationCommand) mBaseInitializationCommand).getAllAccountsInAccountManager();
		}

		@Nullable
		@Override
		protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
			// After each child runs, if none are left and a shrink is owed, one shrink is appended
			// so it runs last. Example: base plus two retries means the shrink is added after the
			// third child and runs fourth, and the flag stops it from being added again.
			T result = super.onExecuteCommand(command, executors);
			if (!hasMoreCommands() && mShouldShrink) {
				addCommand(createShrinkCommand());
				mShouldShrink = false;
			}
			return result;
		}
	}

	/**
	 * Google Play services credentials callback for the logout: after connecting it stores the
	 * credential and disables auto sign-in, then disconnects.
	 */
	@LogConfig(logLevel = Level.D, logTag = "SmartLockLogoutConnectionCallback")
	private static class SmartLockLogoutConnectionCallback implements GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

		private static final Log LOG = Log.getLog(SmartLockLogoutConnectionCallback.class);

		private Credential credential;
		private GoogleApiClient client;
		/**
		 * Counts the two result callbacks expected from onConnected: one for the save and one for
		 * disabling auto sign-in.
		 */
		private int pendingResults = 2;

		@Override
		public void onConnected(@Nullable Bundle bundle) {
			// Both requests go through the same client and report back to onResult, which logs
			// the status and disconnects the client once both have reported; the credential and
			// client fields must be set before the client connects.
			Auth.CredentialsApi.save(client, credential).setResultCallback(this);
			Auth.CredentialsApi.disableAutoSignIn(client).setResultCallback(this);
			LOG.d("onConnected");
		}

		@Override
		public void onConnectionSuspended(int i) {
			// Only logged; the client is not disconnected here.
			LOG.d("onConnectionSuspended");
		}

		@Override
		public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
			LOG.d("onConnectionFailed");
			// A failed connection disconnects at once, so no credential requests are made.
			client.disconnect();
		}

		@Override
		public void onResult(@NonNull Status status) {
			LOG.d("onResult, status =" + status);
			// Starting at 2, the first result leaves 1 and the second reaches 0 and disconnects,
			// whatever either status was.
			if (--pendingResults == 0) {
				client.disconnect();
			}
		}
	}

	/**
	 * Joins the message request and the two banner queries. Each notify method stores its result,
	 * records its event and re-checks, and the callback fires when all three events are present.
	 */
	private static class MessageContentReadyNotifier {
		private BannersContent mTopBanner;
		private BannersContent mBottomBanner;
		private GetMailMessageCommand mCmd;

		/**
		 * A set, so a repeated event of one kind does not count twice toward the three that are
		 * needed.
		 */
		private final Set<Events> mEvents = new HashSet<>();
		private final Callback<DataManager.OnGetMessageCompleteListener> mCallback;

		MessageContentReadyNotifier(@NonNull Callback<DataManager.OnGetMessageCompleteListener> callback) {
			mCallback = callback;
		}

		void notifyTopBannerReceived(BannersContent result) {
			mTopBanner = result;
			registerEvent(Events.TOP_BANNER_RECEIVED);
			notifyListener();
		}

		void notifyBottomBannerReceived(BannersContent result) {
			mBottomBanner = result;
			registerEvent(Events.BOTTOM_BANNER_RECEIVED);
			notifyListener();
		}

		void notifyMessageContentReceived(GetMailMessageCommand getMailMessageCommand) {
			mCmd = getMailMessageCommand;
			registerEvent(Events.MESSAGE_CONTENT_RECEIVED);
			notifyListener();
		}

		private void registerEvent(Events event) {
			mEvents.add(event);
		}

		// Notifies the callback only once the message content and both banners have arrived
		private void notifyListener() {
			// With only the top banner and the message recorded, the size is 2 of 3 and nothing
			// happens; the third distinct event triggers delivery.
			if (mEvents.size() == Events.values().length) {
				if (mCmd.getResult() instanceof CommandStatus.OK) {
					// Banners are handed over as stored, possibly null when their query failed.
					final MailMessageContent result = (MailMessageContent) ((CommandStatus.OK) mCmd.getResult()).getData();
					mCallback.handle(new Call<OnGetMessageCompleteListener>() {
						@Override
						public void call(OnGetMessageCompleteListener listener) {
							listener.onSuccess(result, mTopBanner, mBottomBanner);
						}
					});
				} else {
					// Retry is offered for every failure except NO_MSG, where the message does not
					// exist.
					final boolean isRetryPossible = !(mCmd.getResult() instanceof MailCommandStatus.NO_MSG);
					mCallback.handle(new Call<OnGetMessageCompleteListener>() {
						@Override
						public void call(OnGetMessageCompleteListener listener) {
							listener.onError(isRetryPossible);
						}
					});
				}
			}
		}

		/**
		 * The number of constants sets the completeness threshold, so each constant needs a
		 * matching notify method that records it.
		 */
		private enum Events {
			TOP_BANNER_RECEIVED,
			BOTTOM_BANNER_RECEIVED,
			MESSAGE_CONTENT_RECEIVED
		}

	}

}
