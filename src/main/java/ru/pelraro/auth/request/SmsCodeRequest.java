package ru.pelraro.auth.request;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.NetworkCommand;
import ru.pelraro.mailbox.cmd.server.Param;

/**
 * Asks the mail service to send a sign-in code to a phone (by SMS, or by a call). The answer is
 * {"phone" (the phone as the service writes it), "code_length", "wait_seconds"} or {"error"}; the
 * result is the bundle the SMS login screen reads (sms_code_size, sms_code_wait, normalized_phone).
 */
@ApiPath(value = {"api", "v1", "auth", "phone", "code"})
public class SmsCodeRequest extends PostRequest<SmsCodeRequest.Params, Bundle> {

    public SmsCodeRequest(Context context, String phone, boolean call) {
        super(context, new Params(phone, call));
    }

    @Override
    @NonNull
    protected Bundle onPostExecuteRequest(NetworkCommand.NetworkResponse response) throws NetworkCommand.PostExecuteException {
        try {
            JSONObject json = new JSONObject(response.getText());
            Bundle result = new Bundle();
            result.putInt("sms_code_size", json.getInt("code_length"));
            result.putInt("sms_code_wait", json.getInt("wait_seconds"));
            result.putString("normalized_phone", json.getString("phone"));
            return result;
        } catch (JSONException e) {
            throw new NetworkCommand.PostExecuteException(e);
        }
    }

    public static class Params {
        @Param(paramName = "phone", httpMethod = HttpMethod.POST)
        private final String phone;

        @Param(paramName = "call", httpMethod = HttpMethod.POST)
        private final String call;

        Params(String phone, boolean call) {
            this.phone = phone;
            this.call = call ? "1" : null;
        }
    }
}
