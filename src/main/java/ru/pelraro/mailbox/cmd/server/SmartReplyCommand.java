/*
 * Posts the message id as "id" and turns the "replies" array in the envelope's body into a list of
 * texts. Params compare by the parent's equality plus the message id, and hash the same way.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the short replies the server suggests for a message; the result is their texts (empty
 * when it has none).
 */
@ApiPath(value = {"api", "v1", "messages", "smart_replies"})
@LogConfig(logLevel = Level.D, logTag = "SmartReply")
public class SmartReplyCommand extends ServerCommand<SmartReplyCommand.Params, List<String>> {

    public SmartReplyCommand(Context context, MailboxContext mailboxContext, String messageId) {
        super(context, new Params(mailboxContext, messageId));
    }

    @Override
    protected List<String> onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // optJSONArray gives null when "replies" is missing or is not an array. The loop
            // condition checks for that null, so the result is then an empty list.
            JSONArray replies = new JSONObject(getBody(response)).optJSONArray("replies");
            List<String> result = new ArrayList<>();
            for (int i = 0; replies != null && i < replies.length(); i++) {
                // An element that can't be read throws JSONException, which is wrapped below as
                // PostExecuteException.
                result.add(replies.getString(i));
            }
            return result;
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "id")
        private final String mMessageId;

        public Params(MailboxContext mailboxContext, String messageId) {
            super(mailboxContext);
            mMessageId = messageId;
        }

        public String getMessageId() {
            return mMessageId;
        }

        @Override
        public boolean equals(Object o) {
            // The message id must be non-null here and in hashCode, or a NullPointerException is
            // thrown.
            return super.equals(o) && mMessageId.equals(((Params) o).mMessageId);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mMessageId.hashCode();
        }
    }
}
