/*
 * Posts the account password and the new phone number. onPostExecuteRequest parses
 * getBody(response) as a JSON object and hands it to AccountDetails.fromJson. A body that is not
 * JSON ends as PostExecuteException.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks to change the account's phone, confirmed by the account password; the answer carries the
 * token ConfirmNewPhoneCommand sends back with the code that went to the new phone.
 */
@ApiPath(value = {"api", "v1", "user", "phones", "change"})
@LogConfig(logLevel = Level.D, logTag = "ChangePhoneCommand")
public class ChangePhoneCommand extends ServerErrorCommand<ChangePhoneCommand.Params, AccountDetails> {

    public ChangePhoneCommand(Context context, Params params) {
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

    public static class Params extends ServerCommandParams {

        /**
         * The password and the phone are both sent as POST parameters under the names in their
         * annotations.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "password")
        private final String mPassword;
        @Param(httpMethod = HttpMethod.POST, paramName = "phone")
        private final String mPhone;

        public Params(MailboxContext mailboxContext, String password, String phone) {
            super(mailboxContext);
            mPassword = password;
            mPhone = phone;
        }

        @Override
        public boolean equals(Object o) {
            // Password and phone are both compared, null-safe through Objects.equals.
            return super.equals(o) && java.util.Objects.equals(mPassword, ((Params) o).mPassword)
                    && java.util.Objects.equals(mPhone, ((Params) o).mPhone);
        }

        @Override
        public int hashCode() {
            // Nests the two field hashes over the parent hash as 31*(31*parent + hash(password)) +
            // hash(phone), in the same order that equals checks them.
            return 31 * (31 * super.hashCode() + java.util.Objects.hashCode(mPassword)) + java.util.Objects.hashCode(mPhone);
        }
    }
}
