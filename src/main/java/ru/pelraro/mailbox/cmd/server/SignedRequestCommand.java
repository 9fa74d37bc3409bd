package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.net.Uri;

import java.net.URLConnection;

/**
 * Puts the account's Mpop session on a request of the given command, together with the sign key
 * of the request URL (see {@link UrlSigningInput}). Subclasses decide what goes into the URL and
 * the connection.
 */
abstract class SignedRequestCommand implements NetworkApi.RequestListener {

    static final String SIGNATURE_HEADER = "md5_signature";

    private final CommandStatusHelper<?, ?> mStatusHelper;
    private Uri mUrl;

    SignedRequestCommand(CommandStatusHelper<?, ?> statusHelper) {
        mStatusHelper = statusHelper;
    }

    public abstract void setUpSession(URLConnection connection) throws NetworkCommand.BadSessionException;

    public abstract void addUrlParams(Uri.Builder builder) throws NetworkCommand.BadSessionException;

    @Override
    public void onPrepareUrl(Uri.Builder params) throws NetworkCommand.BadSessionException {
        addUrlParams(params);
        mUrl = params.build();
    }

    @Override
    public void onPrepareConnection(URLConnection conn) throws NetworkCommand.BadSessionException {
        setUpSession(conn);
    }

    /**
     * The Mpop session stored for the command's account; without one the request fails with a
     * bad session before it is sent.
     */
    protected String getSession() throws NetworkCommand.BadSessionException {
        String login = mStatusHelper.getLogin();
        String session = login == null ? null : AccountManager.get(mStatusHelper.getContext())
                .peekAuthToken(new Account(login, MailAuthorization.ACCOUNT_TYPE), MailAuthorization.MPOP_TOKEN_TYPE);
        if (session == null) {
            throw new NetworkCommand.BadSessionException("no session for " + login,
                    new AuthCommandStatus("no_session", new AuthInfo(login, MailAuthorization.MPOP_TOKEN_TYPE), null));
        }
        return session;
    }

    /**
     * The sign key of the URL prepared last, or null before a URL was prepared.
     */
    protected String getSignKey() {
        return mUrl == null ? null : new UrlSigningInput(mUrl).getSignKey();
    }

    protected void applySession(URLConnection connection, String session, String signKey) {
        connection.addRequestProperty("Cookie", MailAuthorization.MPOP_COOKIE + "=" + session);
        if (signKey != null) {
            connection.setRequestProperty(SIGNATURE_HEADER, signKey);
        }
    }

    /**
     * The command keeps the session it was sent with, so a bad-session answer can name it.
     */
    protected void onSessionApplied(String session) {
        mStatusHelper.setAuthToken(session);
    }
}
