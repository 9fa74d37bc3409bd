/*
 * Posts the fields of a Params object, each under the name in its @Param annotation, to the
 * oauth/code path, and returns the "code" string of the JSON answer. Subclasses choose the Params
 * type and the host provider.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;


import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * Asks the mail service for an authorization code of another provider's account (the provider's
 * client credentials and the e-mail); the answer is {"code"} or {"error"}.
 */
@ApiPath(value = {"oauth", "code"})
public abstract class OAuthCodeRequestBase<P extends OAuthCodeRequestBase.Params> extends PostRequest<P, String> {

    protected OAuthCodeRequestBase(Context context, HostProvider hostProvider, P params) {
        super(context, params, hostProvider);
    }

    @Override
    @NonNull
    protected String onPostExecuteRequest(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        // {"code":"xyz"} returns "xyz". An answer without "code", such as one holding only
        // "error", or text that is not a JSON object, throws JSONException, which is passed on as
        // PostExecuteException.
        try {
            return new JSONObject(response.getText()).getString("code");
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    // The constructor's argument names differ from the posted ones (id is client_id, accountName
    // is account). All six arguments are strings, so swapping two of them is not caught by the
    // compiler.
    public static class Params {
        @Param(paramName = "client_id", httpMethod = HttpMethod.POST)
        private final String id;
        @Param(paramName = "client_secret", httpMethod = HttpMethod.POST)
        private final String secret;
        @Param(paramName = "email", httpMethod = HttpMethod.POST)
        private final String email;
        @Param(paramName = "scope", httpMethod = HttpMethod.POST)
        private final String scope;
        @Param(paramName = "account", httpMethod = HttpMethod.POST)
        private final String accountName;
        @Param(paramName = "token_type", httpMethod = HttpMethod.POST)
        private final String tokenType;

        public Params(String id, String secret, String email, String scope, String accountName, String tokenType) {
            this.id = id;
            this.secret = secret;
            this.email = email;
            this.scope = scope;
            this.accountName = accountName;
            this.tokenType = tokenType;
        }
    }
}
