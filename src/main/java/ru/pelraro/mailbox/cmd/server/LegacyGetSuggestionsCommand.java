/*
 * Sends the typed text as the query field "q" of cgi-bin/suggests and turns the third element of
 * the answer array into SearchSuggestion entries, each with an email and a score. The "name" of an
 * item is not read. A body that is not an array, has fewer than three elements or holds an item
 * without "email" fails the command with PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.SearchSuggestion;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the legacy API for the addresses the account knows that match what the user typed; the
 * answer is [status, email, {"items":[{"email","name"}]}].
 */
@ApiPath(value = {"cgi-bin", "suggests"})
@LogConfig(logLevel = Level.D, logTag = "LegacyGetSuggestionsCommand")
public class LegacyGetSuggestionsCommand extends LegacyServerCommand<LegacyGetSuggestionsCommand.Params, AdsListResult> {

    public LegacyGetSuggestionsCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected AdsListResult onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // Reads the raw response text rather than getBody, and takes index 2 of the array,
            // which is the body after the status and email.
            JSONObject body = new JSONArray(response.getText()).getJSONObject(2);
            JSONArray array = body.optJSONArray("items");
            List<SearchSuggestion> items = new ArrayList<>();
            // An absent or non-array "items" gives an empty list, not an error. Three unscored
            // items get the scores 3, 2 and 1.
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // Without a score the server order is kept: earlier items score higher.
                items.add(new SearchSuggestion(item.getString("email"), item.optDouble("score", array.length() - i)));
            }
            return new AdsListResult(items);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.GET, paramName = "q")
        private final String mQuery;

        public Params(MailboxContext mailboxContext, String query) {
            super(mailboxContext);
            mQuery = query;
        }

        public String getQuery() {
            return mQuery;
        }

        @Override
        public boolean equals(Object o) {
            // Two lookups are equal only for the same query text, with null matching null.
            return super.equals(o) && java.util.Objects.equals(mQuery, ((Params) o).mQuery);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + java.util.Objects.hashCode(mQuery);
        }
    }
}
