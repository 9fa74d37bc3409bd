/*
 * Handles an authentication-denied access by starting an account flow. With no profile it adds an
 * account. With a profile, and only if the host is not finishing and nothing is pending, it
 * notifies logout observers, invalidates the account and asks for new credentials. Each flow keeps
 * its callback in a field that also works as an in-flight guard. When the result arrives, the
 * callback clears that field, then retries access on success or cancels access on auth or network
 * failure, which finishes the activity.
 */
package ru.pelraro.mailbox.content;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Collection;
import java.util.regex.Pattern;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.sync.SyncAuthCallback;
import ru.pelraro.ui.BaseMailActivity;

public class AuthAccessProcessor extends AccessProcessor<AuthAccessProcessor.Host> {

    private static final long serialVersionUID = -3440242053900288598L;

    private transient AccountManagerCallback<Bundle> mAddAccountCallback;
    private transient AccountManagerCallback<Bundle> mUpdateCredentialsCallback;

    public void onAuthAccessDenied(AccessCallBack callBack, MailboxProfile profile) {
        // Registered before either flow starts so a later retry or cancel reaches it. It is
        // registered even when no flow starts because the host is finishing or actions are
        // pending.
        addAccessCallback(callBack);
        Host host = getHost();
        if (profile == null) {
            addAccount();
        } else if (!host.isFinishing() && !hasPendingActions()) {
            updateCredentials(profile);
        }
    }

    /**
     * An inner class, so it can reach retryAccess, cancelAccess and the two callback fields.
     */
    private abstract class AuthCallback implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            // Each override first clears its guard through onCallback, so a later denial can start
            // a new flow, then resumes or cancels the waiting access.
            new SyncAuthCallback(future) {
                @Override
                public void onSuccess(String oAuthToken) {
                    onCallback();
                    retryAccess();
                }

                @Override
                public void onAuthFail() {
                    onCallback();
                    cancelAccess();
                }

                @Override
                public void onNetworkException() {
                    onCallback();
                    cancelAccess();
                }
            };
        }

        abstract void onCallback();
    }

    private void addAccount() {
        // While an add-account request is in flight, a further denial starts nothing.
        if (mAddAccountCallback == null) {
            mAddAccountCallback = new BundleAccountManagerCallback();
            // The main-looper Handler makes the AccountManager callback run on the main thread.
            getHost().getAccountManager().addAccount("com.my.mail", "ru.pelraro",
                    null, null, getHost().getActivity(),
                    mAddAccountCallback, new Handler(Looper.getMainLooper()));
        }
    }

    private void updateCredentials(MailboxProfile profile) {
        if (mUpdateCredentialsCallback == null) {
            // Observers hear the logout for this login before the account is invalidated.
            notifyObservers(profile.getLogin());
            mUpdateCredentialsCallback = new UpdateCredentialsCallback();
            Account account = new Account(profile.getLogin(), "com.my.mail");
            AccountManagerWrapper accountManagerWrapper = getHost().getAccountManager();
            accountManagerWrapper.invalidateAccount(account);
            Bundle options = new Bundle();
            options.putString("mailru_accountType", profile.getType().toString());
            Pattern loginPattern = ConfigurationRepository.from(getHost().getActivity()).getConfiguration().getExistingLoginSuppressedOauth();
            // The wrapper is built around options and then discarded, so the pattern reaches
            // updateCredentials only through what it writes into that bundle.
            new Authenticator.AuthenticatorBundleOptions(options).setExistingLoginSuppressedOauth(loginPattern);
            accountManagerWrapper.updateCredentials(account, "ru.pelraro", options,
                    getHost().getActivity(), mUpdateCredentialsCallback, null);
        }
    }

    private void notifyObservers(String account) {
        BaseMailActivity host = getHost().getActivity();
        for (LogoutObserver observer : getHost().getLogoutObservers()) {
            observer.onLogout(account, host);
        }
    }

    @Override
    protected boolean cancelAccess() {
        // The base cancellation runs first, and then the host activity is finished whenever a host
        // is present.
        boolean accessCanceled = super.cancelAccess();
        if (getHost() != null) {
            getHost().getActivity().finish();
        }
        return accessCanceled;
    }

    @Override
    protected boolean isStateGoodEnoughForProblemResolve() {
        // Adds two conditions to the base check: the activity must be resumed and not finishing.
        return super.isStateGoodEnoughForProblemResolve() &&
                getHost().isActivityResumed() &&
                !getHost().isFinishing();
    }

    private class UpdateCredentialsCallback extends AuthCallback {

        @Override
        void onCallback() {
            mUpdateCredentialsCallback = null;
        }
    }

    private class BundleAccountManagerCallback extends AuthCallback {

        @Override
        void onCallback() {
            mAddAccountCallback = null;
        }
    }

    public interface LogoutObserver {

        void onLogout(String login, Context context);
    }

    public interface Host {

        boolean isActivityResumed();

        boolean isFinishing();

        Collection<LogoutObserver> getLogoutObservers();

        BaseMailActivity getActivity();

        AccountManagerWrapper getAccountManager();
    }
}
