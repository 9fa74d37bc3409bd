package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.app.Application;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.ImageLoaderRepository;
import ru.pelraro.MailApplication;
import ru.pelraro.SendMessageProgressHolder;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.ctrl.AppWidgetHelper;
import ru.pelraro.fragments.mailbox.AddressBookFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.pin.CheckPinStatus;
import ru.pelraro.fragments.settings.pin.PinCode;
import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.AcquireArbiterCommand;
import ru.pelraro.mailbox.cmd.Cancellable2;
import ru.pelraro.mailbox.cmd.ChangeAvatarFlowCommand;
import ru.pelraro.mailbox.cmd.CheckPinCommand;
import ru.pelraro.mailbox.cmd.ClearCredentialsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCallback;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.CommandGroup;
import ru.pelraro.mailbox.cmd.DeleteFileCommand;
import ru.pelraro.mailbox.cmd.MailboxCommandGroup;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.ShareFilesCommand;
import ru.pelraro.mailbox.cmd.ShrinkCommand;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.database.ClearUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.DeletePendingSyncActionsForAccount;
import ru.pelraro.mailbox.cmd.database.DeleteProfileCommand;
import ru.pelraro.mailbox.cmd.database.DeleteUserCacheCommand;
import ru.pelraro.mailbox.cmd.server.AccountLogoutCommand;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmResult;
import ru.pelraro.mailbox.cmd.server.PrivacyPolicyCommand;
import ru.pelraro.mailbox.cmd.server.UserEditCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.ChangeAvatarError;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.util.ErrorClassNameProvider;
import ru.pelraro.util.bitmapfun.upgrade.CacheRemoval;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationChannelsCompat;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.utils.Locator;

@LogConfig(logTag = "DefaultDataManagerImpl", logLevel = Level.D)
public class DefaultDataManagerImpl extends CommonDataManager {
    private static final Log LOG = Log.getLog(DefaultDataManagerImpl.class);

    private interface RequestArbiterStateListener {
        void onResumed(CommandExecutors pool);

        @UiThread
        void onStopped();
    }

    /**
     * Carries a RequestArbiterStateListener onto the "SYNC" single executor. Its onResumed
     * therefore runs off the main thread and may block there.
     */
    private static class OnRequestArbiterResumedCommand extends Command<RequestArbiterStateListener, Void> {
        public OnRequestArbiterResumedCommand(RequestArbiterStateListener asyncCallback) {
            super(asyncCallback);
        }

        @Nullable
        @Override
        protected Void onExecute(CommandExecutors requestExecutor) {
            getParams().onResumed(requestExecutor);
            return null;
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
            // Running on one named single executor keeps the async part of logout serialized with
            // other work sent to that executor.
            return executors.getSingleCommandExecutor("SYNC");
        }
    }

    /**
     * Forwards completion to the listener only when the command was not cancelled. The base
     * authorization handling in super.onCommandComplete still runs for cancelled commands.
     */
    public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {

        public OnAuthCommandCompletedWithListener(AccessCallBackHolder callback, MailboxProfile profile, CommonDataManager dataManager, CommandCompleteListener listener) {
            super(callback, profile, dataManager, listener);
        }

        @Override
        protected boolean isAllowed(Command command) {
            return !command.isCancelled();
        }
    }

    @LogConfig(logTag = "OnAuthCommandCompletedWithListenerUnchecked", logLevel = Level.D)
    public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {
        private static final Log LOG = Log.getLog(OnAuthCommandCompletedWithListenerUnchecked.class);
        private CommandCompleteListener listener;

        public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder callback, MailboxProfile profile, CommonDataManager dataManager, CommandCompleteListener listener) {
            super(callback, profile, dataManager);
            this.listener = listener;
        }

        /**
         * The super call always comes first, so authorization handling runs before, and
         * independently of, the forwarded listener.
         */
        @Override
        public void onCommandComplete(Command cmd) {
            super.onCommandComplete(cmd);
            if (isAllowed(cmd)) {
                LOG.d("onCommandCompleted listener = " + listener);
                if (listener != null) {
                    listener.onCommandComplete(cmd);
                }
            }
        }

        /**
         * The default allows every command, including cancelled ones. Subclasses narrow this.
         */
        protected boolean isAllowed(Command command) {
            return true;
        }
    }

    /**
     * Renames the account and drops its cached image request in one group, keyed by
     * UserEditCommand. Success is decided by CommandStatusHelper.statusOK on the group result.
     * Anything else is reported with the result's toString as the error text.
     */
    @Override
    public void changeName(final String account, AccessCallBackHolder holder, final String firstName, final String lastName, final DataManager.Callback<DataManager.ChangeNameListener> listener) throws AccessibilityException {
        final MailboxContext context = getMailboxContextAndCheckAccess(account);
        final Application appContext = getApplicationContext();

        MailboxCommandGroup group = new MailboxCommandGroup(appContext, context, UserEditCommand.class);
        group.addCommand(new PrivacyPolicyCommand(appContext, context).withName(firstName, lastName));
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
                // The profile URI is notified after the listener runs, whatever the status.
                DefaultDataManagerImpl.this.notifyResourceChanged(MailboxProfile.getContentUri(account));
            }
        });
    }

    @Override
    public void checkPin(PinCode inputCode, final DataManager.Callback<DataManager.CheckPinListener> callback) {
        submitRequest(new CheckPinCommand(getPinStorage(), inputCode), new CommandCompleteListener() {

            @Override
            public void onCommandComplete(Command cmd) {
                // This cast relies on the result of CheckPinCommand being a CheckPinStatus.
                final CheckPinStatus status = (CheckPinStatus) ((CheckPinCommand) cmd).getResult();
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
        // Saving a PIN runs ClearCredentialsCommand. The listener gets onCompleted whatever the
        // outcome.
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
     * Errors are reported in a fixed order of precedence. A ChangeAvatarError from the flow comes
     * first. Next is a retry-limit status, reported with the error class name. Any other failure
     * is reported with onError. Cancelled flows reach none of these, because
     * OnAuthCommandCompletedWithListener filters them out.
     */
    @Override
    public Cancellable2 startSendingAvatarImage(String login, AccessCallBackHolder holder, String fileUri, ProgressListener<ChangeAvatarCommand.Progress> progressListener, final DataManager.Callback<DataManager.ChangeAvatarListener> callback) throws AccessibilityException {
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
        return submitRequest(flow, new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this, listenerWrapper));
    }

    /**
     * Runs ChangeAvatarCommand and then DeleteAccountConfirmResult for the same url, as one group
     * keyed by ChangeAvatarCommand.
     */
    @Override
    public Cancellable2 addAvatar(MailboxContext mailboxContext, String url, ProgressListener<ChangeAvatarCommand.Progress> progressListener, CommandCompleteListener listener) {
        MailboxCommandGroup group = new MailboxCommandGroup(getApplicationContext(), mailboxContext, ChangeAvatarCommand.class);
        ChangeAvatarCommand.Params params = new ChangeAvatarCommand.Params(mailboxContext, url);
        group.addCommand(new ChangeAvatarCommand(getApplicationContext(), params, progressListener));
        group.addCommand(new DeleteAccountConfirmResult(url));

        return submitRequest(group, listener);
    }

    /**
     * Deletes a stored profile through the normal logout path, but with no server logout command.
     */
    @Override
    public void deleteProfile(MailboxProfile profile, DataManager.LogoutLastAccountListener onLogoutListener) {
        logout(new BaseMailboxContext(profile), null, onLogoutListener);
    }

    /**
     * After the base class sets the account, a login is announced only when a current profile
     * exists. Setting null announces nothing.
     */
    @Override
    public void setAccount(MailboxProfile account) {
        super.setAccount(account);

        if (getMailboxContextOrigin().getProfile() != null) {
            notifyAccountLoggedIn(getMailboxContextOrigin().getProfile());
        }
    }

    /**
     * Does nothing when there is no current profile. The logout notice is sent before the logout
     * work starts.
     */
    @Override
    public void requestLogout(DataManager.LogoutLastAccountListener onLogoutListener) {
        if (getMailboxContextOrigin().getProfile() != null) {
            notifyAccountLoggedOut(getMailboxContextOrigin().getProfile());
            logout(getMailboxContext(), new AccountLogoutCommand(getApplicationContext(), getMailboxContextOrigin().getProfile()), onLogoutListener);
        }
    }

    /**
     * Wraps the base initialization command in LogoutRetryCommandGroup instead of returning it
     * unchanged.
     */
    @Override
    protected Command<Void, Object> createInitializationCommand() {
        return new LogoutRetryCommandGroup(super.createInitializationCommand());
    }

    @Override
    public void requestLogoutAll() {
        requestLogoutAll(getAccounts());
    }

    /**
     * Logs out every profile in the list at once. Sync work is cancelled first, then the arbiter
     * is stopped. Per-profile cleanup and the shared cleanup run on the main thread, and the
     * database work runs afterwards in onResumed.
     */
    public void requestLogoutAll(final List<MailboxProfile> profiles) {
        LOG.d("Starting async part of login");
        cancelRequests();

        stopRequestArbiter(new RequestArbiterStateListener() {

            // This group is filled in onStopped and executed in onResumed. This only works because
            // stopRequestArbiter always calls onStopped before onResumed.
            private final CommandGroup mLogoutGroup = new CommandGroup();

            @UiThread
            @Override
            public void onStopped() {
                for (MailboxProfile profile : profiles) {
                    cleanProfile(profile);
                    Application appContext = getApplicationContext();
                    mLogoutGroup.addCommand(new ClearUserProfileDataCommand(appContext, profile.getLogin()));
                    mLogoutGroup.addCommand(new DeleteProfileCommand(appContext, profile));
                    mLogoutGroup.addCommand(new AccountLogoutCommand(appContext, profile));
                    mLogoutGroup.addCommand(new DeleteUserCacheCommand(getOriginalCache(), profile.getLogin()));
                    final CacheRemoval cacheRemoval = ImageLoaderRepository.from(appContext).removeCache(profile.getLogin());
                    if (cacheRemoval != null) {
                        mLogoutGroup.addCommand(cacheRemoval.createRemoveCommand(appContext));
                    }
                }

                // Shared data is cleared once, after all profiles are handled. setAccount(null)
                // comes last, so no profile is current once cleanup is done.
                cleanCommonData();
                setAccount(null);
            }

            @Override
            public void onResumed(CommandExecutors pool) {
                // Each step blocks with get(): the logout group must finish before the shrink
                // starts. The shrink is given at most 1 minute and is cancelled if it runs longer.
                // Any other exception is logged and swallowed.
                CommandFuture future = null;
                try {
                    mLogoutGroup.execute(pool)
                            .observe(ThreadSchedulers.background(), new CommandCallback<Object>() {
                                @Override
                                public void onComplete() {
                                    LOG.d("Async part of login is complete");
                                }
                            })
                            .get();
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
     * Removes the account of type "com.my.mail" with no callback or handler. The result is not
     * awaited.
     */
    private void removeFromAccountManager(MailboxProfile profile) {
        Account account = new Account(profile.getLogin(), "com.my.mail");
        Authenticator.getAccountManager(getApplicationContext()).removeAccount(account, (AccountManagerCallback) null, (Handler) null);
    }

    /**
     * Logs out one account and switches to the next. When logoutCommand is null, only local data
     * is removed (deleteProfile passes null). The listener is told only when no account remains.
     */
    private void logout(final MailboxContext mailboxContext, final Command logoutCommand, final DataManager.LogoutLastAccountListener onLogoutAccountListener) {
        LOG.d("Logout begin");

        // The send progress holder is given the LOGOUT status for this login before requests are
        // cancelled.
        Locator.from(getApplicationContext())
                .locate(SendMessageProgressHolder.class)
                .updateStatus(SendMessageProgressDetachableStatus.getBuilder()
                        .setMessageAccount(mailboxContext.getProfile().getLogin())
                        .setCurrentOperationStatus(NotificationType.LOGOUT)
                        .build());

        cancelRequests();

        stopRequestArbiter(new RequestArbiterStateListener() {
            @UiThread
            @Override
            public void onStopped() {
                MailboxProfile loggedProfile = mailboxContext.getProfile();
                logoutFromSmartLock(mailboxContext);
                onLogout(mailboxContext);
                cleanProfile(loggedProfile);
                LOG.d("Switching to next account");
                // The switch happens in onStopped, which runs before onResumed. So the profile
                // check in the logout group below sees the state after the switch.
                MailboxProfile newProfile = switchToNextAccount(loggedProfile);
                LOG.d("Switched to account " + newProfile);
                // newProfile == null means the last account is gone. Only then are shared data
                // cleared and the UI told about a full logout.
                if (newProfile == null) {
                    cleanCommonData();
                }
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

                // The login is read once here and reused, so every command in the group targets
                // the account being removed.
                final String currentLogin = mailboxContext.getProfile().getLogin();
                CommandGroup logoutGroup = new CommandGroup() {
                    {
                        Application appContext = DefaultDataManagerImpl.this.getApplicationContext();
                        addCommand(new DeleteProfileCommand(appContext, mailboxContext.getProfile()));
                        addCommand(new ClearUserProfileDataCommand(appContext, currentLogin));
                        addCommand(new DeleteUserCacheCommand(DefaultDataManagerImpl.this.getOriginalCache(), currentLogin));
                        addCommand(new DeletePendingSyncActionsForAccount(appContext, currentLogin));

                        final CacheRemoval cacheRemoval = ImageLoaderRepository.from(appContext).removeCache(currentLogin);
                        if (cacheRemoval != null) {
                            addCommand(cacheRemoval.createRemoveCommand(appContext));
                        }
                        // the last account is gone, so shared attachment storage is cleaned too
                        if (DefaultDataManagerImpl.this.getMailboxContext().getProfile() == null) {
                            AttachStorageManager attachStorage = AttachStorageManager.from(DefaultDataManagerImpl.this.getApplicationContext());
                            File logoutImageDir = attachStorage.getAttachDir();
                            addCommand(new DeleteFileCommand(logoutImageDir));
                            addCommand(new ShareFilesCommand(Collections.singletonList(attachStorage.getShareDir())));
                        }

                        // The server logout command goes in last, after the local deletions have
                        // been queued.
                        if (logoutCommand != null) {
                            addCommand(logoutCommand);
                        }
                    }
                };
                CommandFuture future = null;
                try {
                    // Completion is observed on the main thread. The widget counter is
                    // recalculated only while accounts remain.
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
                    // The database is shrunk only after the logout group finishes. The wait is
                    // limited to 1 minute, and a timeout cancels the shrink.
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
     * Builds a shrink over the "com.my.mailbox.content" database, using the entity list from
     * SqliteHelper.
     */
    private ShrinkCommand createShrinkCommand() {
        SqliteHelper dataBaseHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(getApplicationContext(), "com.my.mailbox.content");
        TransferImpl transfer = new TransferImpl(SqliteHelper.getEntities());
        return new ShrinkCommand(getApplicationContext(), dataBaseHelper, transfer);
    }

    /**
     * Takes control of the request arbiter so that no other request runs while account data is
     * torn down. The acquire waits at most 10 seconds on the logout executor, and the result is
     * delivered on the main thread. The listener's two callbacks always run in a fixed order:
     * first onStopped on the main thread, then onResumed on the "SYNC" single executor.
     */
    private void stopRequestArbiter(final RequestArbiterStateListener listener) {
        final ArbiterProvider requestArbiter = ArbiterProvider.from(getApplicationContext());
        AcquireArbiterCommand takeControlCommand = new AcquireArbiterCommand(requestArbiter, 10L, TimeUnit.SECONDS);

        takeControlCommand.execute(getLogoutExecutorSelector()).observe(ThreadSchedulers.mainThread(), new ArbiterCallback<Boolean>() {
            @Override
            public void onDone(Boolean finished) {
                try {
                    // A false result means the arbiter's threads did not all stop within the 10
                    // second limit. Logout still goes on, so cleanup may overlap with a request
                    // that is still running.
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
     * Runs on the main thread while the arbiter is stopped. The profile is marked as deleting
     * before it leaves the cache and the account manager, and sending for that login is then
     * cancelled.
     */
    private void cleanProfile(MailboxProfile loggedProfile) {
        LOG.d("Clearing notifications");
        NotificationHandler notificationHandler = NotificationHandler.from(getApplicationContext());
        notificationHandler.clearErrorNotification(loggedProfile.getLogin());
        notificationHandler.clearNotification(new ClearNotificationParams.Builder(loggedProfile.getLogin()).build());

        LOG.d("Cleaning up address book cache");
        AddressBookFragment.removeContactsByAccount(loggedProfile.getLogin());

        LOG.d("Marking profile as deleting");
        markProfileAsDeleting(loggedProfile);
        LOG.d("Removing account from cache");
        removeAccountFromCache(loggedProfile);
        LOG.d("Removing default subscript");
        BaseSettingsActivity.removeDefaultSignature(getApplicationContext(), loggedProfile.getLogin());
        removeFromAccountManager(loggedProfile);

        SendMailService.cancelSending(getApplicationContext(), loggedProfile.getLogin());

        LOG.d("Removing shortcuts with contacts");
        clearContactShortcuts();

        LOG.d("Removing notification channel for contact");
        NotificationChannelsCompat.from(getApplicationContext()).deleteNewMessageUserChannel(loggedProfile.getLogin());
    }

    /**
     * Clears the state shared by all accounts. It is called only once no account remains.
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

    private void markProfileAsDeleting(MailboxProfile profile) {
        Authenticator.markAsDeleting(Authenticator.getAccountManager(getApplicationContext()), new Account(profile.getLogin(), "com.my.mail"));
    }

}
