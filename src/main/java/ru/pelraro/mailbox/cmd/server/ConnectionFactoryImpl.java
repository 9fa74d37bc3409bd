package ru.pelraro.mailbox.cmd.server;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a response the usual way: an HTTP 200 text answer carries its own status (200 ok, 304 not
 * modified, 400 bad request, 401/403 no auth, 423 folder access denied, others an error); a 304
 * answer is not modified; any other HTTP code is an error. A binary 200 answer is ok.
 */
public class ConnectionFactoryImpl extends ConnectionFactory {

    static final String STATUS_OK = "200";
    static final String STATUS_NOT_MODIFIED = "304";
    static final String STATUS_BAD_REQUEST = "400";
    static final String STATUS_UNAUTHORIZED = "401";
    static final String STATUS_FORBIDDEN = "403";
    static final String STATUS_LOCKED = "423";

    public ConnectionFactoryImpl(NetworkCommand.NetworkResponse response, NetworkCommand.ResponseDelegate delegate) {
        super(response, delegate);
    }

    @Override
    public CommandStatus<?> process() {
        int statusCode = getResponse().getStatusCode();
        if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return getDelegate().onNotModified();
        }
        if (statusCode != HttpURLConnection.HTTP_OK) {
            return getDelegate().onError(getResponse());
        }
        if (!getDelegate().isStringResponse()) {
            return getDelegate().onResponseOk(getResponse());
        }
        String content = getResponse().getText();
        String status = getDelegate().getResponseStatus(content);
        if (status == null || STATUS_OK.equals(status)) {
            return getDelegate().onResponseOk(getResponse());
        } else if (STATUS_NOT_MODIFIED.equals(status)) {
            return getDelegate().onNotModified();
        } else if (STATUS_BAD_REQUEST.equals(status)) {
            return getDelegate().onBadRequest(toJson(content));
        } else if (STATUS_UNAUTHORIZED.equals(status) || STATUS_FORBIDDEN.equals(status)) {
            return getDelegate().onUnauthorized(status);
        } else if (STATUS_LOCKED.equals(status)) {
            return getDelegate().onFolderAccessDenied();
        }
        return getDelegate().onError(getResponse());
    }

    private static JSONObject toJson(String content) {
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
