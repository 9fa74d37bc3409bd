/*
 * Runs an IMAP credential check before the base authentication flow and reports each outcome to
 * analytics. authenticate sends a non-empty account through an ImapAuthCommand. Its result returns
 * to onCommandResult, which reads the check value and routes to success, invalid credentials, a
 * generic error, or a retry through the base authenticate using the account, password, type and
 * bundle echoed back in the result. Empty accounts, and results without a check value, go straight
 * to the superclass. Each success or failure hook runs the base handling first and then logs an
 * event. The event's AuthType comes from a suppressed-OAuth pattern chosen by whether the activity
 * was started for an existing account.
 */
package ru.pelraro.mailapp;

import android.accounts.AccountManager;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AbstractAuthFragment;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.Message;
import ru.pelraro.mailbox.cmd.imap.ImapAuthCommand;
import ru.pelraro.mailbox.cmd.server.oauth.ServerSuppressedOauthMatcher;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.UsedDomainsEvaluator;

public class AuthCheckFragment extends AbstractAuthFragment{

    /**
     * Builds the fragment and stores the account and extras through the inherited initArguments,
     * so use this rather than the bare constructor.
     */
    public static AuthCheckFragment newInstance(String authAccount, Bundle extraBundle) {
        AuthCheckFragment fragment = new AuthCheckFragment();
        fragment.initArguments(authAccount, extraBundle);
        return fragment;
    }

    @Override
    public void authenticate(String account, String password, Authenticator.Type type, Bundle bundle) {
        // TextUtils.isEmpty is true for both null and "", so either one skips the IMAP check.
        if(!TextUtils.isEmpty(account)) {
            // The command gets the application context rather than the fragment's, and its outcome
            // comes back through onCommandResult.
            executeCommand(new ImapAuthCommand(getContext().getApplicationContext(), type, account, password, getAuthParams(), bundle));
        } else {
            super.authenticate(account, password, type, bundle);
        }
    }

    @Override
    public void onCommandResult(Bundle result) {
        final String checkResult = result.getString("extra_check_result");
        // Only bundles that carry extra_check_result come from the IMAP check; every other command
        // result is left to the base class.
        if(checkResult != null) {
            handleCheckResult(checkResult, result);
        } else {
            super.onCommandResult(result);
        }
    }

    private void handleCheckResult(String checkResult, Bundle result) {
        final String accountRequestedAuth;
        if(result != null) {
            accountRequestedAuth = result.getString("extra_account_requested_auth");
        } else {
            accountRequestedAuth = null;
        }
        // A value that matches no case is ignored, so no callback fires and no analytics are sent.
        switch (checkResult) {
            case "check_result_ok":
                // The transport is written into the same bundle before it is handed on to
                // onAuthSucceeded.
                result.putString("extra_transport", MailboxProfile.TransportType.IMAP.toString());
                onAuthSucceeded(accountRequestedAuth, result);
                break;
            case "check_result_invalid_credentials":
                onInvalidCredentials(accountRequestedAuth);
                break;
            // Both cases fall back to the base flow with the credentials carried in the result,
            // for example when the check reports that the domain uses OAuth.
            case "check_result_not_found_credentials":
            case "check_result_oauth_domain":
                authenticateWithExtras(result);
                break;
            case "check_result_error":
                // Reports a generic failure with no password and error code -1, and analytics
                // records it as FailType "error".
                onAuthError(accountRequestedAuth, null, -1);
                break;
        }
    }

    @Override
    protected void onAccountResult(Bundle bundle) {
        // Only a bundle with a PICK_ACCOUNT entry opens the account chooser; a null bundle or any
        // other bundle goes to the base handler.
        if(bundle != null && bundle.containsKey("com.my.auth.PICK_ACCOUNT")) {
            showPickAccount(bundle);
        } else {
            super.onAccountResult(bundle);
        }
    }

    /**
     * Authenticator.Type.valueOf throws IllegalArgumentException if "type" names no constant and
     * NullPointerException if the key is absent.
     */
    private void authenticateWithExtras(Bundle result) {
        super.authenticate(result.getString(AccountManager.KEY_ACCOUNT_NAME),
                result.getString(AccountManager.KEY_PASSWORD),
                Authenticator.Type.valueOf(result.getString("type")),
                result.getBundle("extra_bundle_data"));
    }

    private void showPickAccount(Bundle bundle) {
        Bundle pickAccountBundle = bundle.getBundle("com.my.auth.PICK_ACCOUNT");
        // The nested bundle is forwarded unchanged inside a START_PICK_ACCOUNT message.
        getMessageHandler().onMessageHandle(new Message(Message.Id.START_PICK_ACCOUNT, pickAccountBundle));
    }

    @Override
    protected void onAuthError(String username, String password, int errorCode) {
        super.onAuthError(username, password, errorCode);
        // The "error" reason separates this event from the "fail" reason sent for invalid
        // credentials.
        sendAuthFailedAnalytics(new MailboxProfile(username), getOauthType(username), "error");
    }

    @Override
    protected void onInvalidCredentials(String login) {
        super.onInvalidCredentials(login);
        sendAuthFailedAnalytics(new MailboxProfile(login), getOauthType(login), "fail");
    }

    @Override
    protected void onAuthSucceeded(String login, Bundle bundle) {
        super.onAuthSucceeded(login, bundle);
        sendAuthDoneAnalytics(new MailboxProfile(login), getOauthType(login));
    }

    private boolean isExistingAccountLogin() {
        // Returns false when the fragment is detached; isAdded short-circuits before getActivity,
        // so Retry is reported as "false".
        return isAdded() && getActivity().getIntent().getBooleanExtra("is_login_existing_account", false);
    }

    @Analytics
    private void sendAuthDoneAnalytics(MailboxProfile mailboxProfile, String oauthType) {
        // When the fragment is detached, a new AnalyticsAware is used, and the instanceof check
        // below then drops the event.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Retry", String.valueOf(isExistingAccountLogin()));
        // The known-domain set is null when the fragment is detached, and the evaluator receives
        // that null.
        UsedDomainsEvaluator evaluator = new UsedDomainsEvaluator(getKnownDomains());
        params.put("domain", String.valueOf(evaluator.evaluate(mailboxProfile)));
        // the event is skipped when the evaluator reports an abort
        boolean aborted = evaluator.abort();
        // String.valueOf turns a null OAuth type, returned when the fragment is detached, into the
        // text "null" rather than throwing.
        params.put("AuthType", String.valueOf(oauthType));
        if(!(context instanceof AnalyticsAware) && !aborted) {
            AnalyticsTracker.from(context).logEvent("Auth_Done_Action", params);
        }
    }

    @Analytics
    private void sendAuthFailedAnalytics(MailboxProfile mailboxProfile, String oauthType, String reason) {
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Retry", String.valueOf(isExistingAccountLogin()));
        UsedDomainsEvaluator evaluator = new UsedDomainsEvaluator(getKnownDomains());
        params.put("domain", String.valueOf(evaluator.evaluate(mailboxProfile)));
        // the event is skipped when the evaluator reports an abort
        boolean aborted = evaluator.abort();
        params.put("AuthType", String.valueOf(oauthType));
        params.put("FailType", String.valueOf(reason));
        if(!(context instanceof AnalyticsAware) && !aborted) {
            AnalyticsTracker.from(context).logEvent("Auth_Failed_Action", params);
        }
    }

    private String getOauthType(String login) {
        // A detached fragment has no context for the configuration lookup, so the method returns
        // null.
        if (!isAdded()) {
            return null;
        }
        Configuration configuration = ConfigurationRepository.from(getContext()).getConfiguration();
        // Logins for existing accounts and logins for new accounts are matched against different
        // patterns taken from the configuration.
        Pattern oauthPattern = isExistingAccountLogin() ?
                configuration.getExistingLoginSuppressedOauth() : configuration.getNewLoginSuppressedOauth();
        ServerSuppressedOauthMatcher oauthMatcher = new ServerSuppressedOauthMatcher(getContext(), oauthPattern);
        return oauthMatcher.getAuthType(login);
    }

    private Set<String> getKnownDomains() {
        // Returns null rather than calling getContext on a detached fragment.
        return isAdded() ? CommonDataManager.from(getContext()).getDomains() : null;
    }
}
