/*
 * Builds an authorization request that sends a login and a phone token to the cgi-bin/auth path
 * and turns the server reply into an authorization result. The outer request wraps a command that
 * its constructor creates. The command carries the two values in a Params object and passes
 * response parsing to getOkResult from its base class.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;

import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ApiPath;

public class AuthPhoneToken extends SendAgentRequestBase<AuthPhoneToken.AuthPhoneTokenCommand> {

    public AuthPhoneToken(Context context, HostProvider hostProvider, String login, String phoneToken) {
        // The command is built here from the same context, so callers supply only the host
        // provider and the two strings.
        super(context, new AuthPhoneTokenCommand(context, hostProvider, login, phoneToken));
    }

    @ApiPath(value = {"cgi-bin", "auth"})
    public static class AuthPhoneTokenCommand extends AuthorizeRequestCommand {

        @Override
        @NonNull
        protected Object onPostExecuteRequest(NetworkCommand.NetworkResponse customData) throws NetworkCommand.PostExecuteException {
            // Parsing goes through parseResult, so a subclass can change the parsing without
            // overriding this post-execute hook.
            return parseResult(customData);
        }

        public AuthPhoneTokenCommand(Context context, HostProvider hostProvider, String login, String phoneToken) {
            super(context, new Params(login, phoneToken), hostProvider);
        }

        @NonNull
        protected AuthorizeRequestCommand.Result parseResult(NetworkCommand.NetworkResponse customData) throws NetworkCommand.PostExecuteException {
            return getOkResult(customData);
        }

        public static class Params {

            @Param(paramName = "simple", httpMethod = HttpMethod.POST)
            @Keep
            private static final int SIMPLE = 1;

            @Param(paramName = "Login", httpMethod = HttpMethod.POST)
            private final String login;

            @Param(paramName = "PhoneToken", httpMethod = HttpMethod.POST)
            private final String phoneToken;

            public Params(String login, String phoneToken) {
                this.login = login;
                this.phoneToken = phoneToken;
            }
        }
    }
}
