/*
 * Sends an access token, its type and the client id, plus the fixed flag simple=1, to
 * cgi-bin/auth. The answer is read through AuthorizeRequestCommand.getOkResult, so the result is a
 * Result holding the login and the session.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * Exchanges an OAuth access token for a mail session at cgi-bin/auth.
 */
@ApiPath(value = {"cgi-bin", "auth"})
public class SendAgentParams extends AuthorizeRequestCommand {

    public SendAgentParams(Context context, HostProvider hostProvider, String accessToken, String tokenType, String clientId) {
        super(context, new Params(accessToken, tokenType, clientId), hostProvider);
    }

    @Override
    @NonNull
    protected Object onPostExecuteRequest(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        // The declared Object is a Result, which callers must cast. Parse failures surface as
        // PostExecuteException.
        return getOkResult(response);
    }

    public static class Params {
        @Param(paramName = "simple", httpMethod = HttpMethod.POST)
        @Keep
        private static final int SIMPLE = 1;

        @Param(paramName = "access_token", httpMethod = HttpMethod.POST)
        private final String accessToken;

        @Param(paramName = "token_type", httpMethod = HttpMethod.POST)
        private final String tokenType;

        @Param(paramName = "client_id", httpMethod = HttpMethod.POST)
        private final String clientId;

        /**
         * Package-private, so only code in this package builds these parameters.
         */
        Params(String accessToken, String tokenType, String clientId) {
            this.accessToken = accessToken;
            this.tokenType = tokenType;
            this.clientId = clientId;
        }
    }
}
