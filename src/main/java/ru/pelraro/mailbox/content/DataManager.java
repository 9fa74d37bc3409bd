/*
 * Declares one facade through which the app reaches its mail data: accounts and profiles, folders,
 * filters, messages and threads, attachments, ads, PIN, privacy and newsletter flags, phone and
 * account actions, and avatars. Most asynchronous operations take a Callback parameterised by one
 * of the listener interfaces nested at the end, and the listener reaches the data side only when
 * the Callback passes it to the Call it is handed. Many methods take an AccessCallBackHolder and
 * declare AccessibilityException, while the list loaders return use-case objects instead.
 * Long-running work such as uploads, attach loading and debug archiving returns a Cancellable, and
 * several listener registries come in add and remove pairs.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.appwall.AdWallSection;
import ru.pelraro.appwall.AppWallController;
import ru.pelraro.filemanager.thumbsource.MediaStoreThumbnails;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.mailbox.MailAccount;
import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;
import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.helpers.HelpersRepository;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.UndoHolder;
import ru.pelraro.mailbox.cmd.Cancellable;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.AttachCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.cmd.server.ServerAdsContent;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.pushfilters.FilterAccessor;
import ru.pelraro.mailbox.content.pushfilters.PushFilter;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEditor;
import ru.pelraro.mailbox.content.usecase.CalculateCounterUseCase;
import ru.pelraro.mailbox.content.usecase.LoadAccountsUseCase;
import ru.pelraro.mailbox.content.usecase.LoadConcreteListUseCase;
import ru.pelraro.mailbox.content.usecase.LoadFoldersUseCase;
import ru.pelraro.mailbox.content.usecase.LoadHeaderInfoUseCase;
import ru.pelraro.mailbox.content.usecase.LoadItemsUseCase;
import ru.pelraro.mailbox.content.usecase.LoadRepresentationUseCase;

/**
 * Main Facade.
 */
public interface DataManager {

    //region getters

    Application getApplicationContext();

    /**
     * Add listener for initialize event.
     *
     * @param listener listener to add.
     */
    void addInitializedListener(Runnable listener);

    /**
     * @return true if application is initialized.
     */
    boolean isInitialized();

    /**
     * Each account lookup, the full list here and the single profile by login below, has a FromDB
     * twin with the same return type, so an implementation has to supply both forms of each.
     */
    List<MailboxProfile> getAccounts();

    List<MailboxProfile> getAccountsFromDB();

    MailboxProfile getAccount(String login);

    MailboxProfile getAccountFromDB(String login);

    /**
     * @return login of active account or null.
     */
    @Nullable
    String getActiveLogin();

    boolean hasInternetConnection();

    MailboxContext getMailboxContext();

    /**
     * The loaders differ in key type: Long for the message, item and thread lists, MailboxSearch
     * for search results and String for the messages of one thread. These keys match the second
     * type argument of the LoadConcreteListUseCase objects returned further down.
     */
    EntityManager<MailMessage, Long> getMessagesLoader();

    EntityManager<MailListItem<?>, Long> getMailEntitiesLoader();

    EntityManager<MailThreadRepresentation, Long> getThreadsLoader();

    EntityManager<MailMessage, MailboxSearch> getSearchLoader();

    @SuppressWarnings("TypeMayBeWeakened")
    EntityManager<MailMessage, String> getThreadMessagesLoader();

    ThreadManager getThreadManager();

    /**
     * Takes a holder but returns the thread directly and declares no AccessibilityException,
     * unlike the callback-style methods that also take a holder.
     */
    MailThread getThread(AccessCallBackHolder holder, String threadId);

    MetaThreadManager getMetaThreadManager();

    PinStorage getPinStorage();

    MailBoxFolderManager getMailBoxFolderManager();

    MailManager getMailManager();

    /**
     * Takes a primitive long, the same type getCurrentFolderId returns. The list loaders below
     * take a boxed Long folder id instead.
     */
    void setFolderId(long folderId);

    /**
     * AccessibilityException is thrown from the call itself, apart from the onError the listener
     * may receive later, so callers have to handle both paths.
     */
    void getSearchSuggestion(AccessCallBackHolder holder, Callback<GetSearchSuggestionsListener> callback) throws AccessibilityException;

    /**
     * Needs neither a holder nor an exception clause, and the answer arrives as a single boolean
     * through CheckEmailInAddressBookListener.
     */
    void checkEmailInSystemAddressBook(String email, Callback<CheckEmailInAddressBookListener> callback);

    void getContacts(AccessCallBackHolder accessCallBackHolder, Callback<GetContactsListener> callback) throws AccessibilityException;

    void getContactsWithPhones(AccessCallBackHolder accessCallBackHolder, Callback<GetContactsListener> callback) throws AccessibilityException;

    long getCurrentFolderId();

    void saveRecentSearch(RecentMailboxSearch search);
    //endregion

    //region setters

    interface ContextChangedListener {

        /**
         * The new MailboxContext is the only argument. Registration and removal go through the two
         * methods that follow, which take the same listener type.
         */
        void onContextChanged(MailboxContext context);
    }

    void addContextChangedListener(ContextChangedListener listener);

    void removeContextChangedListener(ContextChangedListener listener);

    /**
     * setAccountOrThrow takes the same profile but declares AuthAccess.AuthAccessException, so a
     * caller that must react to a rejected profile has to use that variant.
     */
    void setAccount(MailboxProfile profile);

    void setAccountOrThrow(MailboxProfile profile) throws AuthAccess.AuthAccessException;

    /**
     * Only the single-account logout and deleteProfile take a LogoutLastAccountListener;
     * requestLogoutAll takes no argument and gives no notification through this interface.
     */
    void requestLogout(LogoutLastAccountListener listener);

    void requestLogoutAll();

    void deleteProfile(MailboxProfile account, LogoutLastAccountListener listener);

    interface LogoutLastAccountListener {

        void onLogout(MailboxProfile profile);
    }
    //endregion

    //region data access
    void markAsReadFolder(MailBoxFolder folder, Callback<OnCompleteListener> callback);

    /**
     * The emails and folder ids come as two separate lists. On success the listener gets two ints,
     * the total and the unread count; on failure it gets a call with no arguments.
     */
    void getMessagesCount(AccessCallBackHolder holder, List<String> emails,
                          List<String> folderIds, boolean readFetched, Callback<MessagesCountLoadListener> callback)
            throws AccessibilityException;

    /**
     * There are two getFilters overloads. This one reports through GetFiltersListener, while the
     * other, declared further down, returns List<Filter> for a login directly.
     */
    void getFilters(String login, Callback<GetFiltersListener> callback);

    void getSenderNamesByIds(AccessCallBackHolder holder, List<String> emails, List<String> ids,
                             Callback<SenderNamesLoadListener> callback)
            throws AccessibilityException;

    void markGroupPushFiler(PushFilter filter, boolean isChecked);

    void markPushFiler(PushFilter filter, boolean isChecked);

    /**
     * Call for change account name
     *
     * @param password old  password
     */
    void changeName(String login, AccessCallBackHolder accessCallBackHolder,
                    String newName, String password, Callback<ChangeNameListener> callback) throws AccessibilityException;

    /**
     * The interval comes as a boxed Long plus a TimeUnit. For example, 10 with TimeUnit.MINUTES
     * expresses the same span as 600 with TimeUnit.SECONDS.
     */
    void checkLoadActualConfiguration(Long time, TimeUnit timeUnit, Callback<LoadActualConfiguration> callback);

    /**
     * The folder id here is a String, unlike the long ids that most folder methods take. A caller
     * holding a numeric id must convert it before calling.
     */
    boolean shouldNotificationBeFiltered(String folderId, String email);

    void terminateSession(String sessionId, Callback<TerminateSessionListener> callback);

    void deleteAccount(AccessCallBackHolder accessCallBackHolder, String password, Callback<AccountActionListener> callback)
            throws AccessibilityException;

    /**
     * The phone and deletion methods fall into two groups. Those without a code all report through
     * AccountActionListener. The three Confirm methods take a code and each report through a
     * listener of their own.
     */
    void callForChangePhone(AccessCallBackHolder accessCallBackHolder, String phone, String oldPhone, String login, Callback<AccountActionListener> callback) throws AccessibilityException;

    void changePhone(AccessCallBackHolder accessCallBackHolder, String phone, String oldPhone, String password, Callback<AccountActionListener> callback) throws AccessibilityException;

    void changePhoneConfirm(AccessCallBackHolder accessCallBackHolder, String phone, String oldPhone, String code, Callback<ConfirmNewPhoneListener> callback) throws AccessibilityException;

    void checkPhone(AccessCallBackHolder accessCallBackHolder, String phone, Callback<AccountActionListener> callback) throws AccessibilityException;

    void callForCheckPhone(AccessCallBackHolder accessCallBackHolder, String phone, String login, Callback<AccountActionListener> callback) throws AccessibilityException;

    void callForDeleteAccount(AccessCallBackHolder accessCallBackHolder, String password, String phone, Callback<AccountActionListener> callback) throws AccessibilityException;

    void checkPhoneConfirm(AccessCallBackHolder accessCallBackHolder, String phone, String oldPhone, String code, Callback<CheckPhoneConfirmListener> callback) throws AccessibilityException;

    void deleteAccountConfirm(AccessCallBackHolder accessCallBackHolder, String password, String phone, String code, Callback<DeleteAccountListener> callback) throws AccessibilityException;

    void createFilter(String firstReceive, AccessCallBackHolder accessCallBackHolder, FilterParameters filterParameters,
                      Callback<CreateFilterListener> callback) throws AccessibilityException;

    /**
     * Takes the same FilterParameters as createFilter plus the id of the filter to change. Its
     * listener receives folder message ids on both success and error.
     */
    void updateFilter(String username, AccessCallBackHolder accessCallBackHolder, FilterParameters filterParameters,
                      String filterId, Callback<UpdateFilterListener> callback)
            throws AccessibilityException;

    void getAdsParameters(Callback<GetAdsParametersListener> callback);

    /**
     * deleteAndAddMessageToQueueForSending below takes the same params and listener type, with an
     * extra long id in front.
     */
    void addMessageToQueueForSending(SendMessagePersistParamsImpl persistParams, Callback<SendMessageListener> callback);

    void deleteAndAddMessageToQueueForSending(long id, SendMessagePersistParamsImpl persistParams,
                                              Callback<SendMessageListener> callback);

    void deleteAllSendMessageParams(String login);

    /**
     * Returns a CommandFuture instead of taking a callback, so the caller collects the list of
     * params from the future.
     */
    CommandFuture<List<SendMessagePersistParamsImpl>> getOutdatedSendingMessages();

    /**
     * Pairs with removeOnFolderNotExistsListener; to deregister, the caller passes that method the
     * same instance it registered.
     */
    void addOnFolderNotExistsListener(OnFolderNotExistsListener listener);

    void removeOnFolderNotExistsListener(OnFolderNotExistsListener listener);

    void clearMailItems(String email);

    void clearFolder(MailBoxFolder folder, Callback<OnCompleteListener> callback);

    /**
     * Returns void and takes no listener, so this interface gives the caller no signal when the
     * removal completes. The force flag is passed alongside the two lists.
     */
    void removeSpamMessages(List<String> emails, List<String> messageIds, boolean force);

    void loadAddressesModel(String accountName, Callback<LoadAddressesListener> callback);

    /**
     * savePin only signals completion. checkPin reports its outcome as a CheckPinStatus through
     * CheckPinListener.
     */
    void savePin(PinCode pinCode, Callback<OnCompleteListener> callback);

    void checkPin(PinCode pinCode, Callback<CheckPinListener> callback);

    void getFilter(String login, String server, Callback<GetFilterListener> callback);

    boolean isAccountAuthorized(String login);

    void requestUrgentSync(String login);

    /**
     * The parameters are the Android sync types, an android.accounts.Account, an authority string
     * and a Bundle of extras. requestUrgentSync above takes only a login.
     */
    void requestSync(Account account, String authority, Bundle extras);

    /**
     * The newsletter flags come in getter and setter pairs: acceptance per login and shared,
     * selection per login, and one shown flag that takes no login.
     */
    boolean isAcceptReceiveNewsletters(String login);

    boolean isAcceptReceiveNewslettersShared();

    void setAcceptReceiveNewsletters(String login, boolean accept);

    void setAcceptReceiveNewslettersShared(boolean accept);

    void setSelectedAgreeReceiveNewsletters(String login, boolean selected);

    boolean wasSelectedAgreeReceiveNewsletters(String login);

    void setWasShownReceiveNewslettersCheckbox(boolean wasShown);

    boolean wasShownReceiveNewslettersCheckbox();

    /**
     * Reports through a CommandCompleteListener rather than a Callback, as do checkFilterExisting
     * and addAvatar.
     */
    void cancelMoneyTransaction(String id, CommandCompleteListener listener);

    void refreshUserData(MailboxContext context, Callback<OnCompleteListener> callback);

    void forceAppSettingsSync();

    <P> boolean isFeatureSupported(String login, MailFeature<P> feature, P... args);

    /**
     * Unlike the login-based checks around it, this and canSendReceiveNewsletters take a whole
     * MailboxProfile.
     */
    boolean canAcceptPrivacyPolicy(MailboxProfile profile);

    boolean canSendReceiveNewsletters(MailboxProfile profile);

    <P> boolean isFeatureSupported(MailFeature<P> feature, P... args);

    @SuppressWarnings("ShortMethodName")
    boolean isMetaThreadEnabled();

    boolean needArchiveAction();

    /**
     * The outcome comes through MetaThreadsOptionChangeListener, which separates a failed update
     * from a state change carrying the new enabled value.
     */
    void setMetaThreadsEnabled(boolean enabled, String login, MetaThreadsOptionChangeListener listener);

    void changeMetaThreadCategory(long id, String category, boolean enabled);

    void dropMailCategory(String category, boolean enabled);

    interface MetaThreadsOptionChangeListener {
        void onUpdateOptionFailed();

        void onStateChanged(boolean enabled);
    }

    /**
     * Both threads-option updates return a boolean and take a ThreadsOption. The global variant
     * names its flag agree instead of enabled.
     */
    @SuppressWarnings("ShortMethodName")
    boolean updateThreadsOptionLocally(String login, boolean enabled, HelpersRepository.ThreadsOption option);

    @SuppressWarnings("ShortMethodName")
    boolean updateThreadsOptionGlobally(String login, boolean agree, HelpersRepository.ThreadsOption option);

    /**
     * Get ads workflow helper
     */
    AdsManager getAdsManager();

    void loadLocalAds(AdvertisingContentInfo advertisingContentInfo, Callback<LoadLocalAdsListener> callback);

    void loadServerAds(AdvertisingContentInfo advertisingContentInfo, Callback<LoadServerAdsListener> callback);

    void loadMyTargetAds(List<AdWallSection> sections, Callback<AppWallController.SectionsCallback> callback);

    void syncAdvertising(Callback<OnCompleteListener> callback);

    void markBannersInvisible(AdvertisingBanner banner, Callback<OnCompleteListener> callback);

    /**
     * The action type applies to the whole collection of urls passed in one call.
     */
    void insertAdvertisingUrl(AdsStatistic.ActionType actionType,
                              Collection<AdvertisingUrl> urls,
                              Callback<OnCompleteListener> callback);

    //endregion

    //region folder management

    void createFolder(AccessCallBackHolder accessCallBackHolder, MailBoxFolder mailFolderAdapter,
                      Callback<CreateFolderListener> callback) throws AccessibilityException;

    /**
     * There are two updateFolder overloads. This one takes a holder and a ChangeFolderListener
     * callback and declares AccessibilityException; the one-argument form below has neither.
     */
    void updateFolder(AccessCallBackHolder accessCallBackHolder, MailBoxFolder mailFolderAdapter,
                      Callback<ChangeFolderListener> callback) throws AccessibilityException;

    void updateFolder(MailBoxFolder folder);

    void folderNotExists();

    void refreshFolders();

    /**
     * cleanFolder takes a folder id and reports through OnCompleteStatusListener, while
     * clearFolder above takes a MailBoxFolder and only signals completion.
     */
    void cleanFolder(AccessCallBackHolder holder, long folderId, Callback<OnCompleteStatusListener> callback)
            throws AccessibilityException;

    /**
     * Returns the counter synchronously as an int instead of through a listener, and still
     * declares AccessibilityException.
     */
    int computeFolderCounter(AccessCallBackHolder holder, long folderId) throws AccessibilityException;

    /**
     * The listener separates five outcomes. onAuthFailed is the only one that carries a profile.
     */
    void loginInFolder(AccessCallBackHolder holder, MailboxContext context,
                       FolderLoginParams folder, Callback<FolderLoginListener> callback)
            throws AccessibilityException;

    /**
     * Both callbacks receive a profile marked NonNull, so implementations may use it without a
     * null check.
     */
    @SuppressWarnings("CheckStyle")
    interface AccountsChangeListener {

        void onAccountLoggedIn(@NonNull MailboxProfile profile);

        void onAccountLoggedOut(@NonNull MailboxProfile profile);
    }

    void addAccountsChangeListener(AccountsChangeListener listener);

    void removeAccountsChangeListener(AccountsChangeListener listener);

    //endregion

    //region Utils
    void getSystemProperties(Callback<GetSystemPropertiesListener> callback);

    /**
     * Takes the listener directly, with no Callback wrapper, and the listener has only a success
     * method.
     */
    void savePongUrl(String pongUrl, SavePongUrlListener listener);

    void scheduleLocalPushPolling();

    /**
     * This is the future-based counterpart of refreshUserData. It returns a CommandFuture of
     * CommandStatus<?> and takes no context or callback.
     */
    CommandFuture<CommandStatus<?>> refreshUserDataWithoutAuth();

    UndoHolder getUndoController();

    //end region Utils

    /**
     * @return account user name
     */
    String getAccountFullName(String login);

    /**
     * getAllFolders and getRealFolders both return folder lists for a holder and both declare
     * AccessibilityException.
     */
    List<MailBoxFolder> getAllFolders(AccessCallBackHolder holder) throws AccessibilityException;

    /**
     * The two getFolder overloads differ only in the trailing MailboxProfile, and neither declares
     * AccessibilityException.
     */
    MailBoxFolder getFolder(AccessCallBackHolder holder, long folderId, MailboxProfile account);

    MailBoxFolder getFolder(AccessCallBackHolder holder, long folderId);

    void deleteFolder(AccessCallBackHolder holder, MailBoxFolder mailFolderAdapter,
                      Callback<ChangeFolderListener> callback) throws AccessibilityException;

    void syncFolderMessages(long folderId);

    /**
     * Get filters of the account
     */
    List<Filter> getFilters(String login);

    int getAccountUnreadCount(String login);

    /**
     * Load filters
     */
    void loadFilters(Callback<LoadFiltersListener> callback);

    void refreshFilters(AccessCallBackHolder holder, String login, Callback<OnCompleteListener> callback)
            throws AccessibilityException;

    /**
     * The callback comes before login here, not last, and filterIds is varargs. One id, several,
     * or none at all (an empty array) can be passed.
     */
    void deleteFilter(AccessCallBackHolder holder, Callback<DeleteFilterListener> callback, String login, String... filterIds)
            throws AccessibilityException;

    /**
     * There are two loadFolders overloads. This one returns a use-case object and declares no
     * exception; the other takes a login and reports through LoadFoldersListener.
     */
    LoadFoldersUseCase loadFolders(AccessCallBackHolder accessCallBackHolder, boolean fullSync);

    void loadFolders(String login, Callback<LoadFoldersListener> callback);

    PushFilterEditor getPushFilterEditor();

    /**
     * The callback comes before the attach collection. The listener separates a full cloud from
     * other errors through onCloudIsFull.
     */
    void saveAttachmentToCloud(AccessCallBackHolder accessCallBackHolder, Callback<SaveAttachToCloudListener> callback,
                               Collection<Attach> attachesList) throws AccessibilityException;

    /**
     * On success the listener receives a File rather than a flag.
     */
    void moveAttach(File from, File to, Callback<MoveAttachListener> callback);

    List<MailBoxFolder> getRealFolders(AccessCallBackHolder holder) throws AccessibilityException;

    /**
     * Returns a Cancellable so the caller can cancel the command. The same holds for the other
     * Cancellable-returning methods.
     */
    Cancellable shareApp(AccessCallBackHolder holder, Command command, Callback<ShareAppListener> listener) throws AccessibilityException;

    void refreshAttachLinks(AccessCallBackHolder holder, MailMessageContent messageBody, Callback<RefreshAttachLinksListener> callback)
            throws AccessibilityException;

    /**
     * There are three getMailMessage overloads, with different listener types and argument orders.
     * This one takes a message id and has the callback before the initiator; the HeaderInfo forms
     * follow.
     */
    void getMailMessage(AccessCallBackHolder holder, String messageId, Callback<GetMailMessageContentListener> callback,
                        RequestInitiator requestInitiator, SelectMailContent.ContentType... contentTypes)
            throws AccessibilityException;

    /**
     * In this overload the initiator comes before the callback, the reverse of the other two. Its
     * listener also receives a top and a bottom BannersContent.
     */
    void getMailMessage(AccessCallBackHolder holder, final HeaderInfo itemInfo, RequestInitiator initiator,
                        final Callback<OnGetMessageCompleteListener> callback,
                        SelectMailContent.ContentType... contentTypes) throws AccessibilityException;

    /**
     * The callback comes before the initiator here. Its listener adds onErrorNoMessage alongside
     * onError. With no content types the vararg array is empty.
     */
    void getMailMessage(AccessCallBackHolder holder, HeaderInfo headerInfo, Callback<GetMailMessageListener> callback,
                        RequestInitiator initiator, SelectMailContent.ContentType... filter) throws AccessibilityException;

    /**
     * Returns synchronously and takes no holder; it needs both an index string and a message id.
     */
    MailMessage getMessageFromCache(String index, String messageId);

    void replyMailMessage(AccessCallBackHolder holder, String from, String id, String text,
                          Callback<OnCompleteListener> callback) throws AccessibilityException;

    /**
     * The list loaders return use-case objects instead of taking a callback and, unlike the
     * callback methods that take a holder, declare no AccessibilityException.
     */
    LoadItemsUseCase<Long, List<MailListItem<?>>> loadCommonMailList(AccessCallBackHolder holder, Long folderId, boolean forceToNetwork);

    LoadConcreteListUseCase<MailMessage, Long> loadMessages(AccessCallBackHolder holder, Long folderId, boolean forceToNetwork);

    LoadConcreteListUseCase<MailMessage, String> loadMessagesInThread(AccessCallBackHolder holder, String threadId, boolean forceToNetwork);

    /**
     * The folder id is a primitive long and the thread id a String, unlike the Long folder ids of
     * the other list loaders.
     */
    LoadRepresentationUseCase loadRepresentation(AccessCallBackHolder holder, long folderId, String threadId);

    LoadConcreteListUseCase<MailThreadRepresentation, Long> loadRepresentationsInFolder(AccessCallBackHolder holder,
                                                                                        Long folderId, boolean forceToNetwork);

    LoadHeaderInfoUseCase loadHeaderInfo(AccessCallBackHolder holder, HeaderInfo info);

    LoadAccountsUseCase loadAccounts(AccessCallBackHolder holder);

    CalculateCounterUseCase calculateUnreadCounter(AccessCallBackHolder holder);

    /**
     * Login, rid and fid are passed as separate strings. Progress goes through a ProgressListener
     * typed with AttachCommandParams. On success the listener receives a map from String keys to
     * files.
     */
    Cancellable loadAttaches(AccessCallBackHolder holder, Collection<AttachInformation> files, String login,
                              String rid, String fid, ProgressListener<AttachCommand.AttachCommandParams> listener,
                              Callback<LoadAttachListener> callback) throws AccessibilityException;

    /**
     * Unlike the other list loaders it adds an onlyUnread flag, and it is keyed by a
     * MailboxSearch.
     */
    LoadConcreteListUseCase<MailMessage, MailboxSearch> searchMessages(AccessCallBackHolder holder, MailboxSearch search,
                                                                       boolean forceToNetwork, boolean onlyUnread);

    boolean isPrivacyPolicyAcceptanceSynced(String accountName);

    void resetPrivacyPolicyAcceptanceSync();

    <T> void lockSyncUntil(LockSyncUntil<T> lock);

    void setPrivacyPolicyAccepted(MailboxContext mailboxContext, boolean accepted);

    /**
     * The setters for newsletter agreement and personal data processing take a holder and declare
     * AccessibilityException. The local setSelectedAgreeReceiveNewsletters above does neither.
     */
    void setAgreeReceiveNewsletters(AccessCallBackHolder accessCallBackHolder, String login,boolean selected,
                                    Callback<AgreeReceiveNewslettersListener> callback) throws AccessibilityException;

    void setDenyPersonalDataProcessing(AccessCallBackHolder accessCallBackHolder, String login, boolean selected,
                                       Callback<SetPersonalDataProcessingListener> callback) throws AccessibilityException;

    /**
     * Takes an ArbiterCallback<Object>, where addInitializedListener takes a Runnable.
     */
    void addInitializedObserver(ArbiterCallback<Object> callback);

    void persistAttachMoney(AttachMoney attachMoney, String accountName);

    void selectAttachMoney(int position, Callback<SelectAttachMoneyListener> callback);

    void refreshMoneyAttaches(String accountName, String messageId);

    void checkFilterExisting(FilterParameters filterParameters, CommandCompleteListener listener);

    /**
     * The two address book checks have the same signature and differ only by name. With no emails
     * the vararg array is empty.
     */
    void checkMailsSenderInAddressbook(AccessCallBackHolder holder, Callback<GetSenderInAddressBookListener> callback,
                                       ProgressListener<GetEmailsInAddressbookCmd.ProgressData> progressListener,
                                       String... emails)
            throws AccessibilityException;

    void checkThreadsSenderInAddressbook(AccessCallBackHolder holder, Callback<GetSenderInAddressBookListener> callback,
                                         ProgressListener<GetEmailsInAddressbookCmd.ProgressData> progressListener,
                                         String... emails)
            throws AccessibilityException;

    void appendScriptToMessage(String script, Callback<AppendScriptToMessageListener> callback);

    void saveWebViewImage(String url, String name, String alt, Callback<SaveWebViewImageListener> callback);

    void selectMailContent(String id, Callback<SelectMailContentListener> callback);

    void muteAddressNotification(String email, boolean mute, Callback<OnCompleteListener> callback);

    /**
     * The parameter is declared as ArrayList, not List, so callers holding another List type must
     * copy it into an ArrayList first.
     */
    Cancellable calculateImageAttachSizes(ArrayList<MailAttacheEntry> images,
                                           Callback<ImageAttachSizesListener> callback);

    void loadSmartReply(String messageId, Callback<SmartReplyListener> callback);

    void getSendMessagePersistParams(long id, Callback<GetSendMessagePersistParamListener> callback);

    void changeTransactionCategory(MailItemTransactionCategory category, String transactionId, boolean isChecked);

    /**
     * The result is a File delivered through MakeDebugDataListener. The returned Cancellable comes
     * back immediately from the call.
     */
    Cancellable makeDebugDataZipArchive(Callback<MakeDebugDataListener> callback);

    /**
     * Returns a boolean, where isInitialized and the two listener registrations give other ways to
     * learn of initialization.
     */
    boolean awaitInitialized();

    void savePrivacyPolicyAcceptanceDate(Date date);

    /**
     * May return null, so callers must check before using the date.
     */
    @Nullable
    Date getPrivacyPolicyAcceptanceDate();

    /**
     * Progress and completion come through separate listeners. The returned Cancellable allows
     * aborting the upload.
     */
    Cancellable startSendingAvatarImage(String login,
                                         AccessCallBackHolder accessCallBackHolder,
                                         String pathToAvatar,
                                         ProgressListener<ChangeAvatarCommand.Progress> progressListener,
                                         Callback<ChangeAvatarListener> callback) throws AccessibilityException;

    /**
     * Unlike startSendingAvatarImage, this takes a MailboxContext and a CommandCompleteListener
     * and declares no AccessibilityException.
     */
    Cancellable addAvatar(MailboxContext context,
                           String path,
                           ProgressListener<ChangeAvatarCommand.Progress> progressListener,
                           CommandCompleteListener listener);

    void deleteFile(File file);

    /**
     * The count comes first, then the MediaStoreThumbnails source. The listener receives an
     * ArrayList of ThumbnailViewModel.
     */
    void loadThumbnails(int count, MediaStoreThumbnails source, Callback<LoadThumbnailsListener> callback);

    /**
     * The listener receives the affected positions as a list of Integer.
     */
    void updateThumbnails(ThumbnailsRange range, Callback<UpdateThumbnailsListener> callback);

    /**
     * An interface nested in an interface is implicitly public and static, so it is referred to as
     * DataManager.MoveAttachListener and needs no instance. Every implementer must override each
     * method it declares.
     */
    interface MoveAttachListener {

        void onError();

        void onSuccess(File attachesFolder);
    }

    interface LoadThumbnailsListener {

        void onSuccess(ArrayList<ThumbnailViewModel> thumbnails);
    }

    interface UpdateThumbnailsListener {

        void onSuccess(List<Integer> position);
    }

    interface SelectMailContentListener {

        void onSuccess(MailMessageContent mailMessageContent);
    }

    interface AppendScriptToMessageListener {
        void onCompleted(String result);
    }

    interface GetAdsParametersListener {
        void onCompleted(AdvertisingParameters result);
    }

    interface SaveWebViewImageListener {
        void onError();

        void onSuccess(File file);
    }

    interface CheckEmailInAddressBookListener {
        void onCompleted(boolean result);
    }

    /**
     * Both outcomes carry the list of folder message ids. Only success adds an id, and only error
     * adds a message.
     */
    interface UpdateFilterListener {

        void onSuccess(List<String> folderMessageIds, String id);

        void onError(List<String> folderMessageIds, String errorMessage);
    }

    interface SenderNamesLoadListener {
        void onSenderNamesLoadFailed();

        void onSenderNamesLoaded(String[] names);
    }

    interface MessagesCountLoadListener {
        void onMessagesCountLoadFailed();

        void onMessagesCountLoaded(int totalCount, int unreadCount);
    }

    interface OnFolderNotExistsListener {

        void onFolderNotExists();

    }

    interface DeleteFilterListener {
        void onSuccess();

        void onError(String folderMessageId);
    }

    /**
     * A retry-limit failure gets its own method, separate from onError, and carries a message
     * string.
     */
    interface TerminateSessionListener {
        void onSuccess();

        void onError(String folderMessageId);

        void onRetryLimitExceeded(String message);
    }

    /**
     * The list is marked NonNull, so a provider with no contacts must pass an empty list, not
     * null.
     */
    interface GetContactsListener {
        void onSuccess(@NonNull List<Contact> contacts);

        void onError();
    }

    interface GetSearchSuggestionsListener {
        void onSuccess(@NonNull List<MailAccount> accounts, @NonNull List<RecentMailboxSearch> recentItems);

        void onError();
    }

    interface SavePongUrlListener {

        void onSuccess();
    }

    interface LoadLocalAdsListener {

        void onSuccess(AdvertisingContent<?> advertisingContent);

        void onError();
    }

    interface MakeDebugDataListener {
        void onSuccess(File file);

        void onError();
    }

    interface LoadServerAdsListener {

        void onSuccess(ServerAdsContent advertisingContent);

        void onError();
    }

    interface LoadAddressesListener {
        void onCompleted(List<AddressViewModel> addresses);
    }

    /**
     * A single method supplies the CommandFuture that lockSyncUntil receives this object for,
     * typed with the same T.
     */
    interface LockSyncUntil<T> {
        CommandFuture<T> lockUntil();
    }

    interface GetSystemPropertiesListener {

        void onSuccess(String profile);
    }

    /**
     * A folder that no longer exists is reported through onFolderNotExist, separate from a general
     * error.
     */
    interface ChangeFolderListener {

        void onSuccess();

        void onError(String errorMessage);

        void onFolderNotExist(String message);
    }

    interface LoadFoldersListener {

        void onSuccess(List<MailBoxFolder> list);

        void onError();
    }

    interface LoadFiltersListener {

        void onSuccess(FilterAccessor filterAccessor);

        void onError();
    }

    interface OnCompleteStatusListener {

        void onError();

        void onSuccess();
    }

    interface CreateFolderListener {

        void onSuccess();

        void onError(String errorMessage);
    }

    /**
     * Implementers must handle four outcomes: a plain error string, the retry limit, a structured
     * ChangeAvatarError, and success.
     */
    interface ChangeAvatarListener {

        void onError(String error);

        void onRetryLimitExceeded(String message);

        void onErrorWithInfo(ChangeAvatarError error);

        void onSuccess();
    }

    interface SaveAttachToCloudListener {

        void onSuccess(List<String> ids, String folder);

        void onError();

        void onCloudIsFull();
    }

    interface GetFilterListener {

        void onSuccess(Filter filter);

        void onError();
    }

    interface GetFiltersListener {

        void onSuccess(List<Filter> filters);

        void onError();
    }

    interface GetMailMessageContentListener {

        void onSuccess(MailMessageContent content);

        void onError();
    }

    interface GetMailMessageListener {

        void onSuccess(MailMessageContent content);

        void onError();

        void onErrorNoMessage();
    }

    interface OnCompleteListener {

        void onCompleted();
    }

    /**
     * onError is overloaded, with no arguments and with ids plus a message. Any implementation has
     * to override both.
     */
    interface CreateFilterListener {

        void onSuccess(List<String> folderMessageIds);

        void onError();

        void onError(List<String> folderMessageIds, String errorMessage);
    }

    interface ChangeNameListener {

        void onSuccess();

        void onError(String error);
    }

    interface LoadActualConfiguration {

        void onSuccess();

        void onError();
    }

    /**
     * On success the phone comes with two ints, codeStart and codeEnd. Errors arrive as a
     * RequestError.
     */
    interface AccountActionListener {

        void onSuccess(String phone, int codeStart, int codeEnd);

        void onError(RequestError error);
    }

    interface ConfirmNewPhoneListener {

        void onSuccess(String phone);

        void onError(RequestError error);
    }

    interface CheckPhoneConfirmListener {

        void onSuccess(String phone);

        void onError(RequestError error);
    }

    interface DeleteAccountListener {

        void onSuccess();

        void onError(RequestError error);
    }

    interface FolderLoginListener {

        void onSuccess();

        void onError();

        void onAccessDenied();

        void onCancelled();

        void onAuthFailed(MailboxProfile profile);
    }

    /**
     * Nested in an interface, this class is implicitly public and static, and as an Exception it
     * is checked.
     */
    class FolderAuthException extends Exception {

        /**
         * A fixed serialVersionUID keeps serialized instances readable as long as the class stays
         * compatible.
         */
        private static final long serialVersionUID = -8668578176118596940L;

        /**
         * The only state is a final long set once in the constructor.
         */
        private final long folderId;

        /**
         * The constructor calls the no-argument Exception constructor, so getMessage returns null
         * and there is no cause; the folder id is the only information.
         */
        public FolderAuthException(long folderId) {
            this.folderId = folderId;
        }

        public long getFolderId() {
            return folderId;
        }
    }

    /**
     * Call has a single method, and the T it receives is a listener instance, not a data value.
     */
    interface Call<T> {

        void call(T result);
    }

    /**
     * The data side hands handle a Call; a listener reaches it only when handle calls
     * onResult.call with one. A Callback that never makes that call gets no result.
     */
    interface Callback<T> {

        void handle(Call<T> onResult);
    }

    interface SendMessageListener {

        void onSuccess(SendMessagePersistParamsImpl persistParams);

        void onError();
    }

    interface GetSenderInAddressBookListener {

        void onComplete(Collection<String> emails);
    }

    interface OnGetMessageCompleteListener {

        /**
         * Success delivers the content together with two banner slots. The error carries an isOld
         * flag.
         */
        void onSuccess(MailMessageContent content, BannersContent topBanner, BannersContent bottomBanner);

        void onError(boolean isOld);
    }

    interface AgreeReceiveNewslettersListener {
        void onSuccess();

        void onError();
    }

    interface SetPersonalDataProcessingListener {
        void onSuccess();

        void onError();
    }

    interface ShareAppListener {
        void onSuccess();

        void onError();
    }

    /**
     * The error comes with an isRetryable flag, so the receiver can decide whether to try again.
     */
    interface HeaderEventListener {
        void onSuccess(long serverFolderId);

        void onError(HeaderEventError error, boolean isRetryable);
    }

    /**
     * A file that is not found has its own method, apart from the general onError.
     */
    interface LoadAttachListener {
        void onSuccess(Map<String, File> filesId);

        void onErrorNotFound();

        void onError();
    }

    interface RefreshAttachLinksListener {
        void onSuccess(List<AttachLink> links);

        void onError();
    }

    /**
     * The result list is marked NonNull, so "no replies" has to arrive as an empty list.
     */
    interface SmartReplyListener {
        void onCompleted(@NonNull List<String> result);
    }

    interface GetSendMessagePersistParamListener {
        void onSuccess(SendMessagePersistParamsImpl persistParams);

        void onError();
    }

    interface ImageAttachSizesListener {
        void onSuccess(CalcImageAttachSizes.AttachScalesData data);

        void onError();
    }

    interface CheckPinListener {
        void onCompleted(CheckPinStatus status);
    }

    interface SelectAttachMoneyListener {
        void onSuccess(List<AttachMoney> attaches);

        void onError();
    }
}
