package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.pin.PinStorage;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.AttachmentPreviewCommand;
import ru.pelraro.mailbox.cmd.AuthorizedUserEditCommand;
import ru.pelraro.mailbox.cmd.CommandCallback;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.CountAllMessagesCommand;
import ru.pelraro.mailbox.cmd.GetSystemPropertiesCommand;
import ru.pelraro.mailbox.cmd.LoadImageCommand;
import ru.pelraro.mailbox.cmd.LocalPushScheduleCommand;
import ru.pelraro.mailbox.cmd.MarkSendersCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.SyncLockTask;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.UndoHolder;
import ru.pelraro.mailbox.cmd.database.GetUniqueSendersByIdsDbCmd;
import ru.pelraro.mailbox.cmd.database.DbResultHolder;
import ru.pelraro.mailbox.cmd.database.LoadAccountsInMailCacheCmd;
import ru.pelraro.mailbox.cmd.database.folders.move.FolderMoveParams;
import ru.pelraro.mailbox.cmd.sendmessage.SelectOutdatedSendingMessagesForNotification;
import ru.pelraro.mailbox.cmd.sendmessage.SelectSendMessagePersistParamsById;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.PrivacyPolicyCommand;
import ru.pelraro.mailbox.cmd.server.SmartReplyCommand;
import ru.pelraro.mailbox.cmd.server.UserEditCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailManager;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SyncActionType;
import ru.pelraro.mailbox.content.ThreadManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.ConfigurationProvider;

@LogConfig(logLevel = Level.D, logTag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {

	private static final Log LOG = Log.getLog(DefaultDataManagerImpl.class);

	/**
	 * These are HashSets, so adding the same listener twice keeps one entry, and notification
	 * order is not defined.
	 */
	private final Set<AccountsChangeListener> mAccountChangedListener = new HashSet<AccountsChangeListener>();
	private final Set<OnFolderNotExistsListener> mOnFolderNotExistsListener = new HashSet<OnFolderNotExistsListener>();
	private final UndoHolder mUndoController = new UndoHolder();
	private final ThreadManager mThreadManager = new ThreadManagerImpl(this);
	private final MailManager mMailManager = new MailManagerImpl(this);
	private final AdsManager mAdsManager = new AdsManagerImpl(this);
	private final PinStorage mAccountManagerPinStorage;

	@Override
	public void savePrivacyPolicyAcceptanceDate(Date date) {
		// The date is stored as epoch milliseconds. A null date throws a NullPointerException
		// here.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.edit()
				.putLong("privacy_policy_acceptance_date", date.getTime())
				.apply();
	}

	@Nullable
	@Override
	public Date getPrivacyPolicyAcceptanceDate() {
		return getPrivacyPolicyAcceptanceDate(getApplicationContext());
	}

	@Override
	public void setWasShownReceiveNewslettersCheckbox(boolean value) {
		// The key spelling must stay exactly as written so that values already stored are still
		// found. The same applies to the other newsletter keys.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.edit()
				.putBoolean("was_shown_receive_newslatters_checkbox", value)
				.apply();
	}

	@Override
	public boolean wasShownReceiveNewslettersCheckbox() {
		// Defaults to false when nothing has been stored yet.
		return PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
				.getBoolean("was_shown_receive_newslatters_checkbox", false);
	}

	@Override
	public void setAcceptReceiveNewslettersShared(boolean value) {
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
		Account account = new Account(login, "com.my.mail");
		// Boolean.parseBoolean returns false for null, so an account with no stored value reads as
		// not accepted.
		return Boolean.parseBoolean(Authenticator.getInstance(getApplicationContext())
				.getUserData(account, "accept_receive_newsletter"));
	}

	@Override
	public void setAcceptReceiveNewsletters(String login, boolean value) {
		Account account = new Account(login, "com.my.mail");
		// Values are stored as the strings "true" and "false", matching what parseBoolean reads
		// back.
		Authenticator.getInstance(getApplicationContext())
				.setUserData(account, "accept_receive_newsletter", Boolean.toString(value));
	}

	@Override
	public boolean wasSelectedAgreeReceiveNewsletters(String login) {
		Account account = new Account(login, "com.my.mail");
		// A missing value is read as false, because parseBoolean treats null that way.
		return Boolean.parseBoolean(Authenticator.getInstance(getApplicationContext())
				.getUserData(account, "was_selected_receive_newsletters"));
	}

	@Override
	public boolean canSendReceiveNewsletters(MailboxProfile profile) {
		// The profile must be valid for the authenticator before the feature flag is consulted.
		return profile.isValid(Authenticator.getInstance(getApplicationContext())) &&
				isFeatureSupported(profile.getLogin(), MailFeature.RECEIVE_NEWSLETTERS);
	}

	@Override
	public boolean canAcceptPrivacyPolicy(MailboxProfile profile) {
		return profile.isValid(Authenticator.getInstance(getApplicationContext())) &&
				isFeatureSupported(profile.getLogin(), MailFeature.PRIVACY_POLICY);
	}

	@Override
	public void setSelectedAgreeReceiveNewsletters(String login, boolean value) {
		Account account = new Account(login, "com.my.mail");
		Authenticator.getInstance(getApplicationContext())
				.setUserData(account, "was_selected_receive_newsletters", Boolean.toString(value));

	}

	@Override
	public void getSendMessagePersistParams(final long draftId, final Callback<GetSendMessagePersistParamListener> callback) {
		CommandCompleteListener commandListener = new CommandCompleteListener() {

			@Override
			public void onCommandComplete(Command command) {

				// A missing row gives a null object, which is reported through onError instead of
				// onSuccess.
				final SendMessagePersistParamsImpl persistParams = ((SelectSendMessagePersistParamsById) command).getResult().getObj();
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
		return new DbResultHolder<>(submitRequest(new SelectOutdatedSendingMessagesForNotification(getApplicationContext())));
	}

	@Override
	public void addAccountsChangeListener(AccountsChangeListener listener) {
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
		// The folder id is reset before listeners run, so any of them reading the current folder
		// already sees 0.
		setFolderId(0);
		notifyFolderNotExists();
	}

	private void notifyFolderNotExists() {
		// The live set is iterated directly. A listener that adds or removes listeners during the
		// callback would cause a ConcurrentModificationException. The same holds for the account
		// notifications below.
		final Set<OnFolderNotExistsListener> listeners = mOnFolderNotExistsListener;
		for (final OnFolderNotExistsListener folderListener : listeners) {
			folderListener.onFolderNotExists();
		}
	}

	private void notifyAccountLoggedIn(@NonNull MailboxProfile profile) {
		final Set<AccountsChangeListener> listeners = mAccountChangedListener;
		for (final AccountsChangeListener folderListener : listeners) {
			folderListener.onAccountLoggedIn(profile);
		}
	}

	private void notifyAccountLoggedOut(@NonNull MailboxProfile profile) {
		final Set<AccountsChangeListener> listeners = mAccountChangedListener;
		for (final AccountsChangeListener folderListener : listeners) {
			folderListener.onAccountLoggedOut(profile);
		}
	}

	@Override
	public PinStorage getPinStorage() {
		return mAccountManagerPinStorage;
	}

	@Override
	public void setDenyPersonalDataProcessing(AccessCallBackHolder holder, String login, final boolean value, final Callback<SetPersonalDataProcessingListener> callback)
			throws AccessibilityException {
		// Access is checked before the command is created, so a denied login submits nothing and
		// the callback is not called.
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
		// The edit command is wrapped in an authorized command. Its completion goes through the
		// auth listener, which drops cancelled commands before the inner listener runs.
		submitRequest(new AuthorizedUserEditCommand(getApplicationContext(), mailboxContext, mostInnerCmd),
				new OnAuthCommandCompletedWithListener(holder, mailboxContext.getProfile(), this, commandListener));
	}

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

	@Override
	public void getSenderNamesByIds(AccessCallBackHolder holder, final List<String> folderIds, final List<String> messageIds, final Callback<SenderNamesLoadListener> callback) {
		// The login and folder are read from the current mailbox context, not from an account the
		// caller passes in.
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
		submitRequest(
				new CountAllMessagesCommand(getApplicationContext(), getMailboxContext(), folderIds, messageIds, isAllChecked),
				createAuthCmdCompletedListener(holder, new CountAllMessagesCommandGroupListener(callback), getMailboxContext())
		);
	}

	@Override
	public void removeSpamMessages(List<String> folderIds, List<String> messageIds, boolean removeAll) {
		submitRequest(new MarkSendersCommand(getApplicationContext(), getMailboxContext(), folderIds, messageIds, removeAll),
				new RemoveSpamObserver(getApplicationContext()));
	}

	@Override
	public void updateLocalPushPollingPeriod(@NonNull Configuration configuration) {
		submitRequest(new LocalPushScheduleCommand(getApplicationContext(), configuration));
	}

	@Override
	public MailboxProfile getAccountFromDB(String login) {
		// Returns null when no stored account matches. The login must be non-null, because equals
		// is called on it.
		MailboxProfile profile = null;
		// Each lookup reloads every account from the database and then scans the list linearly.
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
		final ArbiterProvider serviceArbiter = ArbiterProvider.get(getApplicationContext());
		LoadAccountsInMailCacheCmd command = new LoadAccountsInMailCacheCmd(getApplicationContext());
		try {
			// This blocks the calling thread until the database command finishes, so it must not
			// be called where blocking is not allowed.
			AsyncDbHandler.CommonResponse<MailboxProfile, String> response =
					(AsyncDbHandler.CommonResponse<MailboxProfile, String>) command.execute(serviceArbiter).get();
			// A failed response, an interrupt or an execution error all give a new empty list,
			// never null.
			if (!response.isFailed()) {
				return response.getList();
			}
		} catch (InterruptedException | ExecutionException e) {
			LOG.e(e.getMessage(), e);
		}
		return new ArrayList<>();
	}

	private MailboxContext getMailboxContextAndCheckAccess(String login) throws AccessibilityException {
		// The checks run in order: data manager, then pin, then authorization. The first one that
		// fails throws AccessibilityException before any command is built.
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
							// The listener is called only when the status is OK. On any other
							// status, no callback is made at all.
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

	/**
	 * This overload goes straight to requestSyncOffline, so the bundle carries only the manual and
	 * expedited flags, with no sync type or folder extra.
	 */
	public void requestSyncOfflineData(String login) {
		requestSyncOffline(login, new Bundle());
	}

	public void requestSyncOfflineData(String login, Bundle extras) {
		LOG.d("requestSyncOfflineData login=" + login);
		String syncExtra;
		// The common mail setting takes priority: when it is on, the threads setting is ignored
		// and the sync type is always "sync_type_common_mail".
		if (!isCommonMailsEnabled()) {
			syncExtra = BaseSettingsActivity.isThreadsEnabled(getApplicationContext()) ? "sync_type_threads" : "sync_type_messages";
		} else {
			syncExtra = "sync_type_common_mail";
		}
		extras.putString("sync_type_extra", syncExtra);
		// The folder comes from the current folder at request time, not from the login passed in.
		extras.putLong("sync_folder_extra", getCurrentFolderId());
		requestSyncOffline(login, extras);
	}

	private boolean isCommonMailsEnabled() {
		return ConfigurationProvider.getInstance(getApplicationContext())
				.getConfiguration().isCommonMailAdapterPreferred();
	}

	private void requestSyncOffline(String login, Bundle extras) {
		// The account type "com.my.mail" has to match the one used for the user data calls in this
		// class, or the sync targets a different account.
		Account account = new Account(login, "com.my.mail");
		// Marking the sync manual and expedited asks the system ContentResolver to run it
		// promptly, even if automatic sync is off for the account.
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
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
		// The credential is identified by login alone, and its password is explicitly null.
		Credential credential = new Credential.Builder(login).setPassword(null).build();
		SmartLockLogoutConnectionCallback callback = new SmartLockLogoutConnectionCallback();

		GoogleApiClient googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
				.addConnectionCallbacks(callback)
				.addOnConnectionFailedListener(callback)
				.addApi(Auth.CREDENTIALS_API)
				.build();

		// The client and credential are set on the callback before connect, so both are there when
		// the connection callbacks run.
		callback.client = googleApiClient;
		callback.credential = credential;

		googleApiClient.connect();
	}

	@Override
	public UndoHolder getUndoController() {
		return mUndoController;
	}

	@Override
	public <T> void lockSyncUntil(LockSyncUntil<T> lockSyncUntil) {
		// The lock task is submitted before observing, so sync is held from this point until the
		// observed work finishes.
		SyncLockTask syncLockTask = new SyncLockTask();
		submitRequest(syncLockTask);

		// The lock is released on both completion and error. Any new exit path must also call
		// release, or sync stays locked.
		lockSyncUntil.lockUntil().observe(ThreadSchedulers.mainThread(), new CommandCallback<T>() {
			@Override
			public void onComplete() {
				syncLockTask.release();
			}

			@Override
			public void onError(Exception exception) {
				syncLockTask.release();
				// The release comes before the default error handling, so an exception thrown
				// there cannot leave the lock held.
				super.onError(exception);
			}
		});
	}

	@Override
	public void saveWebViewImage(String url, String referer, String name, final Callback<SaveWebViewImageListener> callback) {
		final LoadImageCommand.LoadImageParams loadParams =
				new LoadImageCommand.LoadImageParams.Builder(url).setReferer(referer).build(getApplicationContext());
		AttachmentPreviewCommand.PreviewParams previewParams = new AttachmentPreviewCommand.PreviewParams(loadParams, name);
		submitRequest(
				new AttachmentPreviewCommand(getApplicationContext(), previewParams),
				new CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command command) {
						if (CommandStatusHelper.statusOK(command.getResult())) {
							// On success, the result data is taken to be the saved image file.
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
						// Any non-OK result becomes an empty list, so the listener is always
						// called, even when the request fails.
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
		submitRequest(
				SyncActionType.CHANGE_MAIL_FOLDER_MOVE.getSyncActionsFactory()
						.createAddSyncOperationCommand(
								getApplicationContext(),
								getMailboxContext(),
								FolderMoveParams.fromFolders(Collections.singletonList(folder), 500002L)
						),
				new CommandCompleteListener() {
					// The completion callback fires whatever the command status is, so callers
					// cannot tell failure from success here.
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

	public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {
		public OnAuthCommandCompletedWithListener(AccessCallBackHolder holder,
												  MailboxProfile profile, CommonDataManager dataManager,
												  CommandCompleteListener commandCompleteListener) {
			super(holder, profile, dataManager, commandCompleteListener);
		}

		@Override
		protected boolean isAllowed(Command command) {
			return !command.isCancelled();
		}
	}

}
