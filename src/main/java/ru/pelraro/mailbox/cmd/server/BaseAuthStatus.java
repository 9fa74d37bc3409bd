package ru.pelraro.mailbox.cmd.server;

/**
 * The server message of a failed authorisation and the account it concerned.
 */
public class BaseAuthStatus {

    private final String mMessage;
    private final AuthInfo mAuthInfo;

    public BaseAuthStatus(String message, AuthInfo authInfo) {
        mMessage = message;
        mAuthInfo = authInfo;
    }

    public String getMessage() {
        return mMessage;
    }

    public AuthInfo getAuthInfo() {
        return mAuthInfo;
    }

    /**
     * The login of the account, or null when unknown.
     */
    public String getLogin() {
        return mAuthInfo == null ? null : mAuthInfo.getName();
    }

    public String getAccount() {
        return getLogin();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + mMessage + ", " + mAuthInfo + "}";
    }
}
