/*
 * Turns every add-account, credential update and token request with no stored token into an intent
 * for the app's own login screen, carrying the caller's options and the response object that the
 * screen later answers. The static part holds process-wide state: a call-logging flag set by init
 * and one shared AccountManagerWrapper, created lazily if start-up did not make it. resolveType
 * decides how a login signs in, in this order: an explicit type in the options, then the
 * suppressed-OAuth pattern, then the login's domain. Deletion is a user-data flag, and both
 * isAccountInvalid and needsLogoutRetry read that same flag.
 */
package ru.pelraro.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.Locale;
import java.util.regex.Pattern;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Account authenticator of the "com.my.mail" accounts: adding an account or updating its
 * credentials opens the login screen (action "ru.pelraro.auth.LOGIN"). The static part is the one
 * way to the app's {@link AccountManagerWrapper} and the account type rules.
 */
@LogConfig(logLevel = Level.D, logTag = "Authenticator")
public class Authenticator extends AbstractAccountAuthenticator {

    private static final Log LOG = Log.getLog(Authenticator.class);

    public static final String ACCOUNT_TYPE = "com.my.mail";
    public static final String AUTH_TOKEN_TYPE = "ru.pelraro";
    /**
     * markAsDeleting stores "true" here; a missing or any other value reads as not deleting.
     */
    static final String KEY_DELETING = "key_deleting";
    /**
     * Holds a Type constant name that resolveType passes to Type.valueOf, so it must match a
     * constant exactly, for example "YAHOO_OAUTH".
     */
    static final String KEY_ACCOUNT_TYPE = "mailru_accountType";
    /**
     * Set by updateCredentials to the account's name so that the login form starts prefilled with
     * it.
     */
    static final String KEY_ADD_ACCOUNT_LOGIN = "add_account_login";
    static final String KEY_EXISTING_ACCOUNT = "is_login_existing_account";
    static final String KEY_SUPPRESSED_OAUTH = "existing_login_suppressed_oauth";
    static final String ACTION_LOGIN = "ru.pelraro.auth.LOGIN";

    /**
     * Both statics are volatile, so a write on one thread is seen by readers on other threads
     * without taking a lock.
     */
    private static volatile boolean sLogCalls;
    private static volatile AccountManagerWrapper sWrapper;

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * How an account signs in.
     */
    public enum Type {
        /**
         * DEFAULT and SMS use the no-argument constructor and so are not OAuth; the other four
         * are.
         */
        DEFAULT,
        SMS,
        OAUTH(true),
        OUTLOOK_OAUTH(true),
        YAHOO_OAUTH(true),
        YANDEX_OAUTH(true);

        private final boolean mOAuth;

        Type() {
            this(false);
        }

        Type(boolean oAuth) {
            mOAuth = oAuth;
        }

        public boolean isOAuth() {
            return mOAuth;
        }

        public static Type getDefaultType() {
            return DEFAULT;
        }
    }

    public enum ValidAccountTypes {
        MAIL(ACCOUNT_TYPE);

        private final String mValue;

        ValidAccountTypes(String value) {
            mValue = value;
        }

        public String getValue() {
            return mValue;
        }

        /**
         * Linear scan over the constants; an unknown value, null included, ends in
         * IllegalArgumentException.
         */
        public static ValidAccountTypes getEnumByValue(String value) {
            for (ValidAccountTypes type : values()) {
                if (type.mValue.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown account type " + value);
        }
    }

    /**
     * Writes the authenticator's options into a bundle handed to addAccount/updateCredentials.
     */
    public static class AuthenticatorBundleOptions {

        /**
         * The bundle is kept as given, not copied, so each setter writes straight into the
         * caller's options.
         */
        private final Bundle mOptions;

        public AuthenticatorBundleOptions(Bundle options) {
            mOptions = options;
        }

        /**
         * Logins that match the pattern sign in with a password even where OAuth is usual.
         */
        public AuthenticatorBundleOptions setExistingLoginSuppressedOauth(Pattern pattern) {
            // A null pattern stores null, which the getter below reads back as no pattern.
            mOptions.putString(KEY_SUPPRESSED_OAUTH, pattern == null ? null : pattern.pattern());
            return this;
        }

        public Pattern getExistingLoginSuppressedOauth() {
            String pattern = mOptions.getString(KEY_SUPPRESSED_OAUTH);
            // A missing or empty string gives null; otherwise the stored text is compiled anew on
            // each call.
            return TextUtils.isEmpty(pattern) ? null : Pattern.compile(pattern);
        }
    }

    public static class EmailValidator {

        public static boolean isValid(String email) {
            return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
        }
    }

    /**
     * Called once at start-up, before {@link #createWrapper(Context)}.
     *
     * @param logCalls log every account manager call of the wrapper
     */
    public static void init(boolean logCalls) {
        sLogCalls = logCalls;
    }

    static boolean isLogCalls() {
        return sLogCalls;
    }

    public static AccountManagerWrapper createWrapper(Context context) {
        // The wrapper holds the application context, never the caller's activity. Each call
        // replaces the shared wrapper.
        AccountManagerWrapper wrapper = new AccountManagerWrapper(context.getApplicationContext());
        sWrapper = wrapper;
        return wrapper;
    }

    /**
     * The wrapper made at start-up; made here on first use if start-up has not run.
     */
    public static AccountManagerWrapper getAccountManagerWrapper(Context context) {
        // Double-checked locking: the volatile field is read once without the lock, and only a
        // null result takes the lock and checks again, so threads racing through this method
        // create a single wrapper.
        AccountManagerWrapper wrapper = sWrapper;
        if (wrapper == null) {
            synchronized (Authenticator.class) {
                if (sWrapper == null) {
                    createWrapper(context);
                }
                wrapper = sWrapper;
            }
        }
        return wrapper;
    }

    /**
     * An account being deleted is invalid: its data must not be used any more.
     */
    public static boolean isAccountInvalid(AccountManagerWrapper accountManager, Account account) {
        // parseBoolean is true only for "true" in any case; a missing value is null and gives
        // false.
        return Boolean.parseBoolean(accountManager.getUserData(account, KEY_DELETING));
    }

    public static void markAsDeleting(AccountManagerWrapper accountManager, Account account) {
        accountManager.setUserData(account, KEY_DELETING, Boolean.toString(true));
    }

    /**
     * An account still present though marked as deleting: its logout did not finish.
     */
    public static boolean needsLogoutRetry(AccountManagerWrapper accountManager, Account account) {
        // Reads the same deleting flag as isAccountInvalid; only the meaning at the call site
        // differs.
        return isAccountInvalid(accountManager, account);
    }

    public static String getDomainFromLogin(String login) {
        if (login == null) {
            return "";
        }
        int at = login.lastIndexOf('@');
        return at < 0 ? "" : login.substring(at + 1).toLowerCase(Locale.US);
    }

    /**
     * The sign-in type of a login: the type given in the options wins; a login matching the
     * suppressed pattern signs in with a password; else the domain decides.
     */
    public static Type resolveType(String login, Bundle options, Pattern suppressedOauth) {
        String explicitType = options == null ? null : options.getString(KEY_ACCOUNT_TYPE);
        if (!TextUtils.isEmpty(explicitType)) {
            // valueOf throws IllegalArgumentException for a name that is not a Type constant.
            return Type.valueOf(explicitType);
        }
        // The whole login must match the pattern (matches, not find). An empty login falls back to
        // the default type.
        if (TextUtils.isEmpty(login)
                || (suppressedOauth != null && suppressedOauth.matcher(login).matches())) {
            return Type.getDefaultType();
        }
        String domain = getDomainFromLogin(login);
        if (domain.equals("gmail.com") || domain.equals("googlemail.com")) {
            return Type.OAUTH;
        } else if (domain.equals("outlook.com") || domain.equals("hotmail.com")
                || domain.equals("live.com") || domain.equals("msn.com")) {
            return Type.OUTLOOK_OAUTH;
        } else if (domain.startsWith("yahoo.")) {
            return Type.YAHOO_OAUTH;
        } else if (domain.startsWith("yandex.") || domain.equals("ya.ru")) {
            return Type.YANDEX_OAUTH;
        }
        // Any other domain, "" included, signs in with a password.
        return Type.getDefaultType();
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {
        LOG.d("addAccount " + accountType);
        // The account type and the required features are not read; only the options reach the
        // login screen.
        return createLoginResult(response, options);
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        LOG.d("updateCredentials " + account.name);
        // The options are copied so the caller's bundle is left unchanged; the copy marks the
        // login screen as updating an existing account.
        Bundle loginOptions = options == null ? new Bundle() : new Bundle(options);
        loginOptions.putString(KEY_ADD_ACCOUNT_LOGIN, account.name);
        loginOptions.putBoolean(KEY_EXISTING_ACCOUNT, true);
        return createLoginResult(response, loginOptions);
    }

    /**
     * A stored token is returned at once; without one the login screen asks for the password.
     */
    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        // peekAuthToken only reads the cached token and sends no request.
        String token = AccountManager.get(mContext).peekAuthToken(account, authTokenType);
        if (TextUtils.isEmpty(token)) {
            // With no cached token, the caller gets the same login intent that updateCredentials
            // returns.
            return updateCredentials(response, account, authTokenType, options);
        }
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        result.putString(AccountManager.KEY_AUTHTOKEN, token);
        return result;
    }

    private Bundle createLoginResult(AccountAuthenticatorResponse response, Bundle options) {
        Intent intent = new Intent(ACTION_LOGIN);
        // Setting the package keeps the intent inside this app even if another app declares the
        // same action.
        intent.setPackage(mContext.getPackageName());
        if (options != null) {
            // The options are copied in first, so the response put next always replaces any extra
            // under that key.
            intent.putExtras(options);
        }
        // BaseAuthActivity reads this response, calls onRequestContinued on it and later answers
        // with onResult or onError.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        Bundle result = new Bundle();
        result.putParcelable(AccountManager.KEY_INTENT, intent);
        return result;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        // Editing properties is unsupported; confirmCredentials and getAuthTokenLabel below just
        // return null.
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        // The answer is false for every feature list, whatever the account.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
