/*
 * Sends DeleteAccountCommand's params type and parses the reply body into AccountDetails; a body
 * that is not JSON ends as PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Starts checking the account's phone; the answer carries the token CheckPhoneConfirmCommand sends
 * back with the code.
 */
@ApiPath(value = {"api", "v1", "user", "phones", "check"})
@LogConfig(logLevel = Level.D, logTag = "CheckPhoneCommand")
public class CheckPhoneCommand extends ServerErrorCommand<DeleteAccountCommand.Params, AccountDetails> {

    // Takes DeleteAccountCommand.Params; this command has no params class of its own.
    public CheckPhoneCommand(Context context, DeleteAccountCommand.Params params) {
        super(context, params);
    }

    @Override
    protected AccountDetails onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            return AccountDetails.fromJson(new JSONObject(getBody(response)));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }
}
