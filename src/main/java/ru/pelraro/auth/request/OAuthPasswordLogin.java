/*
 * Logs in to OAuth with the password grant, sending the email as "username" and the password as
 * POST form fields.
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

@LogConfig(logTag = "OAuthLogin", logLevel = Level.V)
public class OAuthPasswordLogin extends OAuthLoginBase<OAuthPasswordLogin.PasswordParams> {
    private static final Log LOG = Log.getLog(OAuthPasswordLogin.class);

    public OAuthPasswordLogin(Context context, HostProvider hostProvider, AuthAccount account, String email, String password) {
        // The client id comes from the account, and the same account is also given to the base
        // class.
        super(context, hostProvider, account, new PasswordParams(account.getClientId(), email, password));
    }

    public static class PasswordParams extends OAuthLoginBase.Params {
        @Param(paramName = "username", httpMethod = HttpMethod.POST)
        private final String username;
        @Param(paramName = "password", httpMethod = HttpMethod.POST)
        private final String password;

        public PasswordParams(String clientId, String username, String password) {
            // Fixes the grant type to PASSWORD, so callers only give credentials.
            super(clientId, OAuthLoginBase.GrantType.PASSWORD);
            this.username = username;
            this.password = password;
        }
    }
}
