/*
 * Turns a network response into a CommandStatus through the delegate. A non-200 HTTP code goes
 * straight to onError. Otherwise the status read from the body decides the outcome: 200 goes to
 * onResponseOk and 400 to onBadRequest, while anything else, or a 400 body that is not valid JSON,
 * goes to onError.
 */
package ru.pelraro.mailbox.cmd.server;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseStatusCommand extends ConnectionFactory {

    public ResponseStatusCommand(NetworkCommand.NetworkResponse networkResponse, NetworkCommand.ResponseDelegate responseDelegate) {
        super(networkResponse, responseDelegate);
    }

    @Override
    public CommandStatus<?> process() {
        if (getResponse().getStatusCode() != HttpStatus.SC_OK) {
            return getDelegate().onError(getResponse());
        }
        // A status string that is not an integer throws NumberFormatException, which is not caught
        // here.
        int status = Integer.parseInt(getDelegate().getResponseStatus(getResponse().getText()));
        switch (status) {
            // For 400 the whole body text is parsed as a JSON object and handed to the delegate.
            case HttpStatus.SC_BAD_REQUEST:
                try {
                    return getDelegate().onBadRequest(new JSONObject(getResponse().getText()));
                } catch (JSONException e) {
                    return getDelegate().onError(getResponse());
                }
            case HttpStatus.SC_OK:
                return getDelegate().onResponseOk(getResponse());
            // For example, an HTTP 200 whose body status is 500 ends up here.
            default:
                return getDelegate().onError(getResponse());
        }

    }
}
