package ru.pelraro.mailbox.cmd.server;

import org.json.JSONObject;

/**
 * What the server answers to an account request (delete, phone check or change): the token the
 * confirm step sends back, the length of the code sent to the phone and the seconds before another
 * code may be asked for.
 */
public class AccountDetails {

    private final String mToken;
    private final int mCodeLength;
    private final int mWaitSeconds;

    public AccountDetails(String token, int codeLength, int waitSeconds) {
        mToken = token;
        mCodeLength = codeLength;
        mWaitSeconds = waitSeconds;
    }

    static AccountDetails fromJson(JSONObject body) {
        return new AccountDetails(body.optString("token", null),
                body.optInt("code_length"), body.optInt("wait_seconds"));
    }

    public String getToken() {
        return mToken;
    }

    public int getCodeLength() {
        return mCodeLength;
    }

    public int getWaitSeconds() {
        return mWaitSeconds;
    }
}
