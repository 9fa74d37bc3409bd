/*
 * Fetches the current beta build state. The request carries base parameters bound to no mailbox
 * and its host comes from a MailApiHostProvider keyed "beta_state". BuildInfoParser turns the JSON
 * body into a BetaState, and malformed JSON becomes a PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.beta.BetaState;
import ru.pelraro.mailbox.cmd.server.parser.BuildInfoParser;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks which build is the current beta and until when (seconds) its beta lasts:
 * {"build":..,"beta_time":..}.
 */
@ApiPath(value = {"api", "v1", "beta", "build"})
@LogConfig(logLevel = Level.D, logTag = "RequestBetaStateCommand")
public class RequestBetaStateCommand extends PostServerRequest<BaseParams, BetaState> {

    public RequestBetaStateCommand(Context context) {
        // Not bound to any mailbox context.
        super(context, new BaseParams(null), new MailApiHostProvider(context.getApplicationContext(), "beta_state"));
    }

    @NonNull
    @Override
    protected BetaState onPostExecuteRequest(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        try {
            // Only JSONException is caught here; what BuildInfoParser does with missing fields is
            // left to it.
            return new BuildInfoParser().parseBuildInfo(new JSONObject(response.getText()));
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }
}
