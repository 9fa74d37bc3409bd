package ru.pelraro.mailbox.cmd.server;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a response the usual way: an HTTP 200 text answer carries its own status (200 ok, 304 not
 * modified, 400 bad request, 401/403 no auth, 423 folder access denied, others an error); a 304
 * answer is not modified; any other HTTP code is an error. A binary 200 answer is ok.
 */
public class ConnectionFactoryImpl implements ConnectionFactory {

    static final String STATUS_OK = "200";
    static final String STATUS_NOT_MODIFIED = "304";
    static final String STATUS_BAD_REQUEST = "400";
    static final String STATUS_UNAUTHORIZED = "401";
    static final String STATUS_FORBIDDEN = "403";
    static final String STATUS_LOCKED = "423";

    private final NetworkCommand.NetworkResponse mResponse;
    private final NetworkCommand.ResponseDelegate mDelegate;

    public ConnectionFactoryImpl(NetworkCommand.NetworkResponse response, NetworkCommand.ResponseDelegate delegate) {
        mResponse = response;
        mDelegate = delegate;
    }

    protected NetworkCommand.NetworkResponse getResponse() {
        return mResponse;
    }

    protected NetworkCommand.ResponseDelegate getDelegate() {
        return mDelegate;
    }

    @Override
    public CommandStatus<?> process() {
        int statusCode = mResponse.getStatusCode();
        if (statusCode == HttpURLConnection.HTTP_NOT_MODIFIED) {
            return mDelegate.onNotModified();
        }
        if (statusCode != HttpURLConnection.HTTP_OK) {
            return mDelegate.onError(mResponse);
        }
        if (!mDelegate.isStringResponse()) {
            return mDelegate.onResponseOk(mResponse);
        }
        String content = mResponse.getText();
        String status = mDelegate.getResponseStatus(content);
        if (status == null || STATUS_OK.equals(status)) {
            return mDelegate.onResponseOk(mResponse);
        } else if (STATUS_NOT_MODIFIED.equals(status)) {
            return mDelegate.onNotModified();
        } else if (STATUS_BAD_REQUEST.equals(status)) {
            return mDelegate.onBadRequest(toJson(content));
        } else if (STATUS_UNAUTHORIZED.equals(status) || STATUS_FORBIDDEN.equals(status)) {
            return mDelegate.onUnauthorized(status);
        } else if (STATUS_LOCKED.equals(status)) {
            return mDelegate.onFolderAccessDenied();
        }
        return mDelegate.onError(mResponse);
    }

    private static JSONObject toJson(String content) {
        try {
            return new JSONObject(content);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
