/*
 * Posts a client id and a grant type to the token path and turns the JSON answer into Tokens. An
 * "error" field or unreadable text becomes a PostExecuteException. Subclasses extend Params with
 * the remaining grant fields and supply the host.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;


import ru.pelraro.AuthAccount;
import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * A post to the OAuth token endpoint; the answer is the token pair
 * {"access_token", "refresh_token", "expires_in"} or {"error"}.
 */
@ApiPath(value = {"token"})
public abstract class OAuthLoginBase<P extends OAuthLoginBase.Params> extends PostRequest<P, OAuthLoginBase.Tokens> {

    // toString gives the value that Params stores and posts, so PASSWORD is sent as "password".
    public enum GrantType {
        PASSWORD("password");

        private final String mValue;

        GrantType(String value) {
            mValue = value;
        }

        @Override
        public String toString() {
            return mValue;
        }
    }

    protected OAuthLoginBase(Context context, HostProvider hostProvider, AuthAccount account, P params) {
        super(context, params, hostProvider);
    }

    @Override
    @NonNull
    protected Tokens onPostExecuteRequest(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject json = new JSONObject(response.getText());
            // "error" is checked before any token is read, so
            // {"error":"invalid_grant","access_token":"a"} still fails. The exception thrown here
            // is not a JSONException and passes through the catch below unchanged.
            if (json.has("error")) {
                throw new NetworkCommand.PostExecuteException(new IllegalStateException(json.getString("error")));
            }
            // access_token is required, and its absence throws JSONException. A missing
            // refresh_token gives null. {"access_token":"a","expires_in":3600} gives Tokens("a",
            // null), and expires_in is not read.
            return new Tokens(json.getString("access_token"), json.optString("refresh_token", null));
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public static class Params {
        @Param(paramName = "client_id", httpMethod = HttpMethod.POST)
        private final String clientId;

        @Param(paramName = "grant_type", httpMethod = HttpMethod.POST)
        private final String grantType;

        /**
         * grantType must be non-null, since its toString is called here.
         */
        public Params(String clientId, GrantType grantType) {
            this.clientId = clientId;
            this.grantType = grantType.toString();
        }
    }

    // getRefreshToken may return null.
    public static class Tokens {
        private final String mAccessToken;
        private final String mRefreshToken;

        public Tokens(String accessToken, String refreshToken) {
            mAccessToken = accessToken;
            mRefreshToken = refreshToken;
        }

        public String getAccessToken() {
            return mAccessToken;
        }

        public String getRefreshToken() {
            return mRefreshToken;
        }
    }
}
