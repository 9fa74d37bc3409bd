/*
 * Posts the captcha, target and phone. The target enum goes as its server string through
 * getTargetName rather than as the enum itself. The answer's "sent" flag becomes the result, and
 * an answer without that flag counts as sent.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Asks the server to send a confirmation code to a phone, for deleting the account, checking the
 * account's phone or changing it to a new one; the captcha the user typed goes along.
 */
@ApiPath(value = {"api", "v1", "tokens", "send"})
@LogConfig(logLevel = Level.D, logTag = "TokensSend")
public class TokensSendCommand extends ServerErrorCommand<TokensSendCommand.Params, Boolean> {

    public TokensSendCommand(Context context, Params params) {
        super(context, params);
    }

    @Override
    protected Boolean onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // optBoolean defaults to true: a body of {} gives true, {"sent": false} gives false,
            // and a body that is not a JSON object gives PostExecuteException.
            return new org.json.JSONObject(getBody(response)).optBoolean("sent", true);
        } catch (org.json.JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    // Each constant holds the exact string posted as "target". Renaming a constant leaves the
    // request unchanged; changing its string changes what the server receives.
    public enum Target {
        DELETE_ACCOUNT("delete_account"),
        CHECK_PHONE("check_phone"),
        CHANGE_PHONE("change_phone");

        private final String mName;

        Target(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "captcha")
        private final String mCaptcha;
        @Param(httpMethod = HttpMethod.POST, paramName = "target", useGetter = true, getter = "getTargetName")
        private final Target mTarget;
        @Param(httpMethod = HttpMethod.POST, paramName = "phone")
        private final String mPhone;

        public Params(MailboxContext mailboxContext, String captcha, Target target, String phone) {
            super(mailboxContext);
            mCaptcha = captcha;
            mTarget = target;
            mPhone = phone;
        }

        /**
         * Package-private getter named by the "target" annotation. mTarget must be non-null when
         * the request is built, or this throws NullPointerException.
         */
        String getTargetName() {
            return mTarget.getName();
        }

        @Override
        public boolean equals(Object o) {
            if (!super.equals(o)) {
                return false;
            }
            Params that = (Params) o;
            // Comparing the target by identity is enough for enum constants. Captcha and phone may
            // be null, and null matches only null.
            return mTarget == that.mTarget
                    && (mCaptcha == null ? that.mCaptcha == null : mCaptcha.equals(that.mCaptcha))
                    && (mPhone == null ? that.mPhone == null : mPhone.equals(that.mPhone));
        }

        @Override
        public int hashCode() {
            // Null fields hash as 0, which keeps hashCode consistent with the null-tolerant
            // equals.
            int result = 31 * super.hashCode() + (mTarget == null ? 0 : mTarget.hashCode());
            result = 31 * result + (mCaptcha == null ? 0 : mCaptcha.hashCode());
            return 31 * result + (mPhone == null ? 0 : mPhone.hashCode());
        }
    }
}
