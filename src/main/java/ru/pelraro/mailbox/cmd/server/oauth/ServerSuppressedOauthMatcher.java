package ru.pelraro.mailbox.cmd.server.oauth;

import android.content.Context;

import java.util.regex.Pattern;

import ru.pelraro.auth.Authenticator;

/**
 * Tells the sign-in type a login gets when the server suppresses OAuth for the logins matching a
 * pattern: a matching login signs in with a password even on an OAuth domain.
 */
public class ServerSuppressedOauthMatcher {

    private final Pattern mSuppressedOauth;

    public ServerSuppressedOauthMatcher(Context context, Pattern suppressedOauth) {
        mSuppressedOauth = suppressedOauth;
    }

    /**
     * The name of the sign-in type of the login, e.g. OAUTH for a gmail login that no pattern
     * suppresses.
     */
    public String getAuthType(String login) {
        return Authenticator.resolveType(login, null, mSuppressedOauth).name();
    }
}
