package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.mailbox.FolderLoginParams;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.FolderLoginAndDropCommand;
import ru.pelraro.mailbox.cmd.MailboxCommandGroup;
import ru.pelraro.mailbox.cmd.database.InsertAttachMoneyCmd;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoney;
import ru.pelraro.mailbox.cmd.database.UpdateAttachMoneyInternalState;
import ru.pelraro.mailbox.cmd.database.SerialPoolCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.MessageAttachLinkCommand;
import ru.pelraro.mailbox.cmd.sendmessage.DeleteSendMessageParamsCmd;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessagePersistCommand;
import ru.pelraro.mailbox.cmd.server.AttachLinkLoadCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CreateFolder;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.SaveAttachmentsToCloudCommand;
import ru.pelraro.mailbox.cmd.server.TerminateSessionsCommand;
import ru.pelraro.mailbox.cmd.server.SyncAccountCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.AttachCommand;
import ru.pelraro.mailbox.cmd.Cancellable2;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.sync.SyncCancelledTransactionsJob;
import ru.pelraro.util.ErrorClassNameProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.scheduling.JobDispatcher;
import ru.pelraro.util.scheduling.JobParams;
import ru.pelraro.utils.Locator;

@LogConfig(logTag = "DefaultDataManagerImpl", logLevel = Level.D)
public class DefaultDataManagerImpl extends CommonDataManager {

    /**
     * The next profile is the first account that differs from the old one, so it is null when that
     * was the only account. setAccount is called only if a current profile still exists and
     * differs from the next one. When the current profile is null nothing is switched, yet the
     * next profile is still returned.
     */
    private MailboxProfile switchToNextAccount(MailboxProfile oldCurrentProfile) {
        MailboxProfile nextProfile = getNextMailboxProfile(oldCurrentProfile);
        MailboxProfile newCurrentProfile = getMailboxContextOrigin().getProfile();
        if (newCurrentProfile != null && !newCurrentProfile.equals(nextProfile)) {
            setAccount(nextProfile);
        }
        return nextProfile;

    }

    @Override
    public void terminateSession(final String login, final Callback<DataManager.TerminateSessionListener> callback) {
        final MailboxProfile profile = getAccount(login);
        final BaseMailboxContext mailboxContext = new BaseMailboxContext(profile);

        final Context context = getApplicationContext();
        final MailboxCommandGroup command = new MailboxCommandGroup(context, mailboxContext, TerminateSessionsCommand.class);
        command.addCommand(new TerminateSessionsCommand(context, new TerminateSessionsCommand.Params(mailboxContext)));
        // The password is cleared in memory right after the command is built and before it is
        // submitted, so the request has to get by on whatever credentials the context already
        // holds.
        mailboxContext.getProfile().clearPassword();
        final CommandCompleteListener listener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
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
                // This checks the group's own result, not the completing command's. Account
                // manager credentials are cleared only when the whole group succeeded, and always
                // before the caller's listener runs.
                if (CommandStatusHelper.statusOK(command.getResult())) {
                    clearSessionInAccountManager();
                }
                // The caller's listener is notified on every outcome, including failure, after any
                // credential clearing.
                listener.onCommandComplete(cmd);
            }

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
                    // Each listed token type is cleared one by one; a type missing from this list
                    // stays stored for the account after the session is terminated.
                    accountManagerWrapper.setAuthToken(account, key, (String) null);
                }
                accountManagerWrapper.setPassword(account, null);
                // The account is marked unauthorized without being removed, so it stays in the
                // account list but holds neither password nor tokens.
                accountManagerWrapper.setUserData(account, "key_unauthorized", "value_unauthorized");

            }
        });
    }

    @Override
    public void requestSync(Account account, String authority, Bundle extras) {
        SyncAccountCommand.PeriodicSyncParams params = new SyncAccountCommand.PeriodicSyncParams(account, authority, extras);
        SyncAccountCommand command = new SyncAccountCommand(getApplicationContext(), params);
        command.execute(ArbiterProvider.getArbiter(getApplicationContext()));
    }

    @Override
    public void requestUrgentSync(String authority) {
        MailboxProfile profile = getMailboxContext().getProfile();
        // Without a current profile, no sync is requested.
        if (profile != null) {
            final Account account = new Account(profile.getLogin(), "com.my.mail");
            final Bundle bundle = new Bundle();
            // Both flags are set so the requested sync runs at once instead of waiting for a
            // scheduled slot.
            bundle.putBoolean("force", true);
            bundle.putBoolean("expedited", true);
            requestSync(account, authority, bundle);
        }
    }

    private void deleteSavedProfile() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        editor.remove("cur_account_login");
        editor.apply();
    }

    private void clearFirstLaunchBannersDownloadFlag() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
        // Setting the flag to true, despite the method name, is what this method stores.
        editor.putBoolean("banners_download", true);
        editor.apply();
    }

    /**
     * The profile is removed from both caches by login, and both must be cleared or a stale entry
     * stays reachable.
     */
    private void removeAccountFromCache(MailboxProfile profile) {
        getOriginalCache().remove(MailboxProfile.class, profile.getLogin());
        getCache().getAccountsCache().remove(profile.getLogin());
    }

    public MailboxProfile getNextMailboxProfile() {
        return getNextMailboxProfile(getMailboxContextOrigin().getProfile());
    }

    /**
     * Returns the first account in getAccounts() order that is not equal to the given profile.
     * Passing null yields the first account, and with no other accounts the result is null.
     */
    public MailboxProfile getNextMailboxProfile(MailboxProfile profile) {
        for (MailboxProfile mailboxProfile : getAccounts()) {
            if (!mailboxProfile.equals(profile)) {
                return mailboxProfile;
            }
        }
        return null;
    }

    @Override
    public void addMessageToQueueForSending(final SendMessagePersistParamsImpl persistParams, final Callback<DataManager.SendMessageListener> callback) {
        SendMessagePersistCommand commandSendImpl = new SendMessagePersistCommand(getApplicationContext(), persistParams);
        submitRequest(SerialPoolCommand.wrap(commandSendImpl), createSendMessageListener(callback));
    }

    @Override
    public void cancelMoneyTransaction(String key, CommandCompleteListener commandCompleteListener) {
        final UpdateAttachMoney.StateParams<String> uniqueEntity = new UpdateAttachMoney.StateParams<>(key, AttachMoney.State.TO_CANCEL);
        // The transaction is only marked TO_CANCEL locally. Actual cancellation is left to a
        // scheduled job.
        submitRequest(new UpdateAttachMoneyInternalState(getApplicationContext(), uniqueEntity), new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                // Observers of AttachMoney.CONTENT_URI are notified and the job is scheduled
                // whatever the update result was. The caller's listener is optional and runs last.
                notifyResourceChanged(AttachMoney.CONTENT_URI);
                scheduleCancelJob();
                if (commandCompleteListener != null) {
                    commandCompleteListener.onCommandComplete(cmd);
                }
            }

            private void scheduleCancelJob() {
                JobDispatcher jobDispatcher = Locator.from(getApplicationContext()).locate(JobDispatcher.class);
                // The job is persisted across reboots and runs only while charging and with
                // network access, so cancellation can lag far behind the call.
                JobParams jobParams = new JobParams.Builder(new SyncCancelledTransactionsJob()).setPersisted().setRequiresCharging().setRequiresNetwork().build();
                jobDispatcher.schedule(jobParams);
            }
        });
    }

    @Override
    public void persistAttachMoney(AttachMoney money, String accountLogin) {
        // The account login is written onto the money object itself before it is inserted, so the
        // caller's instance is changed.
        money.setAccount(accountLogin);
        InsertAttachMoneyCmd commandSendImpl = new InsertAttachMoneyCmd(getApplicationContext(), money);
        submitRequest(commandSendImpl);
    }

    @Override
    public void deleteAndAddMessageToQueueForSending(long messageId, final SendMessagePersistParamsImpl persistParams,
                                                     final Callback<DataManager.SendMessageListener> callback) {
        final SendMessagePersistCommand sendMessageCmd = new SendMessagePersistCommand(getApplicationContext(), persistParams);
        // The delete of the old send params is put at the front of the persist command, so the
        // stale entry for messageId is removed before the new params are written.
        sendMessageCmd.addCommandAtFront(new DeleteSendMessageParamsCmd(getApplicationContext(), messageId));
        // Wrapping in SerialPoolCommand runs send-queue writes on a serial pool so they happen one
        // at a time.
        submitRequest(SerialPoolCommand.wrap(sendMessageCmd), createSendMessageListener(callback));
    }

    private CommandCompleteListener createSendMessageListener(final Callback<DataManager.SendMessageListener> callback) {
        return new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                // Success needs both an OK database status and at least one affected row. An OK
                // status with a count of zero is reported as an error.
                if (DatabaseCommand.statusOK(cmd.getResult()) &&
                        ((AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl>) cmd.getResult()).getCount() > 0) {
                    final SendMessagePersistParamsImpl persistParams =
                            ((AsyncDbHandler.CommonResponse<SendMessagePersistParamsImpl>) cmd.getResult()).getItem();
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

    @Override
    public Cancellable2 loadAttaches(AccessCallBackHolder holder,
                                     Collection<AttachInformation> attachInfoSet,
                                     String dstFolder,
                                     String folderId,
                                     String messageId,
                                     ProgressListener<AttachCommand.AttachCommandParams> listener, Callback<LoadAttachListener> callback) throws AccessibilityException {
        // Each check throws AccessibilityException before any command is built. Storage write
        // permission is required because the attachments are saved to dstFolder.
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
                if (CommandStatusHelper.statusOK(result)) {
                    // An OK result's data is assumed to be a Map of loaded attaches, and it is
                    // passed to the listener as is.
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

    @Override
    public void refreshAttachLinks(AccessCallBackHolder holder,
                                   final MailMessageContent message,
                                   final Callback<RefreshAttachLinksListener> callback) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkAuthorizedAccess();
        AttachLinkLoadCommand.Params params = new AttachLinkLoadCommand.Params(getMailboxContext(), message.getAttachLinkGroupId(),
                message.getFrom(), message.getId());
        AttachLinkLoadCommand loadCommand = new AttachLinkLoadCommand(getApplicationContext(), params);
        MessageAttachLinkCommand command = new MessageAttachLinkCommand(getApplicationContext(), getMailboxContext(), message, loadCommand);
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                Object response = cmd.getResult();
                // Success needs both the expected command type and an OK database status. Any
                // other combination ends in onError.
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

    @Override
    public void saveAttachmentToCloud(AccessCallBackHolder holder,
                                      final Callback<SaveAttachToCloudListener> callback,
                                      Collection<Attach> attaches) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();
        final MailboxContext context = getMailboxContext();
        final MailboxCommandGroup commandGroup = new MailboxCommandGroup(getApplicationContext(), context, SaveAttachmentsToCloudCommand.class);
        // The target cloud folder path comes from a string resource, not from the caller.
        String cloudFolderPath = getApplicationContext().getString(com.my.mail.R.string.cloud_folder_to_save);
        SaveAttachmentsToCloudCommand attachCommand = new SaveAttachmentsToCloudCommand(getApplicationContext(),
                new SaveAttachmentsToCloudCommand.Params(context, attaches, cloudFolderPath));
        commandGroup.addCommand(attachCommand);
        submitRequest(commandGroup, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command cmd) {
                Object result = cmd.getResult();
                if (CommandStatusHelper.statusOK(result)) {
                    // An OK result's data is assumed to be a SaveAttachmentsToCloudCommand.Result.
                    final SaveAttachmentsToCloudCommand.Result attachData = (SaveAttachmentsToCloudCommand.Result) ((CommandStatus.OK) result).getData();
                    callback.handle(new Call<SaveAttachToCloudListener>() {
                        @Override
                        public void call(SaveAttachToCloudListener listener) {
                            listener.onSuccess(attachData.getCloudFolder(), attachData.getSavedAttaches());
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

    @Override
    public void createFolder(AccessCallBackHolder holder,
                             MailBoxFolder folder,
                             final Callback<DataManager.CreateFolderListener> callback) throws AccessibilityException {
        // The mailbox context comes from the folder's own account, and getting it also checks
        // access, so a folder can be created for an account other than the current one.
        MailboxContext context = getMailboxContextAndCheckAccess(folder.getAccountName());
        MailboxCommandGroup command = new MailboxCommandGroup(getApplicationContext(), context, CreateFolder.class);
        command.addCommand(new CreateFolder(getApplicationContext(), new CreateFolder.Params(context, folder.getName())));
        // After the folder is created, a mail load with zero arguments runs in the same group, so
        // success means both the creation and that load succeeded.
        LoadMailsParams params = new LoadMailsParams<>(context, 0L, 0, 0);
        command.addCommand(ru.pelraro.LoadMailsCommandFactory.from(getApplicationContext()).createCommand(params));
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
                    // The error class name is worked out from the command before the callback is
                    // queued, so the listener gets a string and not the command.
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
        // The "checked" wrapper drops the listener call when the command was cancelled, so a
        // cancelled creation reports nothing.
        submitRequest(command, new OnAuthCommandCompletedWithListener(holder, context.getProfile(), this,
                completeListener));
    }

    @Override
    public Cancellable2 shareApp(AccessCallBackHolder holder, Command cmd,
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
        // The unchecked wrapper always forwards the completion, including a cancelled one, which
        // ends in onError here.
        return submitRequest(request, new OnAuthCommandCompletedWithListenerUnchecked(holder, getMailboxContext().getProfile(), this,
                innerListener));
    }

    @Override
    public void loginInFolder(AccessCallBackHolder holder,
                              final MailboxContext context,
                              @NonNull FolderLoginParams folderLoginParams,
                              final Callback<FolderLoginListener> listener) throws AccessibilityException {
        getAccessChecker().checkDataManagerAccess().checkPinAccess().checkAuthorizedAccess();

        CommandCompleteListener commandListener = new CommandCompleteListener() {

            @Override
            public void onCommandComplete(Command cmd) {
                // Cancellation is checked first, so a cancelled command reports onCancelled
                // whatever result it holds.
                if (!cmd.isCancelled()) {
                    if (cmd.getResult() instanceof CommandStatus.NO_AUTH) {
                        // This cast assumes the completed command is a CommandRequestFactory. The
                        // profile to re-authenticate is read from that command's own context.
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
        // The command uses the current mailbox context, not the context parameter.
        FolderLoginAndDropCommand command = new FolderLoginAndDropCommand(getApplicationContext(), getMailboxContext(), folderLoginParams);
        submitRequest(command, commandListener);
    }

    @LogConfig(logLevel = Level.D, logTag = "OnAuthCommandCompletedWithListenerUnchecked")
    public static class OnAuthCommandCompletedWithListenerUnchecked extends OnAuthorizedCommandCompleted {

        private static final Log LOG = Log.getLog(OnAuthCommandCompletedWithListenerUnchecked.class);
        private CommandCompleteListener listener;

        public OnAuthCommandCompletedWithListenerUnchecked(AccessCallBackHolder accessCallback, MailboxProfile profile,
                                                           CommonDataManager dataManager, CommandCompleteListener listener) {
            super(accessCallback, profile, dataManager);
            this.listener = listener;
        }

        @Override
        public void onCommandComplete(Command command) {
            // The base handling always runs, even when the inner listener is then skipped.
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

    /**
     * Same as the unchecked variant, but the inner listener is skipped for cancelled commands.
     */
    public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {

        public OnAuthCommandCompletedWithListener(AccessCallBackHolder accessCallback, MailboxProfile profile,
                                                  CommonDataManager dataManager, CommandCompleteListener listener) {
            super(accessCallback, profile, dataManager, listener);
        }

        @Override
        protected boolean isAllowed(Command command) {
            return !command.isCancelled();
        }
    }
}
