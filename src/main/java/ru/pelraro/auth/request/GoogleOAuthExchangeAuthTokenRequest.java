/*
 * Exchanges an authorization code for tokens by POSTing the grant type, code, client id, client
 * secret and redirect URI to the o/oauth2/token path. A custom delegate turns the JSON body into a
 * status string: "200" unless the body has an error key or fails to parse. The response processor
 * is built with that delegate. On success, onPostExecuteRequest parses the body into a Tokens
 * object holding the refresh and access tokens.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ConnectionFactory;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkApi;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ResponseStatusCommand;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@ApiPath(value = {"o", "oauth2", "token"})
@LogConfig(logTag = "GoogleOAuthExchangeAuthTokenRequest", logLevel = Level.V)
public class GoogleOAuthExchangeAuthTokenRequest extends PostRequest {

    private final static Log log = Log.getLog(GoogleOAuthExchangeAuthTokenRequest.class);

    @Override
    @NonNull
    protected Object onPostExecuteRequest(NetworkCommand.NetworkResponse customData) throws NetworkCommand.PostExecuteException {
        return parseTokens(customData);
    }

    @Override
    protected ConnectionFactory getResponseProcessor(NetworkCommand.NetworkResponse response, NetworkApi.ApiFactory apiFactory, NetworkCommand.ResponseDelegate delegate) {
        return new ResponseStatusCommand(response, delegate);
    }

    @Override
    protected NetworkCommand<Params,
            Tokens>.ResponseDelegate getCustomDelegate() {

        return new GoogleOAuthDelegate();
    }

    public class GoogleOAuthDelegate extends NetworkCommand<Params, Tokens>.ResponseDelegate {

        @Override
        protected String getResponseStatusImpl(String responseText) {
            try {
                JSONObject jsonObject = new JSONObject(responseText);
                // Only the presence of the key decides the status: {"error":"invalid_grant"} gives
                // "-1", while {"access_token":"a","refresh_token":"r"} gives "200" whatever the
                // other fields hold.
                return jsonObject.has("error") ? "-1" : String.valueOf(200);
            } catch (JSONException e) {
                // A body that is not JSON, such as an HTML error page, is logged in full and then
                // falls through to the same "-1" as an explicit error.
                log.e(String.format("Google OAuth error response: %s", responseText));
            }
            return "-1";
        }

        @Override
        protected CommandStatus<?> onFolderAccessDenied() {
            // When folder access is denied, the delegate reports a plain error status.
            return new CommandStatus.ERROR<>();
        }
    }

    @NonNull
    protected Tokens parseTokens(NetworkCommand.NetworkResponse customData) throws NetworkCommand.PostExecuteException {
        String response = customData.getText();
        try {
            JSONObject jsonObject = new JSONObject(response);
            // getString throws when a key is missing, so a reply without refresh_token fails here
            // even if access_token is present; the JSONException is rethrown as a
            // PostExecuteException.
            return new Tokens(jsonObject.getString("refresh_token"), jsonObject.getString("access_token"));
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public GoogleOAuthExchangeAuthTokenRequest(Context context, Params params) {
        super(context, params);
    }

    public static class Tokens {

        /**
         * Stored but exposed by no getter in this class, so only the access token can be read from
         * outside.
         */
        private final String refreshToken;

        private final String accessToken;

        public Tokens(String refreshToken, String accessToken) {
            this.refreshToken = refreshToken;
            this.accessToken = accessToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    public static class Params {

        @Param(paramName = "grant_type", httpMethod = HttpMethod.POST)
        @Keep
        private static final String GRANT_TYPE = "authorization_code";

        @Param(paramName = "code", httpMethod = HttpMethod.POST)
        private final String code;
        @Param(paramName = "client_id", httpMethod = HttpMethod.POST)
        private final String clientId;
        @Param(paramName = "client_secret", httpMethod = HttpMethod.POST)
        private final String clientSecret;
        @Param(paramName = "redirect_uri", httpMethod = HttpMethod.POST)
        private final String redirectUri;

        public Params(String code, String clientId, String clientSecret, String redirectUri) {
            this.code = code;
            this.clientId = clientId;
            this.clientSecret = clientSecret;
            this.redirectUri = redirectUri;
        }
    }
}
