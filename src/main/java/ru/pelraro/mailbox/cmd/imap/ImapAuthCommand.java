/*
 * Verifies a login by opening an IMAP session to the provider resolved for it and closing it at
 * once. OAuth types, and logins whose provider is missing or has no IMAP server, are sent back
 * early with a fallback bundle holding login, password, type and the caller's bundle. A rejected
 * sign-in gives invalid credentials, any other messaging error a generic error, and success a
 * bundle with the AccountManager name, type and password plus the caller's auth params. It runs on
 * the single NETWORK executor.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import javax.mail.AuthenticationFailedException;
import javax.mail.MessagingException;

import ru.pelraro.ImapCommandFactory;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.util.log.Log;

/**
 * Checks a login and password against the IMAP server of the login's provider. The result bundle
 * carries "extra_check_result": check_result_ok, check_result_invalid_credentials,
 * check_result_error, or, when the account is not for IMAP (no known provider, an OAuth sign-in),
 * check_result_not_found_credentials / check_result_oauth_domain together with the values the
 * regular sign-in needs.
 */
public class ImapAuthCommand extends Command<String, Bundle> {

    private static final Log LOG = Log.getLog(ImapAuthCommand.class);

    private final Context mContext;
    private final Authenticator.Type mType;
    private final String mPassword;
    private final Bundle mAuthParams;
    private final Bundle mBundle;

    public ImapAuthCommand(Context context, Authenticator.Type type, String login, String password, Bundle authParams, Bundle bundle) {
        super(login);
        mContext = context;
        mType = type;
        mPassword = password;
        mAuthParams = authParams;
        mBundle = bundle;
    }

    @Override
    protected Bundle onExecute(CommandExecutors executors) {
        // The Account is built from the login only so the resolver has something to look up.
        Account account = new Account(getParams(), Authenticator.ACCOUNT_TYPE);
        // OAuth is checked before any configuration or network work, so an OAuth login never
        // contacts the IMAP server.
        if (mType.isOAuth()) {
            return createFallbackResult("check_result_oauth_domain");
        }
        // The factory picks the resolver by auth type and login; its provider may be null when no
        // configured domain pattern matches.
        ImapProviderResolver resolver = ImapCommandFactory.createAuthCommand(mContext, ConfigurationRepository.from(mContext), mType, getParams());
        ImapProvider provider = resolver.resolveProvider(account);
        if (provider == null || provider.getImapServer() == null) {
            return createFallbackResult("check_result_not_found_credentials");
        }
        try {
            // The full login, domain included, is used; the session is closed right away and not
            // cached, only the outcome of the sign-in matters. AuthenticationFailedException is a
            // subclass of MessagingException, so its catch must come first.
            ImapSessionCacheController.ImapSession.open(provider, resolver.getLogin(account, true), mPassword).close();
        } catch (AuthenticationFailedException e) {
            return createResult("check_result_invalid_credentials");
        } catch (MessagingException e) {
            // Any other messaging failure, such as an unreachable host, is logged and reported as
            // a generic error, not as bad credentials.
            LOG.w("IMAP check failed", e);
            return createResult("check_result_error");
        }
        Bundle result = createResult("check_result_ok");
        result.putString(AccountManager.KEY_ACCOUNT_NAME, getParams());
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, Authenticator.ACCOUNT_TYPE);
        result.putString(AccountManager.KEY_PASSWORD, mPassword);
        // Stored as the enum name, the form DefaultImapCommand.getAuthType reads back with valueOf
        // under the same "type" key.
        result.putString("type", mType.name());
        if (mAuthParams != null) {
            // The caller's auth params go in last, so any key they share with the values above
            // replaces them.
            result.putAll(mAuthParams);
        }
        return result;
    }

    /**
     * Every result names the checked login under "extra_account_requested_auth", whatever the
     * outcome.
     */
    private Bundle createResult(String checkResult) {
        Bundle result = new Bundle();
        result.putString("extra_check_result", checkResult);
        result.putString("extra_account_requested_auth", getParams());
        return result;
    }

    /**
     * A result that sends the sign-in back to the regular flow with the values it was started with.
     */
    private Bundle createFallbackResult(String checkResult) {
        Bundle result = createResult(checkResult);
        result.putString(AccountManager.KEY_ACCOUNT_NAME, getParams());
        result.putString(AccountManager.KEY_PASSWORD, mPassword);
        result.putString("type", mType.name());
        result.putBundle("extra_bundle_data", mBundle);
        return result;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
        return executors.getSingleCommandExecutor("NETWORK");
    }
}
