package ru.pelraro.mailbox.content.impl;

import android.accounts.Account;
import android.os.Bundle;
import java.util.List;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.fragments.mailbox.FilterParameters;
import ru.pelraro.fragments.settings.ThreadPreferenceActivity;
import ru.pelraro.helpers.HelperManager;
import ru.pelraro.helpers.HelperType;
import ru.pelraro.helpers.HelpersRepository;
import ru.pelraro.helpers.ThreadHelperSettings;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.cmd.CheckFilterExistingCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.ContactExistsCommand;
import ru.pelraro.mailbox.cmd.FilterLimitCommand;
import ru.pelraro.mailbox.cmd.FilterUpdateCommand;
import ru.pelraro.mailbox.cmd.NoOpCommand;
import ru.pelraro.mailbox.cmd.database.ClearMailItemsDbCommand;
import ru.pelraro.mailbox.cmd.metathreads.SetMetaThreadsCommand;
import ru.pelraro.mailbox.cmd.server.ChangePhoneCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneCommand;
import ru.pelraro.mailbox.cmd.server.CheckPhoneConfirmCommand;
import ru.pelraro.mailbox.cmd.server.CommandRequestFactory;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.ConfirmNewPhoneCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountCommand;
import ru.pelraro.mailbox.cmd.server.DeleteAccountConfirmCommand;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.PrivacyPolicyCommand;
import ru.pelraro.mailbox.cmd.server.ServerErrorCommand;
import ru.pelraro.mailbox.cmd.server.TokensSendCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RequestError;
import ru.pelraro.mailbox.content.RequestErrorImpl;
import ru.pelraro.util.ErrorClassNameProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "DefaultDataManagerImpl")
public class DefaultDataManagerImpl extends CommonDataManager {

    @Override
    public void createFilter(String accountName, final AccessCallBackHolder holder, final FilterParameters createParams,
            final Callback<CreateFilterListener> callback) throws AccessibilityException {

        final MailboxContext mailboxContextAndCheckAccess = getMailboxContextAndCheckAccess(accountName);
        // Throws AccessibilityException before any command is submitted, so a target folder the
        // caller may not access never reaches the server.
        checkFilterFolder(holder, createParams);

        CommandCompleteListener listener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                final FilterLimitCommand limitCommand = (FilterLimitCommand) command;
                // Read before the status check because both the success and the detailed-error
                // branches pass this list to the listener.
                final List<String> alreadyExistFroms = limitCommand.getAlreadyExistFroms();
                if (CommandStatusHelper.statusOK(limitCommand.getResult())) {
                    callback.handle(new Call<CreateFilterListener>() {
                        @Override
                        public void call(CreateFilterListener listener) {
                            listener.onSuccess(alreadyExistFroms);
                        }
                    });
                    return;
                }
                // Only over-limit, plain ERROR and retry-limit results report the already-existing
                // senders with an error class name; every other non-OK status falls through to the
                // argument-less onError.
                if (limitCommand.isOverLimit() || limitCommand.getResult() instanceof CommandStatus.ERROR || limitCommand
                        .getResult() instanceof CommandStatus.ERROR_RETRY_LIMIT_EXCEEDED) {
                    // The class name is computed here, on the completion thread, so the deferred
                    // Call only captures a final String.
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
        // The listener is wrapped so that authorisation handling for this profile runs before the
        // filter listener sees the result.
        submitRequest(new FilterLimitCommand(getApplicationContext(), mailboxContextAndCheckAccess, createParams),
                new OnAuthCommandCompletedWithListener(holder, mailboxContextAndCheckAccess.getProfile(), this, listener));
    }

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

                    // Every non-OK status, including retry-limit and over-limit cases, is reported
                    // through the same two-argument onError.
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
        // Unlike createFilter, the folder check runs after the listener is built, but still before
        // submission, so a failure here submits nothing.
        checkFilterFolder(holder, updateParams);
        submitRequest(new FilterUpdateCommand(getApplicationContext(), mailboxContextAndCheckAccess,
                updateParams, filterId),
                new OnAuthCommandCompletedWithListener(holder, mailboxContextAndCheckAccess.getProfile(), this, listener));
    }

    private void checkFilterFolder(AccessCallBackHolder holder, FilterParameters createParams) throws AccessibilityException {
        MailBoxFolder folder = getFolder(holder, createParams.getMoveFolderId());
        getAccessChecker().checkFolderAccess(folder);
    }

    @Override
    public void checkFilterExisting(FilterParameters checkParams, CommandCompleteListener callback) {
        // Runs against the current mailbox context with no access check and no account name,
        // unlike create and update.
        submitRequest(new CheckFilterExistingCommand(getApplicationContext(), getMailboxContext(), checkParams), callback);
    }

    @Override
    public void deleteAccount(AccessCallBackHolder accessCallBackHolder, String accountName,
            Callback<AccountActionListener> accountActionListenerCallback) throws AccessibilityException {
        MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        RequestCommandListener onDeleteListener = new RequestCommandListener(accountActionListenerCallback);
        // Wrapping through CommandRequestFactory binds the server command to this mailbox context
        // before submission.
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
        // The phone is read from stored account settings, not passed in, so the token is sent to
        // the number already on file for this account.
        String phone = AccountPhoneSettingsActivity.getPhone(getApplicationContext(), accountName);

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
        Command checkPhoneCommand = CommandRequestFactory.createRequest(
                getApplicationContext(),
                mailboxContext,
                new CheckPhoneCommand(getApplicationContext(), new DeleteAccountCommand.Params(mailboxContext)));
        submitRequest(checkPhoneCommand,
                new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, onCallListener));
    }

    @Override
    public void checkPhoneConfirm(AccessCallBackHolder accessCallBackHolder, String accountName, String confirmCode, String phone,
            final Callback<CheckPhoneConfirmListener> listenerCallback) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        CommandCompleteListener deleteConfirmListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                Object result = command.getResult();
                // Assumes the command result is always a CommandStatus; any other result type
                // throws ClassCastException here.
                final CommandStatus status = (CommandStatus) result;
                // Uses an exact OK type check, while changePhoneConfirm uses
                // CommandStatusHelper.statusOK; the payload cast below relies on an OK status
                // carrying a CheckPhoneConfirmCommand.Result.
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
        // Reuses DeleteAccountConfirmCommand.Params to carry the confirmation code and phone for
        // the phone check.
        CheckPhoneConfirmCommand checkPhoneConfirmCommand = new CheckPhoneConfirmCommand(getApplicationContext(),
                new DeleteAccountConfirmCommand.Params(mailboxContext, confirmCode, phone));
        Command command = CommandRequestFactory.createRequest(getApplicationContext(), mailboxContext, checkPhoneConfirmCommand);
        submitRequest(command,
                new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, deleteConfirmListener));
    }

    /**
     * Maps a failed status to a RequestError; the order of checks matters because the two
     * status-type checks come before any inspection of the payload, so a retry-limit or
     * attempts-exceeded status is reported as such even if it also carries data.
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
        ContactExistsCommand command = new ContactExistsCommand(getApplicationContext(), email);
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                ContactExistsCommand existsCommand = (ContactExistsCommand) command;
                // A denied contacts permission counts as a new contact, so the caller treats the
                // address as absent rather than failing.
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

        Command changePhoneCommand = CommandRequestFactory.createRequest(getApplicationContext(), mailboxContext,
                new ChangePhoneCommand(getApplicationContext(), new ChangePhoneCommand.Params(mailboxContext, password, newPhone)));
        submitRequest(changePhoneCommand,
                new OnAuthCommandCompletedWithListener(accessCallBackHolder, mailboxContext.getProfile(), this, onGetTokenListener));
    }

    @Override
    public void changePhoneConfirm(AccessCallBackHolder accessCallBackHolder, String accountName, String confirmCode,
            String token, final Callback<ConfirmNewPhoneListener> listenerCallback) throws AccessibilityException {
        final MailboxContext mailboxContext = getMailboxContextAndCheckAccess(accountName);
        CommandCompleteListener deleteConfirmListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                Object result = command.getResult();
                final CommandStatus status = (CommandStatus) result;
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
        // The same Params type carries the confirmation code and the token obtained from
        // changePhone.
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
        // The anonymous subclass discards the response body and returns a NoOpCommand, so success
        // is judged only by the status type in the listener below.
        DeleteAccountConfirmCommand deleteAccountConfirmCommandLine = new DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, NoOpCommand>(
                getApplicationContext(), new DeleteAccountConfirmCommand.Params(mailboxContext, confirmCode, token)) {

            @Override
            protected NoOpCommand onPostExecuteRequest(NetworkCommand.Response response) {
                return new NoOpCommand();
            }
        };
        CommandCompleteListener onDeleteConfirmListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                final CommandStatus result = (CommandStatus) command.getResult();

                // Any status other than OK, including ones that statusOK would accept, is reported
                // as an error.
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
        return updateThreadsOption(login, isEnabled, option, false);
    }

    @Override
    public boolean updateThreadsOptionLocally(String login, boolean isEnabled, HelpersRepository.ThreadsOption option) {
        return updateThreadsOption(login, isEnabled, option, true);
    }

    // Applies the threads setting only when it differs from the stored one; returns whether an update was started
    private boolean updateThreadsOption(String login, boolean isEnabled, HelpersRepository.ThreadsOption option, boolean isOnlyLocalChange) {
        boolean settingsFromDb = ThreadPreferenceActivity.isThreadsEnabled(getApplicationContext(), login);
        // A no-op when the stored value already matches, so repeated calls with the same value
        // start no helper update and return false.
        if (settingsFromDb != isEnabled) {
            BaseMailboxContext mailboxContext = new BaseMailboxContext(getAccount(login));
            ThreadHelperSettings setting = new ThreadHelperSettings(HelperType.THREAD_HELPER.getIndex()).setEnabled(isEnabled);
            if (isOnlyLocalChange) {
                // Marks the setting as a local-only change; the global variant leaves this flag
                // unset.
                setting.setLocalChangeOnly();
            }
            HelperManager helperManager = HelperManager.getInstance(getApplicationContext());
            helperManager.updateHelper(mailboxContext, setting, option);

            return true;
        }

        return false;
    }

    @Override
    public void clearMailItems(String login) {
        ClearMailItemsDbCommand command = new ClearMailItemsDbCommand(getApplicationContext(), login);
        // Submitted without a listener, so the caller is not told when the items are cleared or
        // whether that failed.
        submitRequest(command);
    }

    @Override
    public void setMetaThreadsEnabled(final boolean enabledMetaThreads, final String accountName,
            final MetaThreadsOptionChangeListener listener) {
        final SetMetaThreadsCommand command = new SetMetaThreadsCommand(getApplicationContext(),
                new BaseMailboxContext(getAccount(accountName)), enabledMetaThreads);
        submitRequest(command, new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command completedCommand) {
                // Reads the result from the captured command rather than the callback argument;
                // both refer to the submitted command.
                if (CommandStatusHelper.statusOK(command.getResult())) {
                    // An offline sync is requested only after the server accepted the change, and
                    // before the listener learns the new state.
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
        AppSettingsSync settingsSyncHelper = AppSettingsSync.from(getApplicationContext());
        // Counters are reset first so the following request is not suppressed by earlier sync
        // attempts.
        settingsSyncHelper.resetCounters();
        settingsSyncHelper.requestSyncSettingsForAccount(getMailboxContext().getProfile());
    }

    @Override
    public void setPrivacyPolicyAccepted(MailboxContext mailboxContext, boolean accepted) {
        PrivacyPolicyCommand privacyPolicyCommand = new PrivacyPolicyCommand(getApplicationContext(), mailboxContext);
        CommandCompleteListener commandCompleteListener = new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                // The synced flag is written only on an OK result; on failure it stays as it was,
                // so isPrivacyPolicyAcceptanceSynced keeps reporting the previous state.
                if (command.getResult() instanceof CommandStatus.OK) {
                    // The account type and user-data key must match those used in
                    // resetPrivacyPolicyAcceptanceSync, or the flag would be written to a
                    // different entry.
                    Account account = new Account(mailboxContext.getProfile().getLogin(), "com.my.mail");
                    Authenticator.getAccountManagerWrapper(getApplicationContext()).setUserData(account,
                            "is_synced_account_acceptance_privacy_agreement", Boolean.toString(true));
                }
            }
        };

        // setAccepted is applied to the command before it is submitted, so the request carries the
        // caller's choice.
        submitRequest(privacyPolicyCommand.setAccepted(accepted), commandCompleteListener);
    }

    @Override
    public boolean isPrivacyPolicyAcceptanceSynced(String accountName) {
        return isPrivacyPolicyAcceptanceSynced(getApplicationContext(), accountName);
    }

    @Override
    public void resetPrivacyPolicyAcceptanceSync() {
        AccountManagerWrapper accountManagerWrapper = Authenticator.getAccountManagerWrapper(getApplicationContext());
        List<MailboxProfile> accounts = getAccounts();
        // Clears the synced flag for every known account, so each one must sync acceptance again;
        // an empty account list changes nothing.
        for (MailboxProfile account : accounts) {
            Account tmpAccount = new Account(account.getLogin(), "com.my.mail");
            accountManagerWrapper.setUserData(tmpAccount, "is_synced_account_acceptance_privacy_agreement", Boolean.toString(false));
        }
    }

    /**
     * Completion wrapper for authorised requests that delivers the result to the listener only
     * while the command has not been cancelled.
     */
    public static class OnAuthCommandCompletedWithListener extends OnAuthCommandCompletedWithListenerUnchecked {
        public OnAuthCommandCompletedWithListener(AccessCallBackHolder holder, MailboxProfile profile, CommonDataManager manager,
                CommandCompleteListener listener) {
            super(holder, profile, manager, listener);
        }

        @Override
        protected boolean isAllowed(Command command) {
            // A cancelled command is never forwarded, so callers of a cancelled request get no
            // callback at all.
            return !command.isCancelled();
        }
    }
}
