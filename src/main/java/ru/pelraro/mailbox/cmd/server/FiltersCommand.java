/*
 * Reads the "filters" array of the JSON body into Filter objects tagged with the account email
 * from the params, each with its conditions attached. Missing optional keys get defaults. A
 * missing id, folder, condition name or condition value fails the whole list through
 * PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.Filter;
import ru.pelraro.mailbox.content.FilterCondition;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the account's mail filters (api/v1/filters), in the server's order; the names of the
 * destination folders are left to the caller.
 */
@ApiPath(value = {"api", "v1", "filters"})
@LogConfig(logLevel = Level.D, logTag = "FiltersCommand")
public class FiltersCommand extends ServerCommand<ServerCommandEmailParams, List<Filter>> {

    public FiltersCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected List<Filter> onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        String login = getParams().getEmail();
        List<Filter> filters = new ArrayList<>();
        try {
            JSONArray array = new JSONObject(getBody(response)).getJSONArray("filters");
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                // The id is read as any JSON value and turned to text, so 17 and "17" both give
                // "17". mark_read defaults to false and enabled defaults to true.
                Filter filter = new Filter(login, String.valueOf(item.get("id")), item.getLong("folder"), null,
                        item.optBoolean("mark_read"), item.optBoolean("enabled", true));
                // Without "order" the position in the array is used, so the third filter gets 2.
                filter.setOrderIndex(item.optInt("order", i));
                List<FilterCondition> conditions = new ArrayList<>();
                JSONArray conditionsArray = item.optJSONArray("conditions");
                // A filter without a "conditions" array gets an empty list, not null.
                for (int j = 0; conditionsArray != null && j < conditionsArray.length(); j++) {
                    JSONObject condition = conditionsArray.getJSONObject(j);
                    // Each condition is given a reference back to the filter it belongs to.
                    conditions.add(new FilterCondition(condition.getString("name"), condition.getString("value"), filter));
                }
                filter.setConditions(conditions);
                filters.add(filter);
            }
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
        return filters;
    }
}
