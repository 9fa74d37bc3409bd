/*
 * getUrl picks the provider page, and RedirectClient hands each navigation to onRedirect. Once the
 * redirect address is reached, the code goes to exchangeCode, which picks the exchange request by
 * account type. The token it yields goes to requestSession. Each request is observed on the main
 * thread through SignInObserver, where a null result, an error, or a fragment no longer attached
 * all end in onSignInFailed. onSignInFailed shows a toast and pops the back stack.
 */
package ru.pelraro.auth.webview;

import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.my.mail.R;

import ru.pelraro.AuthAccount;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseLoginScreenFragment;
import ru.pelraro.auth.request.AsyncTaskCommand;
import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.auth.request.DefaultOAuthSendAgentRequest;
import ru.pelraro.auth.request.GoogleOAuthExchangeAuthTokenRequest;
import ru.pelraro.auth.request.OutlookOAuthCodeRequest;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Sign-in page of an OAuth provider (Google, Outlook, Yahoo, Yandex): the provider's page (the
 * "extra_url" argument, else the sign-in service's authorize page for the account type) redirects
 * back to the app with a code. Outlook's code is exchanged at the mail service
 * (OutlookOAuthCodeRequest), the others' at the provider's token endpoint
 * (GoogleOAuthExchangeAuthTokenRequest); what that gives is exchanged for a mail session
 * (DefaultOAuthSendAgentRequest) and the account is added as after a password sign-in.
 */
@LogConfig(logLevel = Level.D, logTag = "OAuthWebViewFragment")
public class OAuthWebViewFragment extends WebViewFragment {

    private static final Log LOG = Log.getLog(OAuthWebViewFragment.class);

    @Override
    protected WebViewClient createWebViewClient() {
        return new RedirectClient();
    }

    @Override
    protected String getUrl() {
        // A given "extra_url" argument wins, and no authorize page is built.
        String url = super.getUrl();
        if (url != null) {
            return url;
        }
        AuthAccount account = getProviderAccount();
        // Appended values are URL-encoded by Uri.Builder. The resulting page is the sign-in host's
        // URL plus
        // oauth/authorize?response_type=code&client_id=…&scope=…&redirect_uri=…&provider=OUTLOOK_OAUTH
        // for an Outlook account.
        Uri.Builder page = new AsyncTaskCommand.AuthApiFactory().createHostProvider(getContext()).getUrlBuilder()
                .appendEncodedPath("oauth/authorize")
                .appendQueryParameter("response_type", "code")
                .appendQueryParameter("client_id", account.getClientId())
                .appendQueryParameter("scope", account.getScope())
                .appendQueryParameter("redirect_uri", account.getRedirectUri())
                .appendQueryParameter("provider", getType().name());
        // login_hint is added only when an account name argument is present.
        if (!TextUtils.isEmpty(getLogin())) {
            page.appendQueryParameter("login_hint", getLogin());
        }
        return page.build().toString();
    }

    private Authenticator.Type getType() {
        String type = getArguments() == null ? null : getArguments().getString("mailru_accountType");
        // A missing or empty type means plain OAUTH. A name that is not an Authenticator.Type
        // makes valueOf throw IllegalArgumentException.
        return TextUtils.isEmpty(type) ? Authenticator.Type.OAUTH : Authenticator.Type.valueOf(type);
    }

    private String getLogin() {
        // The same account name is used as login_hint and passed to the Outlook code exchange.
        return getArguments() == null ? null : getArguments().getString(AccountManager.KEY_ACCOUNT_NAME);
    }

    /**
     * The app as the mail service's OAuth client.
     */
    private AuthAccount getMainAccount() {
        return new AuthAccount(getContext().getPackageName(), null, null, null);
    }

    /**
     * The app as the provider's OAuth client.
     */
    private AuthAccount getProviderAccount() {
        return new AuthAccount(getContext().getPackageName(), null, getString(R.string.oauth_scope),
                getString(R.string.oauth_redirect_uri));
    }

    /**
     * The page's redirect to the app: its code (or error) ends the page.
     */
    boolean onRedirect(String url) {
        // Returning false lets the web view load every address that does not start with the
        // redirect URI, such as the provider's own pages. The match is a plain prefix check.
        if (url == null || !url.startsWith(getString(R.string.oauth_redirect_uri))) {
            return false;
        }
        // A redirect without a code, for example one carrying an error instead, fails the sign-in.
        // Returning true still keeps the web view from loading the redirect address.
        String code = Uri.parse(url).getQueryParameter("code");
        if (TextUtils.isEmpty(code)) {
            onSignInFailed();
        } else {
            exchangeCode(code);
        }
        return true;
    }

    private void exchangeCode(String code) {
        // The requests get the application context, which stays valid after this fragment is
        // detached.
        Context context = getContext().getApplicationContext();
        AuthAccount account = getProviderAccount();
        // Only OUTLOOK_OAUTH goes through the mail service. Every other type, plain OAUTH
        // included, uses the token request with the provider client's id, secret and redirect URI.
        if (getType() == Authenticator.Type.OUTLOOK_OAUTH) {
            new OutlookOAuthCodeRequest(context, null, getMainAccount(), getLogin(), account, code)
                    .execute(ArbiterProvider.getArbiter(context))
                    .observe(ThreadSchedulers.mainThread(), new SignInObserver<CommandStatus<?>>() {
                        @Override
                        public void onDone(CommandStatus<?> result) {
                            // getData goes through BaseLoginScreenFragment.getOkData; a null from
                            // it is treated as a failed exchange.
                            String token = getData(result);
                            if (token == null) {
                                onSignInFailed();
                            } else {
                                requestSession(token);
                            }
                        }
                    });
        } else {
            new GoogleOAuthExchangeAuthTokenRequest(context, new GoogleOAuthExchangeAuthTokenRequest.Params(code,
                    account.getClientId(), account.getClientSecret(), account.getRedirectUri()))
                    .execute(ArbiterProvider.getArbiter(context))
                    .observe(ThreadSchedulers.mainThread(), new SignInObserver<Object>() {
                        @Override
                        public void onDone(Object result) {
                            GoogleOAuthExchangeAuthTokenRequest.Tokens tokens = getData(result);
                            if (tokens == null) {
                                onSignInFailed();
                            } else {
                                // Only the access token is passed on; the other tokens in Tokens
                                // are not used here.
                                requestSession(tokens.getAccessToken());
                            }
                        }
                    });
        }
    }

    private void requestSession(String accessToken) {
        // The exchange result can arrive after the fragment was detached; then the session step is
        // dropped.
        if (getContext() == null) {
            return;
        }
        Context context = getContext().getApplicationContext();
        // The session request pairs the mail service client's id with the access token the
        // provider step returned.
        new DefaultOAuthSendAgentRequest(context, null, getMainAccount().getClientId(), accessToken)
                .execute(ArbiterProvider.getArbiter(context))
                .observe(ThreadSchedulers.mainThread(), new SignInObserver<Object>() {
                    @Override
                    public void onDone(Object result) {
                        AuthorizeRequestCommand.Result session = getData(result);
                        // Without an activity the account cannot be stored. onSignInFailed then
                        // does nothing unless the fragment is still added.
                        if (session == null || getActivity() == null) {
                            onSignInFailed();
                            return;
                        }
                        // No password is stored. The account type and session come from this
                        // sign-in, so the account is kept as after a password sign-in.
                        BaseLoginScreenFragment.storeSignedInAccount(getActivity(), session.getLogin(), null,
                                getType(), session.getSession());
                    }
                });
    }

    private void onSignInFailed() {
        // Results may arrive after the fragment has left the screen; then there is no toast and no
        // back stack change.
        if (isAdded()) {
            Toast.makeText(getContext(), R.string.error_auth_failed, Toast.LENGTH_LONG).show();
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Shared by all three requests. Cancellation is ignored and leaves the page as it is, while
     * errors are logged and fail the sign-in.
     */
    private abstract class SignInObserver<R> implements CommandFuture.CommandObserver<R> {

        <T> T getData(Object result) {
            // T is inferred from the assignment target, so a result of another type throws
            // ClassCastException at that assignment.
            return BaseLoginScreenFragment.getOkData(result);
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception e) {
            LOG.e("OAuth sign-in failed", e);
            onSignInFailed();
        }
    }

    private class RedirectClient extends WebViewClient {

        /**
         * The String overload is what older Android versions call.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return onRedirect(url);
        }

        /**
         * Newer Android versions call this overload; both overloads go through onRedirect, so the
         * redirect is caught either way.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return onRedirect(request.getUrl().toString());
        }
    }
}
