/*
 * Trades an OAuth authorization code for a token with the Outlook provider. The params come from
 * two accounts: the client id, secret, scope and redirect URI come from the Outlook account, while
 * the account name is the main auth account's client id. The token type is fixed to
 * "oauth2_outlook_token". The redirect URI goes in the query string and the code in the POST body.
 */
package ru.pelraro.auth.request;

import android.content.Context;

import ru.pelraro.AuthAccount;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "OutlookOAuthCodeRequest")
public class OutlookOAuthCodeRequest extends OAuthCodeRequestBase<OutlookOAuthCodeRequest.OutlookCodeParams> {

    private static final Log LOG = Log.getLog(OutlookOAuthCodeRequest.class);

    public OutlookOAuthCodeRequest(Context context, HostProvider hostProvider, AuthAccount outlookMainAuthAccount, String email, AuthAccount outlookAccount, String code) {
        super(context, hostProvider, new OutlookCodeParams(
                        outlookAccount.getClientId(),
                        outlookAccount.getClientSecret(),
                        email,
                        outlookAccount.getScope(),
                        outlookMainAuthAccount.getClientId(),
                        "oauth2_outlook_token",
                        outlookAccount.getRedirectUri(),
                        code
                )
        );
    }

    public static class OutlookCodeParams extends OAuthCodeRequestBase.Params {
        /**
         * Sent as a GET query parameter even though the code beside it is POSTed.
         */
        @Param(paramName = "redirect_uri", httpMethod = HttpMethod.GET)
        private final String redirectUri;
        /**
         * The code the provider's sign-in page redirected back with.
         */
        @Param(paramName = "code", httpMethod = HttpMethod.POST)
        private final String code;

        public OutlookCodeParams(String id, String secret,
                                 String email, String scope,
                                 String accountName, String tokenType,
                                 String redirectUri, String code) {
            super(id, secret, email, scope, accountName, tokenType);
            this.redirectUri = redirectUri;
            this.code = code;
        }
    }
}
