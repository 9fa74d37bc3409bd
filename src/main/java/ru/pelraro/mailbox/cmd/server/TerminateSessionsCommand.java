package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Ends every other session of the account on the server (other devices and browsers); the result
 * is how many sessions were ended.
 */
@ApiPath(value = {"api", "v1", "user", "sessions", "terminate"})
@LogConfig(logLevel = Level.D, logTag = "TerminateSessions")
public class TerminateSessionsCommand extends ServerCommand<TerminateSessionsCommand.Params, Integer> {

    public TerminateSessionsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            return new JSONObject(getBody(response)).optInt("terminated", 0);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }
}
