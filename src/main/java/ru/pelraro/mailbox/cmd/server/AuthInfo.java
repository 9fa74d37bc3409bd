package ru.pelraro.mailbox.cmd.server;

/**
 * Whose authorisation a request used: the account name and the token type.
 */
public class AuthInfo {

    private final String mName;
    private final String mTokenType;

    public AuthInfo(String name, String tokenType) {
        mName = name;
        mTokenType = tokenType;
    }

    public String getName() {
        return mName;
    }

    public String getTokenType() {
        return mTokenType;
    }

    @Override
    public String toString() {
        return "AuthInfo{" + mName + ", " + mTokenType + "}";
    }
}
