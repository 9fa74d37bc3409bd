/*
 * Reuses DeleteAccountConfirmCommand and its params, so the request is built as that class builds
 * it. Only the reply parsing is overridden: the result wraps the "token" string of the reply body.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Confirms the account's phone with the code sent to it; the answer is a token that proves the
 * check to later requests.
 */
@ApiPath(value = {"api", "v1", "user", "phones", "check", "confirm"})
@LogConfig(logLevel = Level.D, logTag = "CheckPhoneConfirmCommand")
public class CheckPhoneConfirmCommand extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, CheckPhoneConfirmCommand.Result> {

    public CheckPhoneConfirmCommand(Context context, DeleteAccountConfirmCommand.Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // A body without "token", or one that is not a JSON object, throws JSONException,
            // which is rethrown as PostExecuteException.
            return new Result(new JSONObject(getBody(response)).getString("token"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Result {
        private final String mToken;

        public Result(String token) {
            mToken = token;
        }

        public String getToken() {
            return mToken;
        }
    }
}
