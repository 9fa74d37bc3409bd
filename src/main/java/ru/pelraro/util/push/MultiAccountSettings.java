/*
 * Flattens a push token and per-login settings maps into request parameters. Accounts keep the
 * order in which they were added, so the index i in accounts[i] follows the order of the
 * addAccount calls. equals and hashCode compare the token and the whole accounts map, so two
 * requests with the same content are equal.
 */
package ru.pelraro.util.push;

import org.apache.http.NameValuePair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.cmd.server.ParamNameValuePair;
import ru.pelraro.mailbox.cmd.server.ParamsSource;

/**
 * The push settings of all the device's accounts as one request: the device's push token and,
 * for each account (by login), its settings as name/value pairs. Sent as
 * {@code token}, {@code accounts[i].login} and {@code accounts[i].<name>}.
 */
public class MultiAccountSettings implements ParamsSource {

    private final String mToken;
    private final Map<String, Map<String, String>> mAccounts = new LinkedHashMap<>();

    public MultiAccountSettings(String token) {
        mToken = token;
    }

    public MultiAccountSettings addAccount(String login, Map<String, String> settings) {
        // The caller's map is copied, so changing it later does not alter this request. Adding a
        // login again replaces its settings but keeps its first position, because a LinkedHashMap
        // keeps insertion order on re-put.
        mAccounts.put(login, new LinkedHashMap<>(settings));
        return this;
    }

    public String getToken() {
        return mToken;
    }

    public Map<String, Map<String, String>> getAccounts() {
        return Collections.unmodifiableMap(mAccounts);
    }

    @Override
    public List<NameValuePair> createParams() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new ParamNameValuePair("token", mToken));
        int index = 0;
        for (Map.Entry<String, Map<String, String>> account : mAccounts.entrySet()) {
            // The index is used and then incremented. For example, accounts a (x=1) and b give
            // token, accounts[0].login=a, accounts[0].x=1, then accounts[1].login=b.
            String prefix = "accounts[" + index++ + "].";
            params.add(new ParamNameValuePair(prefix + "login", account.getKey()));
            for (Map.Entry<String, String> setting : account.getValue().entrySet()) {
                params.add(new ParamNameValuePair(prefix + setting.getKey(), setting.getValue()));
            }
        }
        return params;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MultiAccountSettings)) {
            return false;
        }
        MultiAccountSettings that = (MultiAccountSettings) o;
        // Compares the tokens with null in mind, so two instances with null tokens and equal
        // accounts are equal.
        return (mToken == null ? that.mToken == null : mToken.equals(that.mToken)) && mAccounts.equals(that.mAccounts);
    }

    @Override
    public int hashCode() {
        // Built from the same two parts that equals compares, with a null token counting as 0.
        return 31 * (mToken == null ? 0 : mToken.hashCode()) + mAccounts.hashCode();
    }
}
