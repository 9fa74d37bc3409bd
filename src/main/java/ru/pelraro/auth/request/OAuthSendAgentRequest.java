/*
 * Sends an agent request with OAuth credentials.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "OAuthSendAgentRequest")
public class OAuthSendAgentRequest extends SendAgentRequestBase<SendAgentParams> {

    public OAuthSendAgentRequest(Context context, HostProvider hostProvider, String clientId, String accessToken, String tokenType) {
        // The parameter order changes here: the params take host, access token and token type
        // first, and the client id last.
        super(context, new SendAgentParams(context, hostProvider, accessToken, tokenType, clientId));
    }

}
