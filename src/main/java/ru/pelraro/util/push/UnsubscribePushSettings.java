/*
 * Holds an outdated push token with a snapshot of its logins and turns them into request
 * parameters; two instances with the same token and the same logins in the same order are equal.
 */
package ru.pelraro.util.push;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.ParamNameValuePair;
import ru.pelraro.mailbox.cmd.server.ParamsSource;

/**
 * What ends the push subscription of an outdated token: the token and the logins subscribed
 * with it. Sent as {@code token} and one {@code login} per account.
 */
public class UnsubscribePushSettings implements ParamsSource {

    private final String mToken;
    private final List<String> mLogins;

    public UnsubscribePushSettings(String token, List<String> logins) {
        mToken = token;
        // The logins are copied and wrapped, so later changes to the caller's list don't reach the
        // parameters.
        mLogins = Collections.unmodifiableList(new ArrayList<>(logins));
    }

    public String getToken() {
        return mToken;
    }

    public List<String> getLogins() {
        return mLogins;
    }

    @Override
    public List<NameValuePair> createParams() {
        // The token comes first, then the logins in list order: token t with logins [a, b] gives
        // token=t, login=a, login=b, and no logins gives only the token.
        List<NameValuePair> params = new ArrayList<>();
        params.add(new ParamNameValuePair("token", mToken));
        for (String login : mLogins) {
            params.add(new ParamNameValuePair("login", login));
        }
        return params;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UnsubscribePushSettings)) {
            return false;
        }
        UnsubscribePushSettings that = (UnsubscribePushSettings) o;
        // A null token equals only a null token.
        return (mToken == null ? that.mToken == null : mToken.equals(that.mToken)) && mLogins.equals(that.mLogins);
    }

    @Override
    public int hashCode() {
        return 31 * (mToken == null ? 0 : mToken.hashCode()) + mLogins.hashCode();
    }
}
