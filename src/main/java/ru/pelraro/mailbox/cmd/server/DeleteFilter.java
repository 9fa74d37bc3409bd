/*
 * Posts the filter ids as the collection field "ids" of api/v1/filters/remove and counts the
 * entries of the "removed" array in the answer.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Deletes mail filters on the server; the result is the number of filters removed.
 */
@ApiPath(value = {"api", "v1", "filters", "remove"})
@LogConfig(logLevel = Level.D, logTag = "DeleteFilter")
public class DeleteFilter extends ServerCommand<DeleteFilter.Params, Integer> {

    public DeleteFilter(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONArray removed = new JSONObject(getBody(response)).optJSONArray("removed");
            // A missing or non-array "removed" counts as 0. For {"removed":["3","7"]} the result
            // is 2, whatever the ids inside are.
            return removed == null ? 0 : removed.length();
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "ids", type = Param.Type.COLLECTION)
        private final String[] mIds;

        /**
         * The varargs array is stored without a copy, and a call with no ids stores an empty
         * array.
         */
        public Params(MailboxContext mailboxContext, String... ids) {
            super(mailboxContext);
            mIds = ids;
        }

        public String[] getIds() {
            return mIds;
        }

        @Override
        public boolean equals(Object o) {
            // Compares the ids element by element and in order, so the same ids in another order
            // make unequal params.
            return super.equals(o) && Arrays.equals(mIds, ((Params) o).mIds);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + Arrays.hashCode(mIds);
        }
    }
}
