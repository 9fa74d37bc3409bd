package ru.pelraro.mailbox.cmd.server;

import org.json.JSONObject;

/**
 * What the server answers to an account request (delete, phone check or change): the login, the
 * password to confirm with, if any, and the token the next step sends back.
 */
public class AccountDetails {

    private final String mLogin;
    private final String mPassword;
    private final String mToken;

    public AccountDetails(String login, String password, String token) {
        mLogin = login;
        mPassword = password;
        mToken = token;
    }

    static AccountDetails fromJson(JSONObject body) {
        return new AccountDetails(body.optString("login", null), body.optString("password", null),
                body.optString("token", null));
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getToken() {
        return mToken;
    }
}
