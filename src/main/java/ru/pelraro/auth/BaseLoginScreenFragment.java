/*
 * Runs a login form: it reads a prefilled login and password from its arguments, and on submit
 * either hands an OAuth type to the host activity or runs a two-step HTTP sign-in. In that
 * sign-in, OAuthPasswordLogin turns the password into tokens, OAuthSendAgentRequest turns the
 * access token into a session, and both answers are observed on the main thread. Success stores
 * the account through the shared AccountManagerWrapper and reports to BaseAuthActivity; each
 * failure ends in onLoginFailed with one of two codes. The form is locked from openSmsForm until
 * openRestoreForm. Subclasses give the layout and may override detectAuthType, useOauth and
 * createMessageListener.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.AuthAccount;
import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.auth.request.MailServerParameters;
import ru.pelraro.auth.request.OAuthLoginBase;
import ru.pelraro.auth.request.OAuthPasswordLogin;
import ru.pelraro.auth.request.OAuthSendAgentRequest;
import ru.pelraro.auth.webview.WebViewParams;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.Observable;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A login form: login and password fields, an error line and a restore link. Sign-in takes an
 * OAuth token for the password at the token endpoint, exchanges it for a mail session at
 * cgi-bin/auth, stores the account with that session and hands the result to the login screen.
 */
@LogConfig(logLevel = Level.D, logTag = "BaseLoginScreenFragment")
public abstract class BaseLoginScreenFragment extends Fragment implements MessageListener {

    private static final Log LOG = Log.getLog(BaseLoginScreenFragment.class);
    /**
     * Token type under which the mail API requests read the account's session.
     */
    private static final String MPOP_TOKEN_TYPE = "ru.pelraro.mpop.token";
    /**
     * Codes passed to onLoginFailed: 1 picks the login-or-password text; any other value picks the
     * general failure text.
     */
    public static final int LOGIN_FAILED_INVALID_CREDENTIALS = 1;
    public static final int LOGIN_FAILED_ERROR = 2;

    /**
     * Checks that an input is filled in; isCorrect() tells the last check's answer.
     */
    public static class InputChecker {
        /**
         * False until check has run at least once.
         */
        private boolean mCorrect;

        public boolean check(String input) {
            // Input of spaces only fails: "  " trims to "", so the result is false.
            mCorrect = !TextUtils.isEmpty(input) && !TextUtils.isEmpty(input.trim());
            return mCorrect;
        }

        public boolean isCorrect() {
            return mCorrect;
        }
    }

    protected EditText loginInput;
    protected EditText passwordInput;
    protected TextView errorText;
    protected View restoreLink;
    /**
     * The login and password the next sign-in uses; startLogin refreshes them from the fields when
     * those are not empty.
     */
    protected String login;
    protected String password;
    protected String initialLogin;
    /**
     * Set on each failure and cleared on success.
     */
    private String mLastFailedLogin;
    private MessageListener mMessageListener;
    private MailServerParameters mMailServerParameters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments act as an empty bundle, so every read below gives null.
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        // The login that Authenticator.updateCredentials puts under "add_account_login" wins over
        // the plain account name.
        initialLogin = args.getString("add_account_login", args.getString(AccountManager.KEY_ACCOUNT_NAME));
        login = initialLogin;
        password = args.getString("BUNDLE_PARAM_PASSWORD", args.getString(AccountManager.KEY_PASSWORD));
        // Made once here; onMessageHandle drops messages when this is null.
        mMessageListener = createMessageListener();
    }

    protected abstract int getLayoutId();

    protected abstract String getAccountType();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        // The layout from getLayoutId must hold these ids; loginInput is used just below and
        // passwordInput in setFormEnabled without a null check.
        loginInput = (EditText) root.findViewById(R.id.login);
        passwordInput = (EditText) root.findViewById(R.id.password);
        errorText = (TextView) root.findViewById(R.id.error_text);
        restoreLink = root.findViewById(R.id.restore_link);
        // Only a non-empty login is prefilled; otherwise the field keeps the layout's text.
        if (!TextUtils.isEmpty(initialLogin)) {
            loginInput.setText(initialLogin);
        }
        // Leaving the login field with a login in it moves on to the password.
        loginInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus acts, and then the error line is hidden whatever the field
                // holds.
                if (!hasFocus) {
                    errorText.setVisibility(View.GONE);
                }
            }
        });
        return root;
    }

    /**
     * Receiver of the messages sent to this form; null when the form takes none.
     */
    protected MessageListener createMessageListener() {
        return null;
    }

    @Override
    public void onMessageHandle(Message message) {
        if (mMessageListener != null) {
            mMessageListener.onMessageHandle(message);
        }
    }

    protected void submitLogin() {
        startLogin();
    }

    protected String getEnteredLogin() {
        return loginInput == null ? login : loginInput.getText().toString().trim();
    }

    protected String getLastFailedLogin() {
        return mLastFailedLogin;
    }

    protected EmailServiceResources.MailServiceResources getEmailServiceType() {
        // Reads the login field, which startLogin updates, not the text currently typed.
        return EmailServiceResources.MailServiceResources.fromAccount(login);
    }

    /**
     * Opens the page the sign-in needs (given by the server for this login) in the login screen.
     */
    public void setWebViewParams(WebViewParams params) {
        Bundle args = new Bundle();
        // Only the URL of the params goes on to the screen.
        args.putString("extra_url", params.getUrl());
        ((MessageListener) getActivity()).onMessageHandle(new Message(Message.Id.START_WEB_VIEW, args));
    }

    public void setMailServerParameters(MailServerParameters parameters) {
        mMailServerParameters = parameters;
    }

    protected Authenticator.Type detectAuthType(String login, boolean existAccounts) {
        // By default existAccounts is ignored, and with no options or pattern the login's domain
        // alone decides.
        return Authenticator.resolveType(login, null, null);
    }

    protected boolean useOauth(Authenticator.Type type) {
        return type.isOAuth();
    }

    /**
     * Signs in with the entered login and password; OAuth logins go to their own page instead.
     */
    protected void startLogin() {
        String enteredLogin = getEnteredLogin();
        if (!TextUtils.isEmpty(enteredLogin)) {
            // An empty entry keeps the previous login, such as the one from the arguments.
            login = enteredLogin;
        }
        // An empty password field likewise keeps the password from the arguments.
        if (passwordInput != null && passwordInput.getText().length() > 0) {
            password = passwordInput.getText().toString();
        }
        // True when at least one account of the app's type is already on the device; only subclass
        // overrides of detectAuthType read it.
        boolean existAccounts = Authenticator.getAccountManagerWrapper(getContext())
                .getAccountsByType(Authenticator.ACCOUNT_TYPE).length > 0;
        Authenticator.Type type = detectAuthType(login, existAccounts);
        if (useOauth(type)) {
            Bundle params = new Bundle();
            params.putString(AccountManager.KEY_ACCOUNT_NAME, login);
            params.putString("mailru_accountType", type.toString());
            // The OAuth path returns before onLoginStarted, so the form stays unlocked and no HTTP
            // request starts here.
            params.putBoolean("use_native", false);
            ((MessageListener) getActivity()).onMessageHandle(new Message(Message.Id.AUTHENTICATE, params));
            return;
        }
        // Locks the form. Failure, error and cancel all unlock it through onAuthFlowFinished;
        // success leaves it locked while the screen closes.
        onLoginStarted();
        // The application context outlives this fragment, and the final copies keep later edits of
        // the fields out of the callbacks.
        final Context context = getContext().getApplicationContext();
        final String signInLogin = login;
        final String signInPassword = password;
        // Its client id is read again in the second step.
        final AuthAccount account = new AuthAccount(context.getPackageName(), null, null, null);
        new OAuthPasswordLogin(context, null, account, signInLogin, signInPassword)
                .execute(ArbiterProvider.getArbiter(context))
                .observe(ThreadSchedulers.mainThread(), new SignInObserver<CommandStatus<?>>() {
                    @Override
                    public void onDone(CommandStatus<?> result) {
                        // A non-OK answer gives null and counts as wrong credentials (code 1).
                        OAuthLoginBase.Tokens tokens = getData(result);
                        if (tokens == null) {
                            onSignInFailed(signInLogin, LOGIN_FAILED_INVALID_CREDENTIALS);
                            return;
                        }
                        // The access token from the first step starts the second one.
                        requestSession(context, account, signInLogin, signInPassword, tokens.getAccessToken());
                    }
                });
    }

    private void requestSession(final Context context, AuthAccount account, final String signInLogin,
                                final String signInPassword, String accessToken) {
        // The access token is sent with the token type "Bearer".
        new OAuthSendAgentRequest(context, null, account.getClientId(), accessToken, "Bearer")
                .execute(ArbiterProvider.getArbiter(context))
                .observe(ThreadSchedulers.mainThread(), new SignInObserver<Object>() {
                    @Override
                    public void onDone(Object result) {
                        AuthorizeRequestCommand.Result session = getData(result);
                        // A failed second step counts as a general error, not as wrong
                        // credentials, because the password was already accepted.
                        if (session == null) {
                            onSignInFailed(signInLogin, LOGIN_FAILED_ERROR);
                            return;
                        }
                        onSignedIn(context, signInLogin, signInPassword, session.getSession());
                    }
                });
    }

    private void onSignedIn(Context context, String signInLogin, String signInPassword, String session) {
        onAuthSuccess();
        // A password sign-in is always stored as the default type.
        storeSignedInAccount(context, getActivity(), signInLogin, signInPassword, Authenticator.Type.getDefaultType(), session);
    }

    /**
     * Leaves the account of a finished HTTP sign-in (any kind: password, OAuth page, SMS code) as
     * the app reads it: the account with its sign-in type under "type" and the session as its
     * tokens; then hands the result to the login screen.
     */
    public static void storeSignedInAccount(Activity activity, String signInLogin, String signInPassword,
                                            Authenticator.Type type, String session) {
        // Entry point for other sign-in flows; the application context is used for the account
        // manager.
        storeSignedInAccount(activity.getApplicationContext(), activity, signInLogin, signInPassword, type, session);
    }

    private static void storeSignedInAccount(Context context, @Nullable Activity activity, String signInLogin,
                                             String signInPassword, Authenticator.Type type, String session) {
        // The account is keyed by login under the app's account type, so signing in again with the
        // same login reaches the same account.
        Account account = new Account(signInLogin, Authenticator.ACCOUNT_TYPE);
        AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(context.getApplicationContext());
        Bundle userData = new Bundle();
        userData.putString("type", type.name());
        // When addAccount reports false, the type is still written through setUserData, so the
        // stored type matches this sign-in either way.
        if (!accountManager.addAccount(account, signInPassword, userData)) {
            accountManager.setUserData(account, "type", type.name());
        }
        // The password is set on both paths, so a repeated sign-in replaces the one stored before.
        accountManager.setPassword(account, signInPassword);
        // The same session goes under two token types; with the second, Authenticator.getAuthToken
        // finds a cached token and opens no login screen.
        accountManager.setAuthToken(account, MPOP_TOKEN_TYPE, session);
        accountManager.setAuthToken(account, Authenticator.AUTH_TOKEN_TYPE, session);
        // The result's KEY_ACCOUNT_NAME is the login that onAuthSucceeded reads to switch
        // accounts.
        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, signInLogin);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
        result.putString(AccountManager.KEY_AUTHTOKEN, session);
        // With a null activity or another host, the account is stored but nothing is reported.
        if (activity instanceof BaseAuthActivity) {
            ((BaseAuthActivity) activity).onAuthSucceeded(result);
        }
    }

    private void onSignInFailed(String failedLogin, int type) {
        // The form is unlocked first, then the error is shown.
        onAuthFlowFinished();
        onLoginFailed(failedLogin, type);
    }

    /**
     * The data of a sign-in request's answer when it is OK, else null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getOkData(Object result) {
        // Only OK statuses give data; error statuses and any other object give null. The cast is
        // unchecked, so a wrong T fails only where the caller uses the value.
        if (result instanceof CommandStatus.OK) {
            return (T) ((CommandStatus<?>) result).getData();
        }
        return null;
    }

    /**
     * Waits on the main thread for a sign-in request; a failure counts as an error.
     */
    private abstract class SignInObserver<R> implements CommandFuture.CommandObserver<R> {

        <T> T getData(Object result) {
            return getOkData(result);
        }

        @Override
        public void onCancelled() {
            // A cancelled request unlocks the form without showing an error.
            onAuthFlowFinished();
        }

        @Override
        public void onError(Exception e) {
            LOG.e("sign-in failed", e);
            // Reports the form's current login field, not the copy taken when the request started.
            onSignInFailed(login, LOGIN_FAILED_ERROR);
        }
    }

    protected void onLoginStarted() {
        // Locks the form; no progress object is passed.
        openSmsForm(null);
    }

    /**
     * The sign-in ended without an account: the form is unlocked.
     */
    protected void onAuthFlowFinished() {
        openRestoreForm();
    }

    protected void onAuthSuccess() {
        mLastFailedLogin = null;
    }

    protected void onLoginFailed(String login, int type) {
        // The failed login is recorded even when the fragment is detached; the text is shown only
        // while attached, because getString needs a context.
        mLastFailedLogin = login;
        if (isAdded()) {
            showInputError(getString(type == LOGIN_FAILED_INVALID_CREDENTIALS
                    ? R.string.error_login_or_password : R.string.error_auth_failed));
        }
    }

    protected void onCodeRejected() {
        // A null error hides the error line.
        showInputError(null);
    }

    /**
     * Shows the sign-in progress (the screen's progress overlay) and locks the form until
     * openRestoreForm unlocks it.
     */
    protected void openSmsForm(@Nullable Observable<?> progress) {
        setFormEnabled(false);
    }

    protected void openRestoreForm() {
        setFormEnabled(true);
    }

    private void setFormEnabled(boolean enabled) {
        // With no activity or no overlay view, only the inputs change.
        View overlay = getActivity() == null ? null : getActivity().findViewById(R.id.progress_overlay);
        if (overlay != null) {
            overlay.setVisibility(enabled ? View.GONE : View.VISIBLE);
        }
        // passwordInput is assumed to exist whenever loginInput does.
        if (loginInput != null) {
            loginInput.setEnabled(enabled);
            passwordInput.setEnabled(enabled);
        }
    }

    /**
     * Opens the password restore page for the login.
     */
    public void showLoginError(String login) {
        Bundle args = new Bundle();
        // The restore page is chosen by this login alone.
        args.putString(AccountManager.KEY_ACCOUNT_NAME, login);
        ((MessageListener) getActivity()).onMessageHandle(new Message(Message.Id.START_URL_WEB_VIEW, args));
    }

    protected void showInputError(String error) {
        if (errorText == null) {
            return;
        }
        // An empty or null error hides the line; the text is set either way.
        errorText.setVisibility(TextUtils.isEmpty(error) ? View.GONE : View.VISIBLE);
        errorText.setText(error);
    }

    protected void showMessage(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    protected void showKeyboard(View view) {
        // Does nothing when the view is null or the fragment is detached.
        if (view != null && getActivity() != null) {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
