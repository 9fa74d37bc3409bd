package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.NonNull;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.ConfigurationProvider;
import ru.pelraro.LoadMailsCommandFactory;
import ru.pelraro.mailapp.service.profilesharing.UserProfileData;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.arbiter.ArbiterCallback;
import ru.pelraro.mailbox.cmd.GetEmailsInAddressbookCmd;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.RemoveFolderMailItems;
import ru.pelraro.mailbox.cmd.CheckActualConfigurationCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.MailboxCommandGroup;
import ru.pelraro.mailbox.cmd.SyncFiltersCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandWrapper;
import ru.pelraro.mailbox.cmd.database.InsertUserProfileDataCommand;
import ru.pelraro.mailbox.cmd.database.LoadThread;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.RefreshUserDataWithoutAuthCommand;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.ProgressListener;
import ru.pelraro.mailbox.cmd.database.folders.move.FolderMoveParams;
import ru.pelraro.mailbox.cmd.metathreads.SyncLocalMetaThreadOptionCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandParams;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.DeleteFilter;
import ru.pelraro.mailbox.cmd.server.DeleteFolder;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommandEmailParams;
import ru.pelraro.mailbox.cmd.server.UpdateFolder;
import ru.pelraro.mailbox.cmd.server.UserProfileRequestCommand;
import ru.pelraro.mailbox.cmd.server.UserProfileRequestCommand.UserProfileInfo;
import ru.pelraro.mailbox.cmd.server.UserDataLoadCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.OnAuthorizedCommandCompleted;
import ru.pelraro.mailbox.content.SyncActionType;
import ru.pelraro.mailbox.content.cache.FiltersCache;
import ru.pelraro.util.ErrorClassNameProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NotificationChannelsCompat;

@LogConfig(logTag = "DefaultDataManagerImpl", logLevel = Level.D)
public class DefaultDataManagerImpl extends CommonDataManager {

    /**
     * This is the completion wrapper used by the account-scoped operations below. It forwards to
     * the listener only for commands that were not cancelled.
     */
    public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {

        public OnAuthCommandCompletedWithListener(AccessCallBackHolder workerHolder, MailboxProfile mailboxProfile,
                                                  CommonDataManager commonDataManager, CommandCompleteListener completeListener) {
            super(workerHolder, mailboxProfile, commonDataManager, completeListener);
        }

        @Override
        protected boolean isAllowed(Command command) {
            // Cancelled commands are not allowed through, so a cancelled request never reaches the
            // completion handling in the superclass.
            return !command.isCancelled();
        }
    }

    @Override
    public List<Filter> getFilters(String login) {
        FiltersCache cache = getCache().getFiltersCache();
        cache.setAccountName(login);
        return cache.getAll();
    }

    @Override
    public void refreshFilters(AccessCallBackHolder workerHolder, String accountName,
                               final Callback<OnCompleteListener> callback)
            throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        CommandCompleteListener completeListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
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
                        super.onCommandComplete(command);
                        // Listeners watching the filter URI are notified only when the sync was
                        // not cancelled. A cancelled sync leaves observers untouched.
                        if (!command.isCancelled()) {
                            notifyResourceChanged(Filter.getContentUri(
                                    mailboxContext.getProfile().getLogin()));
                        }
                    }
                });
    }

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
        // The group delete is followed by a filter sync, so the local cache reflects the server
        // after removal. The listener sees the group result, and a non-OK result is reported by
        // error class name.
        MailboxCommandGroup group = new MailboxCommandGroup(getApplicationContext(), mailboxContext,
                DeleteFilter.class);
        group.addCommand(new DeleteFilter(getApplicationContext(),
                new DeleteFilter.Params(mailboxContext, ids)));
        group.addCommand(new SyncFiltersCommand(getApplicationContext(), mailboxContext));
        submitRequest(group, new OnAuthCommandCompletedWithListener(workerHolder,
                mailboxContext.getProfile(), this, completeListener));
    }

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
        ConfigurationProvider configurationProvider = ConfigurationProvider.getInstance(getApplicationContext());
        // The configuration decides the path. With real select-all in trash turned off, the folder
        // is emptied directly after access checks. With it turned on, a folder-move sync operation
        // is queued instead, and that path runs no access check here.
        if (!configurationProvider.getConfiguration().isRealSelectAllEnabledInTrash()) {
            getAccessChecker().checkDataManagerAccess()
                    .checkAuthorizedAccess()
                    .checkFolderAccess(getFolder(workerHolder, folderId));
            // The cast assumes the current context is a BaseMailboxContext. Setting the folder
            // before submitting makes the command run against the folder being cleaned.
            BaseMailboxContext mailboxContext = (BaseMailboxContext) getMailboxContext();
            mailboxContext.setFolder(folderId);
            submitRequest(new RemoveFolderMailItems(getApplicationContext(), mailboxContext, folderId),
                    new OnAuthCommandCompletedWithListener(workerHolder, mailboxContext.getProfile(),
                            this, completeListener));
        } else {
            // id of the trash folder
            MailBoxFolder folder = getFolder(workerHolder, 500002L);
            // This path submits with the plain listener rather than an auth-aware one. Its success
            // or error is reported only through the OK status check above.
            submitRequest(SyncActionType.CHANGE_MAIL_FOLDER_MOVE
                    .getSyncActionsFactory()
                    .createAddSyncOperationCommand(getApplicationContext(), getMailboxContext(),
                            FolderMoveParams.fromFolders(Collections.singletonList(folder), -1L)),
                    completeListener);
        }
    }

    @Override
    public void updateFolder(AccessCallBackHolder workerHolder, MailBoxFolder mailBoxFolder,
                             final Callback<ChangeFolderListener> callback)
            throws AccessibilityException {
        // The folder's own account is used, not the active one, so the update is authorized and
        // sent for the account that owns the folder.
        MailboxProfile owner = getAccount(mailBoxFolder.getAccountName());
        final MailboxContext ownerContext = new BaseMailboxContext(owner);
        // The PIN check is applied for updating but not for deleting. The chain throws
        // AccessibilityException before any command is queued.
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
                    // A missing folder is reported separately from other errors, so the caller can
                    // tell a stale folder from a general failure. Both carry the error class name.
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

        MailboxCommandGroup group = new MailboxCommandGroup(getApplicationContext(), ownerContext,
                UpdateFolder.class);
        group.addCommand(new UpdateFolder(getApplicationContext(),
                new UpdateFolder.Params(ownerContext, mailBoxFolder.getId(), mailBoxFolder.getName())));
        // The zero arguments request a mail load right after the change, so the folder list is
        // refreshed from the server in the same group.
        LoadMailsParams params = new LoadMailsParams<>(ownerContext, 0L, 0, 0);
        group.addCommand(LoadMailsCommandFactory
                .from(getApplicationContext()).createCommand(params));
        submitRequest(group, new OnAuthCommandCompletedWithListener(
                workerHolder, ownerContext.getProfile(), this, completeListener));
    }

    @Override
    public void deleteFolder(AccessCallBackHolder workerHolder, MailBoxFolder mailBoxFolder,
                             final Callback<ChangeFolderListener> callback)
            throws AccessibilityException {
        MailboxProfile owner = getAccount(mailBoxFolder.getAccountName());
        final MailboxContext ownerContext = new BaseMailboxContext(owner);
        ((BaseMailboxContext) ownerContext).setFolder(mailBoxFolder.getId());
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
        // Delete then reload run as one group. The reported result is the group's, with
        // ERROR_FOLDER_NOT_EXIST mapped to onFolderNotExist.
        MailboxCommandGroup group = new MailboxCommandGroup(getApplicationContext(), ownerContext,
                DeleteFolder.class);
        group.addCommand(new DeleteFolder(getApplicationContext(),
                new DeleteFolder.Params(ownerContext, mailBoxFolder.getId())));
        LoadMailsParams params = new LoadMailsParams<>(ownerContext, 0L, 0, 0);
        group.addCommand(LoadMailsCommandFactory
                .from(getApplicationContext()).createCommand(params));
        submitRequest(group, new OnAuthCommandCompletedWithListener(
                workerHolder, ownerContext.getProfile(), this, completeListener));
    }


    @Override
    public MailThread getThread(AccessCallBackHolder accessCallBackHolder, String threadId) {
        // The cached thread is returned at once when present. On a miss, null is returned and a
        // load is started. Callers learn of the result only through onThreadLoaded.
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
                    // isFailed comes from the authorized-completion superclass. A failed or
                    // unauthorized load never reaches onThreadLoaded.
                    if (!isFailed()) {
                        AsyncDbHandler.CommonResponse<MailThread, Integer> result =
                                (AsyncDbHandler.CommonResponse) ((LoadThread) command).getResult();
                        // A null response or item means the thread was not found. Nothing is
                        // signalled in that case.
                        if (result != null && result.getItem() != null) {
                            onThreadLoaded(result.getItem().getId());
                        }
                    }
                }
            });
        }
        return mailThread;
    }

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
        // The age and unit say how old the configuration may be before a reload counts as needed.
        // The callback gets only success or error.
        submitRequest(new CheckActualConfigurationCommand(getApplicationContext(), ageSeconds, units),
                completeListener);
    }

    @Override
    public void checkThreadsSenderInAddressbook(AccessCallBackHolder workerHolder,
                                                Callback<GetSenderInAddressBookListener> callback,
                                                ProgressListener<GetEmailsInAddressbookCmd.ProgressData> progressListener,
                                                String... threadIds) throws AccessibilityException {
        // Both address-book checks use the active mailbox context. workerHolder is not consulted,
        // so no access checks run beyond what the signature declares.
        MailboxContext mailboxContext = getMailboxContext();
        GetEmailsInAddressbookCmd getEmails = GetEmailsInAddressbookCmd.forThreads(getApplicationContext(),
                mailboxContext, progressListener, threadIds);
        submitRequest(getEmails, createGetEmailsInAddressbookListener(callback));
    }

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

    private CommandCompleteListener createGetEmailsInAddressbookListener(
            final Callback<GetSenderInAddressBookListener> callback) {
        return new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                // Whatever set of emails the command collected is passed on. The callback fires on
                // every completion, whatever the status.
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

    @Override
    public CommandFuture<CommandStatus<?>> refreshUserDataWithoutAuth() {
        MailboxContext context = getMailboxContext();
        final MailboxContext mailBoxContext = context;
        String login = mailBoxContext.getProfile().getLogin();
        // The new-message notification channel for this login is set up before the refresh, so it
        // exists before any user data arrives.
        NotificationChannelsCompat.from(getApplicationContext()).initNewMessageUserChannel(login);
        // This runs on the arbiter directly, without submitRequest, so the future can be returned
        // to the caller. The observer runs on the observer scheduler.
        CommandFuture commandFuture = new RefreshUserDataWithoutAuthCommand(getApplicationContext(),
                context).execute(ArbiterProvider.getArbiter(getApplicationContext()));
        commandFuture.observe(ThreadSchedulers.observerScheduler(), new ArbiterCallback() {
            @Override
            public void onDone(Object value) {
                Object result = value;
                // Only an OK result carries UserProfileInfo. Other results are ignored here and
                // are left to whoever holds the returned future.
                if (result instanceof CommandStatus.OK) {
                    UserProfileInfo data = (UserProfileInfo) ((CommandStatus.OK) result).getData();
                    insertUserProfileDataToDb(data);
                    // Unlike refreshUserData, this path does not sync the meta-thread option.
                    requestVerifiedPhoneNumberOperator(mailBoxContext);
                }
            }
        });
        return commandFuture;
    }

    private void requestVerifiedPhoneNumberOperator(@NonNull MailboxContext mailboxContext) {
        // The command is fired with no listener. Its result is not observed here.
        submitRequest(new UserDataLoadCommand(getApplicationContext(),
                new ServerCommandEmailParams(mailboxContext)));
    }

    private void insertUserProfileDataToDb(UserProfileInfo userProfileInfo) {
        // Only the display fields are copied into the local profile row. The insert is wrapped as
        // a database command, so it goes through the database path and not the network path.
        UserProfileData userProfileData = new UserProfileData(
                userProfileInfo.getFirstName(),
                userProfileInfo.getLastName(),
                userProfileInfo.getNickname(),
                userProfileInfo.getAvatarUrl(),
                userProfileInfo.getBirthday(),
                userProfileInfo.getGender());
        submitRequest(DatabaseCommandWrapper.wrap(new InsertUserProfileDataCommand(getApplicationContext(),
                userProfileData)));
    }

    private void refreshMetaThreadOption(String login, boolean isEnabled) {
        // The local meta-thread setting is kept in step with the server flag from the profile
        // response.
        submitRequest(new SyncLocalMetaThreadOptionCommand(getApplicationContext(),
                new SyncLocalMetaThreadOptionCommand.Params(login, isEnabled)));
    }

    @Override
    public void refreshUserData(final MailboxContext mailboxContext, final Callback<OnCompleteListener> callback) {
        // The profile request goes through a request factory for this mailbox context, so it is
        // sent with that account's session. Session failures show up as NO_AUTH or BAD_SESSION
        // below.
        CommandRequestFactory commandFactory = CommandRequestFactory.createRequest(getApplicationContext(),
                mailboxContext);
        commandFactory.addCommand(new UserProfileRequestCommand(getApplicationContext(),
                new ServerCommandEmailParams(mailboxContext)));
        submitRequest(commandFactory, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                // NO_AUTH and BAD_SESSION both count as a lost session. OK stores the profile,
                // syncs the meta-thread option and asks for the phone operator. Every other status
                // falls through with no side effect, and the callback still runs.
                if (command.getResult() instanceof CommandStatus.NO_AUTH
                        || command.getResult() instanceof CommandStatus.BAD_SESSION) {
                    // The Account is built from the profile login and a fixed account type string.
                    // It has to match the type the account was registered under, or the account
                    // manager writes to a different account.
                    setUnauthorizedData(new Account(mailboxContext.getProfile().getLogin(), "com.my.mail"),
                            getApplicationContext());
                } else if (command.getResult() instanceof CommandStatus.OK) {
                    UserProfileInfo data = (UserProfileInfo) ((CommandStatus.OK)
                            command.getResult()).getData();
                    insertUserProfileDataToDb(data);
                    refreshMetaThreadOption(mailboxContext.getProfile().getLogin(), data.isMetaThreadsEnabled());
                    requestVerifiedPhoneNumberOperator(mailboxContext);
                }
                // A null callback is allowed here. The profile work above still runs, only the
                // notification is skipped.
                if (callback != null) {
                    callback.handle(new Call<OnCompleteListener>() {
                        @Override
                        public void call(OnCompleteListener listener) {
                            listener.onCompleted();
                        }
                    });
                }
            }

            private void setUnauthorizedData(Account account, Context context) {
                AccountManagerWrapper am = Authenticator.getAccountManager(context
                        .getApplicationContext());
                // Clearing the stored password and tagging the account with the unauthorized
                // marker happens only on NO_AUTH or BAD_SESSION. Any other failure leaves the
                // account data as it was.
                am.setPassword(account, null);
                am.setUserData(account,
                        "key_unauthorized",
                        "value_unauthorized");
            }
        });
    }

}
