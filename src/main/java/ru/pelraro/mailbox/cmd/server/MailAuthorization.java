/*
 * Maps an API name from an Authorization annotation to its networking pieces. The factory accepts
 * three names and wraps each in an interface that gives the token type and an ApiFactory. The
 * ApiFactory picks the host source, the response delegate and the request listener by name. For
 * the Mpop APIs the listener looks up the session the AccountManager holds for the command's login
 * at each prepare step. It stores the session on the command and sends it as a cookie. A missing
 * session fails the request with BadSessionException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.Uri;

import java.net.URLConnection;

import com.my.mail.R;

import ru.pelraro.mailbox.cmd.Command;

/**
 * The mail service APIs: TORNADO_MPOP (api/v1 on the "new_mail_api" host) and LEGACY_MPOP
 * (cgi-bin on the "mail_api" host) send the account's Mpop session cookie; NO_SESSION sends none.
 */
public final class MailAuthorization {

    public static final String TORNADO_MPOP = "TORNADO_MPOP";
    public static final String LEGACY_MPOP = "LEGACY_MPOP";
    public static final String NO_SESSION = "NO_SESSION";

    /**
     * Account type under which the login's Mpop session is looked up in the AccountManager.
     */
    static final String ACCOUNT_TYPE = "com.my.mail";
    static final String MPOP_TOKEN_TYPE = "ru.pelraro.mpop.token";
    static final String MPOP_COOKIE = "Mpop";

    private MailAuthorization() {
    }

    public static class MailAuthorizationType implements NetworkApi.ApiInterfaceFactory {

        @Override
        public NetworkApi.ApiInterface createApiInterface(String name) {
            // Any other name throws IllegalArgumentException.
            if (TORNADO_MPOP.equals(name) || LEGACY_MPOP.equals(name) || NO_SESSION.equals(name)) {
                return new MailApiInterface(name);
            }
            throw new IllegalArgumentException("unknown api: " + name);
        }
    }

    static class MailApiInterface implements NetworkApi.ApiInterface {
        private final String mName;

        MailApiInterface(String name) {
            mName = name;
        }

        @Override
        public NetworkApi.ApiFactory getApiFactory() {
            return new MailApiFactory(mName);
        }

        @Override
        public String getTokenType() {
            // NO_SESSION has no token type; both Mpop APIs use the Mpop token.
            return NO_SESSION.equals(mName) ? null : MPOP_TOKEN_TYPE;
        }
    }

    static class MailApiFactory implements NetworkApi.ApiFactory {
        private final String mName;

        MailApiFactory(String name) {
            mName = name;
        }

        @Override
        public ConnectionFactory createConnectionFactory(NetworkCommand.NetworkResponse response, NetworkCommand.ResponseDelegate delegate) {
            return new ConnectionFactoryImpl(response, delegate);
        }

        @Override
        public NetworkCommand.ResponseDelegate createResponseDelegate(NetworkCommand command) {
            // The command must be a CommandStatusHelper, or the cast throws ClassCastException;
            // the same holds for the Mpop listener below.
            return ((CommandStatusHelper<?, ?>) command).new ResponseHandler();
        }

        @Override
        public NetworkApi.RequestListener createRequestListener(NetworkCommand command) {
            if (NO_SESSION.equals(mName)) {
                return new NoSessionListener();
            }
            return new MpopSessionListener((CommandStatusHelper<?, ?>) command);
        }

        @Override
        public HostProvider createHostProvider(Context context) {
            // LEGACY_MPOP reads its host through MailApiHostProvider under "mail_api".
            // TORNADO_MPOP and NO_SESSION use the preference-backed "new_mail_api" host, with the
            // default scheme and host taken from resources.
            if (LEGACY_MPOP.equals(mName)) {
                return new MailApiHostProvider(context, "mail_api");
            }
            return new PreferenceHostProvider(context, "new_mail_api", R.string.new_mail_api_defualt_scheme, R.string.new_mail_api_default_host);
        }

        @Override
        public Command<?, CommandStatus<?>> createCommand(Context context, String prefsKey) {
            // The mail APIs need no command of their own.
            return null;
        }
    }

    /**
     * Adds nothing to the url or the connection.
     */
    static class NoSessionListener implements NetworkApi.RequestListener {
        @Override
        public void onPrepareUrl(Uri.Builder params) {
        }

        @Override
        public void onPrepareConnection(URLConnection conn) {
        }
    }

    /**
     * Sends the Mpop session stored for the command's account; without one the request fails
     * with a bad session before it is sent.
     */
    static class MpopSessionListener implements NetworkApi.RequestListener {
        private final CommandStatusHelper<?, ?> mCommand;

        MpopSessionListener(CommandStatusHelper<?, ?> command) {
            mCommand = command;
        }

        @Override
        public void onPrepareUrl(Uri.Builder params) throws NetworkCommand.BadSessionException {
            // The value is not used here. The lookup only makes a missing session fail while the
            // url is prepared, before any connection is made.
            getSession();
        }

        @Override
        public void onPrepareConnection(URLConnection conn) throws NetworkCommand.BadSessionException {
            // Sends a header such as "Mpop=<session>", looked up again rather than reused from
            // onPrepareUrl.
            conn.addRequestProperty("Cookie", MPOP_COOKIE + "=" + getSession());
        }

        private String getSession() throws NetworkCommand.BadSessionException {
            String login = mCommand.getLogin();
            // A null login skips the AccountManager. peekAuthToken returns only a cached token or
            // null and never prompts.
            String session = login == null ? null
                    : AccountManager.get(mCommand.getContext()).peekAuthToken(new Account(login, ACCOUNT_TYPE), MPOP_TOKEN_TYPE);
            // The failure carries an AuthCommandStatus "no_session" naming the login and the Mpop
            // token type.
            if (session == null) {
                throw new NetworkCommand.BadSessionException("no session for " + login,
                        new AuthCommandStatus("no_session", new AuthInfo(login, MPOP_TOKEN_TYPE), null));
            }
            // Each lookup overwrites the command's token with the session about to be sent.
            mCommand.setAuthToken(session);
            return session;
        }
    }
}
