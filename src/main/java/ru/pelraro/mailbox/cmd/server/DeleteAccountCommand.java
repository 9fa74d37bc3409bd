/*
 * Posts to api/v1/user/delete with the base params only and turns the JSON body into
 * AccountDetails through AccountDetails.fromJson. Malformed JSON becomes a PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Starts deleting the account: the server answers with the token that the confirmation
 * (DeleteAccountConfirmCommand) sends back with the code.
 */
@ApiPath(value = {"api", "v1", "user", "delete"})
@LogConfig(logLevel = Level.D, logTag = "DeleteAccountCommand")
public class DeleteAccountCommand extends ServerErrorCommand<DeleteAccountCommand.Params, AccountDetails> {

    public DeleteAccountCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected AccountDetails onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // getBody gives the body text; a body that is not a JSON object fails here with
            // JSONException.
            return AccountDetails.fromJson(new JSONObject(getBody(response)));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    // It has no fields of its own, so two Params differ only in what the base params compare.
    public static class Params extends ServerCommandParams {

        public Params(MailboxContext mailboxContext) {
            super(mailboxContext);
        }
    }
}
