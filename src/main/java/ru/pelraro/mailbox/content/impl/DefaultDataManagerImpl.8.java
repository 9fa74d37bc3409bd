package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.DeleteAttachmentsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.CountAllMessagesCommand;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.GetMailMessageCommand;
import ru.pelraro.mailbox.cmd.database.AdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.DeleteProfileCommand;
import ru.pelraro.mailbox.cmd.database.GetUniqueSendersByIdsDbCmd;
import ru.pelraro.mailbox.cmd.database.InsertPongUrlCommand;
import ru.pelraro.mailbox.cmd.database.UpdateFolderCommand;
import ru.pelraro.mailbox.cmd.database.DeleteCacheCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteAllSendMessageParamsCmdByLogin;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.AccountLogoutCommand;
import ru.pelraro.mailbox.cmd.server.AccountDetails;
import ru.pelraro.mailbox.cmd.Cancellable2;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AdvertisingContent;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.ParsedAddress;
import ru.pelraro.mailbox.content.PongUrl;
import ru.pelraro.mailbox.content.RequestError;
import ru.pelraro.util.bitmapfun.upgrade.BaseActionDialog;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {
	private static final Log LOG = Log.getLog(DefaultDataManagerImpl.class);

	@Override
	public void loadLocalAds(AdvertisingContentInfo adsInfo, final Callback<LoadLocalAdsListener> callback) {
		final SelectAdvertisingCommandVisitor visitor = new SelectAdvertisingCommandVisitor(getApplicationContext());
		submitRequest(adsInfo.acceptVisitor(visitor), new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				// A missing or failed database result is reported as onError rather than passed on
				// as null.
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
	public Cancellable2 calculateImageAttachSizes(ArrayList<MailAttacheEntry> entries,
												  final Callback<ImageAttachSizesListener> callback) {
		return submitRequest(new CalcImageAttachSizes(getApplicationContext(), getMailboxContext(), entries),
				new CommandCompleteListener() {
					@Override
					public void onCommandComplete(Command command) {
						// A cancelled size calculation is reported through onError, so the
						// listener always gets exactly one call.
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
		submitRequest(new UpdateFolderCommand(getApplicationContext(), folder));
	}

	@Override
	public void deleteAllSendMessageParams(String login) {
		Context context = getApplicationContext();
		submitRequest(new DeleteAllSendMessageParamsCmdByLogin(context, login));
	}

	@Override
	public void savePongUrl(String url, final SavePongUrlListener listener) {
		submitRequest(new InsertPongUrlCommand(getApplicationContext(), new PongUrl(url)), new CommandCompleteListener() {
			@Override
			public void onCommandComplete(Command command) {
				Object result = command.getResult();
				// Success is reported only when the insert status is OK; on failure the listener
				// is never called.
				if (command instanceof InsertPongUrlCommand && DatabaseCommand.statusOK(result)) {
					listener.onSuccess();
				}
			}
		});
	}

	/**
	 * Returns null when the result is not a CommonResponse, has no item, or is marked failed;
	 * callers treat null as an error. The cast to T is unchecked, so a wrong expected type fails
	 * only where the value is used.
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

	private static class RequestCommandListener implements CommandCompleteListener {

		private final Callback<AccountActionListener> mCallback;

		private RequestCommandListener(Callback<AccountActionListener> callback) {
			mCallback = callback;
		}

		@Override
		public void onCommandComplete(Command command) {
			// Any status other than OK, including null, is turned into a RequestError and passed
			// to onError.
			CommandStatus status = ((Command<?, CommandStatus>) command).getResult();
			if (status instanceof CommandStatus.OK) {
				final AccountDetails accountDetails = (AccountDetails) ((CommandStatus.OK) status).getData();
				mCallback.handle(new Call<AccountActionListener>() {
					@Override
					public void call(AccountActionListener listener) {
						listener.onSuccess(accountDetails.getLogin(), accountDetails.getPassword(),
								accountDetails.getToken());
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

	private static class RemoveSpamObserver implements CommandCompleteListener {
		private final Context mContext;

		private RemoveSpamObserver(Context context) {
			mContext = context;
		}

		@Override
		public void onCommandComplete(Command command) {
			Object result = command.getResult();
			// Only a non-failed CommonResponse counts as success; any other result shows an error
			// snackbar instead of syncing.
			if (isSuccess(result)) {
				requestForceSync();
			} else {
				reportError();
			}
		}

		private boolean isSuccess(Object result) {
			return result instanceof AsyncDbHandler.CommonResponse
					&& !((AsyncDbHandler.CommonResponse) result).isFailed();
		}

		private void requestForceSync() {
			// The force and urgent flags make the sync of the active login run right away instead
			// of waiting for the normal schedule.
			Bundle extras = new Bundle();
			extras.putBoolean("sync_force_extra", true);
			extras.putBoolean("sync_urgent_extra", true);
			DefaultDataManagerImpl manager = (DefaultDataManagerImpl) CommonDataManager.from(mContext);
			manager.requestSyncOfflineData(manager.getActiveLogin(), extras);
		}

		public void reportError() {
			SnackbarFactory.create(mContext)
					.withDefaults().setText(mContext.getString(com.my.mail.R.string.operation_unsuccess))
					.build()
					.show();
		}
	}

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
						// A zero count is treated the same as a failure, so onMessagesCountLoaded
						// only ever receives a positive message count.
						if (countResult.getMessagesCount() > 0) {
							// The senders count is the length of the senders array, which can
							// differ from the number of messages.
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
			LOG.e("Count messages for remove command is failed");
			mCallback.handle(new Call<MessagesCountLoadListener>() {
				@Override
				public void call(MessagesCountLoadListener listener) {
					listener.onMessagesCountLoadFailed();
				}
			});
		}
	}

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
				// An empty or missing sender list is reported as a failure, not as an empty
				// result.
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
				return (Collection<String>) ((AsyncDbHandler.CommonResponse) result).getObj();
			}
			return null;
		}

		private String[] parseSenderNames(Collection<String> mails) {
			// Names are collected into a set, so senders with the same display name appear once,
			// in no fixed order.
			Set<String> senderNames = new HashSet<>();
			for (String mail : mails) {
				senderNames.add(new ParsedAddress(mail).getName());
			}
			return senderNames.toArray(new String[senderNames.size()]);
		}
	}

	private static class OnRequestArbiterResumedCommand extends Command<RequestArbiterStateListener,Void> {

		public OnRequestArbiterResumedCommand(  RequestArbiterStateListener onRequestArbiterStateListener) {
			super(onRequestArbiterStateListener);
		}

		@NonNull
		@Override
		protected CommandExecutor selectCodeExecutor( CommandExecutors commandExecutors) {
			// Runs on the single SYNC executor, so it is ordered with other commands on that
			// executor.
			return commandExecutors.getSingleCommandExecutor("SYNC");
		}

		@Nullable
		@Override
		protected Void onExecute( CommandExecutors commandExecutors) {
			getParams().onResumed(commandExecutors);
			return null;
		}
	}

	private interface RequestArbiterStateListener {
		@UiThread
		void onStopped();

		void onResumed( CommandExecutors commandExecutors);
	}

	private class FoldersRequestCompleted extends OnAuthorizedCommandCompleted {
		public FoldersRequestCompleted(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager mgr) {
			super(holder, profile, mgr);
		}

		@Override
		public void onCommandComplete(Command command) {
			super.onCommandComplete(command);
			// After the authorized completion is handled, the selected folder is checked so it
			// still points to an existing folder.
			ensureExistingFolderSelected();
		}
	}

	private class SwitchToNextAccountCmd extends Command<MailboxProfile, Void> {

		public SwitchToNextAccountCmd(MailboxProfile mailboxProfile) {
			super(mailboxProfile);
		}

		@NonNull
		@Override
		protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
			// Runs on the single COMPUTATION executor so account switches run one at a time.
			return commandExecutors.getSingleCommandExecutor("COMPUTATION");
		}

		@Override
		protected Void onExecute(CommandExecutors codeExecutor) {
			MailboxProfile profile = getParams();
			// The profile is dropped from the cache before switching so the switch cannot pick the
			// account being removed.
			getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
			switchToNextAccount(profile);
			return null;
		}
	}

	private class LogoutRetryCommandGroup extends CommandGroup implements DataManagerInitializationCommand {
		private final Command mBaseInitializationCommand;

		private boolean mShouldShrink;

		public LogoutRetryCommandGroup(Command dataManagerInitializationCommand) {
			mBaseInitializationCommand = dataManagerInitializationCommand;
			// The base initialization command is added first so it runs before any logout retry
			// group.
			addCommand(mBaseInitializationCommand);
			List<Command> logoutRetryCommands = collectLogoutRetryCommands();
			// Shrinking is scheduled only when at least one account needs a logout retry; with
			// none, the group is just the base initialization command.
			mShouldShrink = logoutRetryCommands.size() > 0;
			for (Command logoutRetryCommand : logoutRetryCommands) {
				addCommand(logoutRetryCommand);
			}
		}

		private List<Command> collectLogoutRetryCommands() {
			List<Command> result = new ArrayList<>();
			AccountManagerWrapper manager = Authenticator.getAccountManager(getApplicationContext());
			Account[] accounts = manager.getAccounts("com.my.mail");
			for (Account account : accounts) {
				if (Authenticator.needsLogoutRetry(manager, account)) {
					result.add(createLogoutRetryCommand(getAccount(account.name)));
				}
			}
			return result;
		}

		/**
		 * Steps run in order: local attachments, profile and server logout first, then caches, and
		 * switching away from the account last, so the switch happens only after its data is
		 * removed.
		 */
		private Command createLogoutRetryCommand(final MailboxProfile profile) {
			return new CommandGroup() {
				{
					Application applicationContext = getApplicationContext();
					addCommand(new DeleteAttachmentsCommand(new DeleteAttachmentsCommand.Params(applicationContext, profile.getLogin())));
					addCommand(new DeleteProfileCommand(applicationContext, profile));
					addCommand(new AccountLogoutCommand(applicationContext, profile));
					addCommand(new DeleteCacheCommand(getOriginalCache(), profile.getLogin()));
					BaseActionDialog profileContent = ImageLoaderRepository.getInstance(applicationContext).removeCache(profile.getLogin());
					// removeCache may return null when there is nothing cached for this login;
					// then no image cleanup command is added.
					if (profileContent != null) {
						addCommand(profileContent.createCommand(applicationContext));
					}
					addCommand(new SwitchToNextAccountCmd(profile));
				}
			};
		}

		@Override
		public boolean getAllAccountsInAccountManager() {
			// Delegates to the wrapped command, which must itself implement
			// DataManagerInitializationCommand or this cast throws.
			return ((DataManagerInitializationCommand) mBaseInitializationCommand).getAllAccountsInAccountManager();
		}

		@Nullable
		@Override
		protected <T> T onExecuteCommand(Command<?, T> command, CommandExecutors executors) {
			T result = super.onExecuteCommand(command, executors);
			// The shrink command is appended once, after the last queued command has run, so it
			// follows every logout retry; the flag is cleared so the newly added command does not
			// trigger another append.
			if (!hasMoreCommands() && mShouldShrink) {
				addCommand(createShrinkCommand());
				mShouldShrink = false;
			}
			return result;
		}
	}

	@LogConfig(logLevel = Level.D, logTag = "SmartLockLogoutConnectionCallback")
	private static class SmartLockLogoutConnectionCallback implements GoogleApiClient.ConnectionCallbacks,
			GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status> {

		private static final Log LOG = Log.getLog(SmartLockLogoutConnectionCallback.class);

		private Credential credential;
		private GoogleApiClient client;

		@Override
		public void onConnected(@Nullable Bundle bundle) {
			// Both requests go through the same client and report back to onResult, which only
			// logs the status; the credential and client fields must be set before the client
			// connects.
			Auth.CredentialsApi.save(client, credential).setResultCallback(this);
			Auth.CredentialsApi.disableAutoSignIn(client).setResultCallback(this);
			LOG.d("onConnected");
		}

		@Override
		public void onConnectionSuspended(int i) {
			LOG.d("onConnectionSuspended");
		}

		@Override
		public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
			LOG.d("onConnectionFailed");
		}

		@Override
		public void onResult(@NonNull Status status) {
			LOG.d("onResult, status =" + status);
		}
	}

	public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {
		public OnAuthCommandCompletedWithListener(AccessCallBackHolder accessCallBackHolder, MailboxProfile params,
												  CommonDataManager mgr, CommandCompleteListener listener) {
			super(accessCallBackHolder, params, mgr, listener);
		}

		@Override
		protected boolean isAllowed(Command command) {
			// Cancelled commands are not forwarded to the listener; the base class behaviour in
			// super still runs.
			return !command.isCancelled();
		}
	}

	@LogConfig(logLevel = Level.D, logTag = "OnAuthCommandCompletedWithListenerUnchecked")
	public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {
		private static final Log LOG = Log.getLog(OnAuthCommandCompletedWithListenerUnchecked.class);
		private CommandCompleteListener listener;

		public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder accessCallBackHolder, MailboxProfile params,
														   CommonDataManager mgr, CommandCompleteListener listener) {
			super(accessCallBackHolder, params, mgr);
			this.listener = listener;
		}

		@Override
		public void onCommandComplete(Command command) {
			// The authorization handling runs first, before the wrapped listener sees the command;
			// a null listener is allowed and skipped.
			super.onCommandComplete(command);
			if (isAllowed(command)) {
				LOG.d("onCommandCompleted listener = " + listener);
				if (listener != null) {
					listener.onCommandComplete(command);
				}
			}
		}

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
			// Cancelled commands never register MESSAGE_CONTENT_RECEIVED, so the notifier never
			// fires for them.
			if (!command.isCancelled()) {
				mNotifier.notifyMessageContentReceived((GetMailMessageCommand) command);
			}
		}
	}

	private static class MessageContentReadyNotifier {
		private BannersContent mTopBanner;
		private BannersContent mBottomBanner;
		private GetMailMessageCommand mCmd;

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
			// Fires only when all three distinct events are in the set; a duplicate event (e.g. a
			// second top banner) just overwrites its field and never counts twice. Once the set is
			// full, every later notify call re-sends the result to the callback.
			if (mEvents.size() == Events.values().length) {
				// mCmd is non-null here because MESSAGE_CONTENT_RECEIVED can only be registered
				// after mCmd is set.
				if (mCmd.getResult() instanceof CommandStatus.OK) {
					final MailMessageContent result = (MailMessageContent) ((CommandStatus.OK) mCmd.getResult()).getData();
					mCallback.handle(new Call<OnGetMessageCompleteListener>() {
						@Override
						public void call(OnGetMessageCompleteListener listener) {
							listener.onSuccess(result, mTopBanner, mBottomBanner);
						}
					});
				} else {
					// Retry is offered for every failure except NO_MSG, where the message no
					// longer exists and asking again cannot succeed.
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

		private enum Events {
			TOP_BANNER_RECEIVED,
			BOTTOM_BANNER_RECEIVED,
			MESSAGE_CONTENT_RECEIVED
		}

	}
}
