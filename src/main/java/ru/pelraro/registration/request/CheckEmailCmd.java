package ru.pelraro.registration.request;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.ApiPath;
import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.mailbox.cmd.server.ServerErrorCommand;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Checks whether the address the registration form asks for is free. The answer also carries the
 * free addresses made of the owner's name, as {@link GetAltEmailByNameCmd} gives them; an address
 * the server refuses (malformed, a reserved name) ends in an ERROR with the server's reason.
 */
@ApiPath(value = {"api", "v1", "user", "signup", "check"})
@LogConfig(logLevel = Level.D, logTag = "CheckEmailCmd")
public class CheckEmailCmd<P extends CheckEmailCmd.Params> extends ServerErrorCommand<P, GetAltEmailByNameCmd.Result> {

    public CheckEmailCmd(Context context, P params) {
        super(context, params);
    }

    @Override
    protected GetAltEmailByNameCmd.Result onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            return GetAltEmailByNameCmd.Result.fromJson(new JSONObject(getBody(response)));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends GetAltEmailByNameCmd.Params {

        @Param(httpMethod = HttpMethod.POST, paramName = "email")
        private final String mEmail;

        public Params(AccountData accountData) {
            super(accountData);
            mEmail = accountData.getEmail();
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && mEmail.equals(((Params) o).mEmail);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mEmail.hashCode();
        }
    }
}
