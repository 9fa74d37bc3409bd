package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.FolderSyncCommand;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Base of the login screen as the account authenticator opens it: starts sign-ins, answers the
 * authenticator's response with the result and makes the new account the current one.
 */
public abstract class BaseAuthActivity extends BaseToolbarActivity implements MessageListener, AuthScreenCallback,
        AuthDelegateCallback, LoginSuggestFragment.LoginSuggestListener {

    private AccountAuthenticatorResponse mAuthenticatorResponse;
    private Bundle mResultBundle;
    private AuthDelegate mAuthDelegate;

    /**
     * Signs in with another provider's web page; the page opens in the login screen.
     */
    public static class AuthDelegate {
        private final Bundle mParams;

        AuthDelegate(Bundle params) {
            mParams = params;
        }

        public String getAccountType() {
            return mParams.getString("mailru_accountType", Authenticator.Type.getDefaultType().toString());
        }

        public void authenticate(AuthDelegateCallback callback) {
            callback.onMessageHandle(new Message(Message.Id.START_OAUTH_WEB_VIEW, mParams));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAuthenticatorResponse = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
        if (mAuthenticatorResponse != null) {
            mAuthenticatorResponse.onRequestContinued();
        }
        mAuthDelegate = createAppAuthDelegate(getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    protected AuthDelegate getAuthDelegate() {
        return mAuthDelegate;
    }

    protected AuthDelegate createAppAuthDelegate(Bundle params) {
        mAuthDelegate = new AuthDelegate(params);
        return mAuthDelegate;
    }

    public abstract String getScreenName();

    /**
     * Password sign-ins go to the native login form; OAuth types to their web page.
     */
    protected void startAuthenticate(String login, String password, Authenticator.Type type) {
        Bundle params = new Bundle();
        params.putString(AccountManager.KEY_ACCOUNT_NAME, login);
        params.putString(AccountManager.KEY_PASSWORD, password);
        params.putString("mailru_accountType", type.toString());
        if (type.isOAuth()) {
            createAppAuthDelegate(params).authenticate(this);
        } else {
            onMessageHandle(new Message(Message.Id.AUTHENTICATE, params));
        }
    }

    /**
     * Opens the web sign-in of an OAuth account type for the login.
     */
    protected void startWebView(String accountType, String login) {
        Bundle params = new Bundle();
        params.putString(AccountManager.KEY_ACCOUNT_NAME, login);
        params.putString("mailru_accountType", accountType);
        createAppAuthDelegate(params).authenticate(this);
    }

    @Override
    public void onSuggestionSelected(String login, Authenticator.Type type) {
        startAuthenticate(login, null, type);
    }

    @Override
    public void onMessageHandle(Message message) {
    }

    /**
     * The device's accounts with an e-mail login that are not in the app yet.
     */
    protected List<Account> getSuggestSource() {
        List<Account> accounts = new ArrayList<>();
        for (Account account : AccountManager.get(this).getAccounts()) {
            if (Authenticator.EmailValidator.isValid(account.name)
                    && !Authenticator.ACCOUNT_TYPE.equals(account.type)
                    && CommonDataManager.from(this).getAccount(account.name) == null) {
                accounts.add(account);
            }
        }
        return accounts;
    }

    /**
     * The login form on top, which receives server settings and web view parameters.
     */
    protected BaseLoginScreenFragment getLoginFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("login_fragment_tag");
        return fragment instanceof BaseLoginScreenFragment ? (BaseLoginScreenFragment) fragment : null;
    }

    public void switchToAccount(String login) {
        CommonDataManager dataManager = CommonDataManager.from(this);
        MailboxProfile profile = dataManager.getAccount(login);
        if (profile == null) {
            // A new account: its row is written from what the sign-in left in the account manager.
            profile = BaseMailboxContext.from(new Account(login, Authenticator.ACCOUNT_TYPE), this).getProfile();
            new RefreshAccounts(this, Collections.singletonList(profile)).execute(ArbiterProvider.getArbiter(this));
            // Its list loads at once and finds no stored folder yet (an IMAP account's folders come
            // later): once they are stored, the account is made current again, so its list loads anew.
            MailboxProfile added = profile;
            dataManager.submitRequest(new FolderSyncCommand(this, new BaseMailboxContext(added)), command -> {
                if (added.equals(dataManager.getMailboxContext().getProfile())) {
                    dataManager.setAccount(added);
                }
            });
        }
        dataManager.setAccount(profile);
    }

    /**
     * The bundle holds the login under KEY_ACCOUNT_NAME; it goes back to the authenticator's
     * caller and the screen closes. The signed-in account's settings sync runs now: the session's
     * first sync may have run before the account existed.
     */
    protected void onAuthSucceeded(Bundle authResult) {
        mResultBundle = authResult;
        String login = authResult.getString(AccountManager.KEY_ACCOUNT_NAME);
        if (login != null) {
            switchToAccount(login);
            CommonDataManager.from(this).forceAppSettingsSync();
        }
        setResult(RESULT_OK, new Intent().putExtras(authResult));
        finish();
    }

    @Override
    public void finish() {
        if (mAuthenticatorResponse != null) {
            if (mResultBundle != null) {
                mAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mAuthenticatorResponse = null;
        }
        super.finish();
    }
}
