package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Confirms a phone change with the code sent to the new phone and the token ChangePhoneCommand
 * got; the answer is the phone the account has now.
 */
@ApiPath(value = {"api", "v1", "user", "phones", "change", "confirm"})
@LogConfig(logLevel = Level.D, logTag = "ConfirmNewPhoneCommand")
public class ConfirmNewPhoneCommand extends DeleteAccountConfirmCommand<DeleteAccountConfirmCommand.Params, ConfirmNewPhoneCommand.Result> {

    public ConfirmNewPhoneCommand(Context context, DeleteAccountConfirmCommand.Params params) {
        super(context, params);
    }

    @Override
    protected Result onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            return new Result(new JSONObject(getBody(response)).getString("phone"));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Result {
        private final String mNewPhone;

        public Result(String newPhone) {
            mNewPhone = newPhone;
        }

        public String getNewPhone() {
            return mNewPhone;
        }
    }
}
