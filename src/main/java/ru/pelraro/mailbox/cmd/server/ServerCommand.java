package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

/**
 * A request to the api/v1 mail API with the account's session; the answer is
 * {"status":..,"email":..,"body":..}. The params go in a form body (POST).
 */
@Authorization(name = MailAuthorization.TORNADO_MPOP, type = MailAuthorization.MailAuthorizationType.class)
public abstract class ServerCommand<P extends BaseParams, T> extends PostServerRequest<P, T> {

    public ServerCommand(Context context, P params) {
        super(context, params);
    }

    /**
     * The "body" of the envelope as text, for the parsers of the subclasses.
     */
    protected String getBody(NetworkResponse response) throws PostExecuteException {
        try {
            return new org.json.JSONObject(response.getText()).get("body").toString();
        } catch (org.json.JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
