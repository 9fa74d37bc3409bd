/*
 * Gives the confirmation steps a shared request shape. Params always posts the fields "code" and
 * "token", while each subclass picks the answer type T and parses it, since no
 * onPostExecuteRequest is defined here. A subclass can put its own ApiPath over this one, as
 * ConfirmNewPhoneCommand does.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Sends a confirmation code with the token (or phone) of the step before it. By itself it confirms
 * deleting the account; the phone confirmations reuse it with their own path and answer.
 */
@ApiPath(value = {"api", "v1", "user", "delete", "confirm"})
@LogConfig(logLevel = Level.D, logTag = "DeleteAccountConfirmCommand")
public abstract class DeleteAccountConfirmCommand<P extends DeleteAccountConfirmCommand.Params, T> extends ServerErrorCommand<P, T> {

    public DeleteAccountConfirmCommand(Context context, P params) {
        super(context, params);
    }

    public static class Params extends ServerCommandParams {

        /**
         * Both fields go into the form body. The param parser leaves out null values, so a null
         * token sends only the code.
         */
        @Param(httpMethod = HttpMethod.POST, paramName = "code")
        private final String mCode;
        @Param(httpMethod = HttpMethod.POST, paramName = "token")
        private final String mToken;

        public Params(MailboxContext mailboxContext, String code, String token) {
            super(mailboxContext);
            mCode = code;
            mToken = token;
        }

        public String getCode() {
            return mCode;
        }

        public String getToken() {
            return mToken;
        }

        @Override
        public boolean equals(Object o) {
            return super.equals(o) && java.util.Objects.equals(mCode, ((Params) o).mCode)
                    && java.util.Objects.equals(mToken, ((Params) o).mToken);
        }

        @Override
        public int hashCode() {
            // The nested 31 factors weigh code and token differently, so swapping their values
            // generally gives another hash.
            return 31 * (31 * super.hashCode() + java.util.Objects.hashCode(mCode)) + java.util.Objects.hashCode(mToken);
        }
    }
}
