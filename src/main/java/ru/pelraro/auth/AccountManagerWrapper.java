/*
 * Passes account calls from the app to Android's AccountManager, which is bound lazily on first
 * use or early through initialize(). Every public method goes through getManager(), so callers
 * never see a null manager. When Authenticator.isLogCalls() is on, the calls that change accounts
 * or open screens, plus getAccountsByType, log their name and one argument. invalidateAccount puts
 * three calls in order to force a fresh sign-in: it drops the token, clears the password, then
 * sets an unauthorized marker.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The app's way to Android's AccountManager; reached through
 * {@link Authenticator#getAccountManagerWrapper(Context)}.
 */
@LogConfig(logLevel = Level.D, logTag = "AccountManagerWrapper")
public class AccountManagerWrapper {

    private static final Log LOG = Log.getLog(AccountManagerWrapper.class);

    private final Context mContext;
    /**
     * Volatile, so a manager bound on one thread is seen by others. Two threads racing on the
     * first call may both run AccountManager.get, and the last write wins.
     */
    private volatile AccountManager mAccountManager;

    AccountManagerWrapper(Context context) {
        mContext = context;
    }

    /**
     * Binds the system account manager now instead of on the first call.
     */
    public void initialize() {
        getManager();
    }

    private AccountManager getManager() {
        // Read once into a local, so the null check and the return use the same value even if
        // another thread writes the field in between.
        AccountManager manager = mAccountManager;
        if (manager == null) {
            manager = AccountManager.get(mContext);
            mAccountManager = manager;
        }
        return manager;
    }

    /**
     * Logs only the argument passed in, such as the key for setUserData and never its value.
     */
    private void logCall(String call, Object arg) {
        if (Authenticator.isLogCalls()) {
            LOG.d(call + "(" + arg + ")");
        }
    }

    public Account[] getAccountsByType(String type) {
        logCall("getAccountsByType", type);
        return getManager().getAccountsByType(type);
    }

    public String getUserData(Account account, String key) {
        return getManager().getUserData(account, key);
    }

    public void setUserData(Account account, String key, String value) {
        logCall("setUserData", key);
        getManager().setUserData(account, key, value);
    }

    /**
     * Opens the authenticator's login screen for a new account.
     */
    public AccountManagerFuture<Bundle> addAccount(String accountType, String authTokenType,
                                                   String[] requiredFeatures, Bundle options, Activity activity,
                                                   AccountManagerCallback<Bundle> callback, Handler handler) {
        logCall("addAccount", accountType);
        return getManager().addAccount(accountType, authTokenType, requiredFeatures, options, activity,
                callback, handler);
    }

    /**
     * Adds the account directly, without a screen.
     *
     * @return false if the account exists already or cannot be added
     */
    public boolean addAccount(Account account, String password, Bundle userData) {
        logCall("addAccount", account.name);
        // AbstractAuthFragment.onAuthSucceeded relies on the false result. It then sets the
        // password and each user-data key on the existing account instead of adding it.
        return getManager().addAccountExplicitly(account, password, userData);
    }

    /**
     * Opens the login screen for this very account, its login filled in.
     */
    public AccountManagerFuture<Bundle> addAccountExplicitly(Account account, String authTokenType, Bundle options,
                                                             Activity activity, AccountManagerCallback<Bundle> callback,
                                                             Handler handler) {
        // Copies the caller's options, so their bundle is left as it was; null options give an
        // empty bundle that holds only the login.
        Bundle loginOptions = options == null ? new Bundle() : new Bundle(options);
        loginOptions.putString(Authenticator.KEY_ADD_ACCOUNT_LOGIN, account.name);
        // Goes through the screen-opening overload, so this too returns a future for the login
        // screen. It passes no required features and uses the account's own type.
        return addAccount(account.type, authTokenType, null, loginOptions, activity, callback, handler);
    }

    public AccountManagerFuture<Bundle> updateCredentials(Account account, String authTokenType, Bundle options,
                                                          Activity activity, AccountManagerCallback<Bundle> callback,
                                                          Handler handler) {
        logCall("updateCredentials", account.name);
        return getManager().updateCredentials(account, authTokenType, options, activity, callback, handler);
    }

    /**
     * The removeAccount overload without an Activity is deprecated on newer Android levels.
     */
    @SuppressWarnings("deprecation")
    public AccountManagerFuture<Boolean> removeAccount(Account account, AccountManagerCallback<Boolean> callback,
                                                       Handler handler) {
        logCall("removeAccount", account.name);
        return getManager().removeAccount(account, callback, handler);
    }

    public void setPassword(Account account, String password) {
        getManager().setPassword(account, password);
    }

    public String getPassword(Account account) {
        return getManager().getPassword(account);
    }

    public void setAuthToken(Account account, String authTokenType, String authToken) {
        getManager().setAuthToken(account, authTokenType, authToken);
    }

    public String peekAuthToken(Account account, String authTokenType) {
        return getManager().peekAuthToken(account, authTokenType);
    }

    /**
     * Drops the account's token and password and marks it unauthorized, so it signs in again.
     */
    public void invalidateAccount(Account account) {
        logCall("invalidateAccount", account.name);
        // peekAuthToken reads only the cached token and opens no screen; an empty or missing token
        // is skipped rather than invalidated.
        String token = peekAuthToken(account, Authenticator.AUTH_TOKEN_TYPE);
        if (!TextUtils.isEmpty(token)) {
            getManager().invalidateAuthToken(account.type, token);
        }
        // A null password clears the stored one, so the next sign-in needs credentials again.
        setPassword(account, null);
        setUserData(account, "key_unauthorized", "value_unauthorized");
    }
}
