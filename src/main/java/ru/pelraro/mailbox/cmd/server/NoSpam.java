package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Takes messages out of spam: the server moves them back to the inbox. The result is the number of messages the server changed.
 */
@ApiPath(value = {"api", "v1", "m", "messages", "nospam"})
@LogConfig(logLevel = Level.D, logTag = "NoSpam")
public class NoSpam extends ServerCommand<NoSpam.Params, Integer> {

    public NoSpam(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            return new JSONObject(getBody(response)).optInt("changed", 0);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "ids", type = Param.Type.COLLECTION)
        private final String[] mMessageIds;

        public Params(MailboxContext mailboxContext, String[] messageIds) {
            super(mailboxContext);
            mMessageIds = messageIds;
        }

        public String[] getMessageIds() {
            return Arrays.copyOf(mMessageIds, mMessageIds.length);
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && Arrays.equals(mMessageIds, ((Params) o).mMessageIds);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Arrays.hashCode(mMessageIds);
        }
    }
}
