/*
 * Base of posts to the sign-in endpoint. Subclasses supply the parameters and the path, and call
 * getOkResult to turn a success answer into a login and session pair.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


import ru.pelraro.mailbox.cmd.server.HostProvider;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;

/**
 * A post to the sign-in endpoint (cgi-bin/auth), which answers [status, login, {"session": sid}];
 * the session is the account's Mpop token.
 */
public abstract class AuthorizeRequestCommand extends PostRequest<Object, Object> {

    protected AuthorizeRequestCommand(Context context, Object params, HostProvider hostProvider) {
        super(context, params, hostProvider);
    }

    @NonNull
    protected Result getOkResult(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        // The answer must be a JSON array with the login string at index 1 and an object holding
        // "session" at index 2. ["ok","user@host",{"session":"abc"}] gives login "user@host" and
        // session "abc". A shorter array, text that is not JSON or a missing key throws
        // JSONException, which is rethrown as PostExecuteException.
        try {
            JSONArray answer = new JSONArray(response.getText());
            JSONObject body = answer.getJSONObject(2);
            return new Result(answer.getString(1), body.getString("session"));
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public static class Result {
        private final String mLogin;
        private final String mSession;

        public Result(String login, String session) {
            mLogin = login;
            mSession = session;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getSession() {
            return mSession;
        }
    }
}
