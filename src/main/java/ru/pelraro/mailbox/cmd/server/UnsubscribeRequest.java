/*
 * Posts the message ids as one JSON array string under "ids". The result is the length of the
 * answer's "unsubscribed" array.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Unsubscribes the account from the mailings the given messages came from; the result is the
 * number of messages whose sender was unsubscribed.
 */
@ApiPath(value = {"api", "v1", "m", "messages", "unsubscribe"})
@LogConfig(logLevel = Level.D, logTag = "UnsubscribeRequest")
public class UnsubscribeRequest extends ServerCommand<UnsubscribeRequest.Params, Integer> {

    public UnsubscribeRequest(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONArray done = new JSONObject(getBody(response)).optJSONArray("unsubscribed");
            // A missing "unsubscribed" array counts as 0, the same as an empty one. For example,
            // {"unsubscribed": ["a", "b"]} gives 2.
            return done == null ? 0 : done.length();
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "ids", useGetter = true, getter = "getIdsJson")
        private final String[] mIds;

        public Params(MailboxContext mailboxContext, String[] ids) {
            super(mailboxContext);
            mIds = ids;
        }

        String getIdsJson() {
            // The ids go as one string, e.g. {"1", "2"} becomes ["1","2"], not as a repeated
            // collection param. mIds must be non-null here.
            return new JSONArray(Arrays.asList(mIds)).toString();
        }

        @Override
        public boolean equals(Object o) {
            // Arrays.equals compares contents in order, so different array objects holding the
            // same ids are equal. The array is kept as passed in, so changing it later changes the
            // request, equality and hash.
            return super.equals(o) && Arrays.equals(mIds, ((Params) o).mIds);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Arrays.hashCode(mIds);
        }
    }
}
