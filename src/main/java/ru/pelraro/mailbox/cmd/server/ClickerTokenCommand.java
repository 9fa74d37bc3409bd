/*
 * Requests the click-signing token for the account named in ServerCommandEmailParams and returns
 * the token together with its ttl as a Data.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Fetches the token that signs the account's link clicks, and how long it lives (seconds).
 */
@ApiPath(value = {"api", "v1", "user", "clicker_token"})
@LogConfig(logLevel = Level.D, logTag = "ClickerTokenCommand")
public class ClickerTokenCommand extends ServerCommand<ServerCommandEmailParams, ClickerTokenCommand.Data> {

    public ClickerTokenCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    @Override
    protected Data onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(getBody(response));
            // Both fields are required: a missing "token" or "ttl", or a ttl that is not a number,
            // throws JSONException, which ends as PostExecuteException.
            return new Data(body.getString("token"), body.getLong("ttl"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Data {
        private final String mToken;
        /**
         * Kept as the server sends it; nothing here converts it to other units.
         */
        private final long mTtl;

        public Data(String token, long ttl) {
            mToken = token;
            mTtl = ttl;
        }

        public String getToken() {
            return mToken;
        }

        public long getTtl() {
            return mTtl;
        }
    }
}
