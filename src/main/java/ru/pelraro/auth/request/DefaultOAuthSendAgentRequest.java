/*
 * Sends an OAuth agent request, passing the account name in the access-token argument and a null
 * token type.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.mailbox.cmd.server.HostProvider;

public class DefaultOAuthSendAgentRequest extends OAuthSendAgentRequest {
    public DefaultOAuthSendAgentRequest(Context context, HostProvider hostProvider, String clientId, String accountName) {
        super(context, hostProvider, clientId, accountName, null);
    }
}
