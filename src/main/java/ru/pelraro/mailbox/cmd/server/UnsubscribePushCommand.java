/*
 * Posts the name/value pairs an UnsubscribePushSettings object supplies for itself, with no
 * mailbox context behind the params. The answer's content is never read: once a body is obtained,
 * the result is TRUE.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.UnsubscribePushSettings;

/**
 * Ends the push subscription of an outdated token for the given logins.
 */
@ApiPath(value = {"api", "v1", "push", "unsubscribe"})
@LogConfig(logLevel = Level.D, logTag = "UnsubscribePushCommand")
public class UnsubscribePushCommand extends ServerCommand<UnsubscribePushCommand.Params, Boolean> {

    public UnsubscribePushCommand(Context context, UnsubscribePushSettings settings) {
        super(context, new Params(settings));
    }

    @Override
    protected Boolean onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        // The returned body is discarded. The call is kept so the response still goes through
        // getBody before TRUE is returned.
        getBody(response);
        return Boolean.TRUE;
    }

    public static class Params extends ServerCommandParams {

        /**
         * The settings give their own name/value pairs.
         */
        @Param(httpMethod = HttpMethod.POST, type = Param.Type.COMPLEX_OBJECT)
        private final UnsubscribePushSettings mSettings;

        public Params(UnsubscribePushSettings settings) {
            // The cast tells the compiler which base constructor receives the null. These params
            // are tied to no mailbox context.
            super((MailboxContext) null);
            mSettings = settings;
        }

        @Override
        public boolean equals(Object o) {
            // Null settings match only null settings, and hashCode below maps null to 0 to stay
            // consistent.
            return super.equals(o) && (mSettings == null ? ((Params) o).mSettings == null : mSettings.equals(((Params) o).mSettings));
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + (mSettings == null ? 0 : mSettings.hashCode());
        }
    }
}
