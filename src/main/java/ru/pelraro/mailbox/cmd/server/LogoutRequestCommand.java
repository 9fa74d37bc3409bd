package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Ends a session on the server. The session goes as the "token" param, so it works after the
 * account is gone; a null token ends nothing and the server answers as for a bad session.
 */
@ApiPath(value = {"api", "v1", "user", "logout"})
@Authorization(name = MailAuthorization.NO_SESSION, type = MailAuthorization.MailAuthorizationType.class)
@LogConfig(logLevel = Level.D, logTag = "LogoutRequestCommand")
public class LogoutRequestCommand extends ServerCommand<LogoutRequestCommand.Params, Boolean> {

    public LogoutRequestCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Boolean onPostExecuteRequest(NetworkResponse response) {
        return Boolean.TRUE;
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "token")
        private final String mToken;

        public Params(MailboxContext mailboxContext, String token) {
            super(mailboxContext);
            mToken = token;
        }

        public String getToken() {
            return mToken;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && java.util.Objects.equals(mToken, ((Params) o).mToken);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + java.util.Objects.hashCode(mToken);
        }
    }
}
