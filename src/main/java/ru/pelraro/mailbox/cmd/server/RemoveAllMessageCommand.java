/*
 * Sends a remove-all request for one fixed folder and reads back how many messages changed. Params
 * carry that folder and an optional cutoff time set through withRemoveTime. equals and hashCode
 * add the cutoff to the base parameters' comparison.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Empties the trash on the server for good; the result is the number of messages removed.
 */
@ApiPath(value = {"api", "v1", "m", "messages", "remove_all"})
@LogConfig(logLevel = Level.D, logTag = "RemoveAllMessage")
public class RemoveAllMessageCommand extends ServerCommand<RemoveAllMessageCommand.Params, Integer> {

    public RemoveAllMessageCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // An answer without "changed" counts as 0 removed. A body that is not a JSON object
            // throws.
            return new JSONObject(getBody(response)).optInt("changed", 0);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        /**
         * Only the trash is emptied this way.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "folder")
        private final long mFolderId = 500002L;
        /**
         * The local time of the removal, or null: messages that came later stay.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "time")
        private Long mRemoveTime;

        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }

        /**
         * Mutates this instance and returns it for chaining. Calling it again overwrites the
         * earlier time.
         */
        public Params withRemoveTime(long removeTime) {
            mRemoveTime = removeTime;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            // Beyond the base comparison, two params match only when both lack a time or both hold
            // equal times.
            return super.equals(o) && (mRemoveTime == null ? ((Params) o).mRemoveTime == null : mRemoveTime.equals(((Params) o).mRemoveTime));
        }

        @Override
        public int hashCode() {
            // Mixes in the time the same way equals compares it; a null time contributes 0.
            return 31 * super.hashCode() + (mRemoveTime == null ? 0 : mRemoveTime.hashCode());
        }
    }
}
