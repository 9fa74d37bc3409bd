package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request that changes threads on the server (api/v1/m/threads/*); its result is the number of
 * messages the server changed.
 */
public abstract class BaseThreadCommand<P extends ThreadPostBaseParams> extends ServerCommand<P, Integer> {

    public BaseThreadCommand(Context context, P params) {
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
}
