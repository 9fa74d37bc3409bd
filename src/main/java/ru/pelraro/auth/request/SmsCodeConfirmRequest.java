/*
 * Sends a phone and the code it received to the confirm path and turns the JSON answer into a
 * Result. The Param annotations on the Params fields give the POST field names.
 * onPostExecuteRequest then reads the response text and either builds the Result or throws
 * PostExecuteException.
 */
package ru.pelraro.auth.request;

import android.content.Context;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * Checks the sign-in code sent to a phone. The answer is {"login", "phone_token"}: the account of
 * that phone and the token it signs in with (AuthPhoneToken); a wrong code is {"error"}.
 */
@ApiPath(value = {"api", "v1", "auth", "phone", "confirm"})
public class SmsCodeConfirmRequest extends PostRequest<SmsCodeConfirmRequest.Params, SmsCodeConfirmRequest.Result> {

    public SmsCodeConfirmRequest(Context context, String phone, String code) {
        super(context, new Params(phone, code));
    }

    @Override
    @NonNull
    protected Result onPostExecuteRequest(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        // An {"error"} answer has no "login" key, so getString throws JSONException. That surfaces
        // as PostExecuteException, never as a Result holding nulls.
        try {
            JSONObject json = new JSONObject(response.getText());
            // Both keys are required; if either is missing, no Result is built.
            return new Result(json.getString("login"), json.getString("phone_token"));
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    // Immutable, and built only by onPostExecuteRequest, since its constructor is package-private.
    public static class Result {
        private final String mLogin;
        private final String mPhoneToken;

        Result(String login, String phoneToken) {
            mLogin = login;
            mPhoneToken = phoneToken;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getPhoneToken() {
            return mPhoneToken;
        }
    }

    public static class Params {
        /**
         * The field names matter only through paramName; renaming a field does not change what is
         * posted.
         */
        @Param(paramName = "phone", httpMethod = HttpMethod.POST)
        private final String phone;

        @Param(paramName = "code", httpMethod = HttpMethod.POST)
        private final String code;

        Params(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }
    }
}
