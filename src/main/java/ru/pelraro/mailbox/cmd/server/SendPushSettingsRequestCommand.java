/*
 * Posts a MultiAccountSettings object as a complex form body and, on success, returns TRUE once
 * the envelope's "body" can be read. Before the default handling, the custom delegate checks each
 * ok answer for a non-empty "no_auth" array. When one is found, the answer becomes a multiple-auth
 * status with one entry per listed login, tagged with the API's token type. Params take their
 * mailbox context from the settings only when the settings object is itself a BaseParams;
 * otherwise the context is null.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.MultiAccountSettings;

/**
 * Sends the push settings of the device's accounts (as the subscription made them) to the
 * server. When the server refuses some of the accounts, the result is NO_AUTH_MULTIPLE with one
 * auth status per refused account.
 */
@ApiPath(value = {"api", "v1", "push", "settings"})
@Authorization(name = MailAuthorization.NO_SESSION, type = MailAuthorization.MailAuthorizationType.class)
@LogConfig(logLevel = Level.D, logTag = "SendPushSettingsRequest")
public class SendPushSettingsRequestCommand extends ServerCommand<SendPushSettingsRequestCommand.Params, Boolean> {

    public SendPushSettingsRequestCommand(Context context, MultiAccountSettings settings) {
        super(context, new Params(settings));
    }

    @Override
    protected Boolean onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        // Called only for its exception. Text that is not JSON, or that lacks "body", throws
        // PostExecuteException instead of giving TRUE. The body text itself is discarded.
        getBody(response);
        return Boolean.TRUE;
    }

    @Override
    protected NetworkCommand<Params, Boolean>.ResponseDelegate getCustomDelegate() {
        return new MultipleAuthHandler();
    }

    /**
     * An ok answer whose body lists refused logins ("no_auth") is NO_AUTH_MULTIPLE.
     */
    private class MultipleAuthHandler extends ResponseHandler {

        @Override
        protected CommandStatus<?> onResponseOk(NetworkResponse response) {
            // This is the handler's no-argument getBody. A null body is treated like a body
            // without the array, so the parent's ok handling runs.
            JSONObject body = getBody();
            JSONArray refused = body == null ? null : body.optJSONArray("no_auth");
            if (refused != null && refused.length() > 0) {
                List<AuthCommandStatus> statuses = new ArrayList<>();
                String tokenType = getApiInterface().getTokenType();
                // For example, "no_auth":["a","b"] gives two statuses, each with the error name
                // "invalid_session" and that login.
                for (int i = 0; i < refused.length(); i++) {
                    statuses.add(new AuthCommandStatus("invalid_session", new AuthInfo(refused.optString(i), tokenType), null));
                }
                return new CommandStatus.NO_AUTH_MULTIPLE<>(statuses);
            }
            // An absent or empty array falls through to the parent, so the command's normal result
            // is kept.
            return super.onResponseOk(response);
        }
    }

    public static class Params extends ServerCommandParams {

        /**
         * The settings give their own name/value pairs.
         */
        @Param(httpMethod = HttpMethod.POST, type = Param.Type.COMPLEX_OBJECT)
        private final MultiAccountSettings mSettings;

        public Params(MultiAccountSettings settings) {
            super(mailboxContextOf(settings));
            mSettings = settings;
        }

        /**
         * The instanceof check is false for null and for any object that is not a BaseParams, and
         * both cases give a null context.
         */
        private static MailboxContext mailboxContextOf(Object settings) {
            return settings instanceof BaseParams ? ((BaseParams) settings).getMailboxContext() : null;
        }

        public MultiAccountSettings getSettings() {
            return mSettings;
        }

        @Override
        public boolean equals(Object o) {
            // The cast is reached only when super.equals is true. Two null settings count as
            // equal.
            return super.equals(o) && (mSettings == null ? ((Params) o).mSettings == null : mSettings.equals(((Params) o).mSettings));
        }

        @Override
        public int hashCode() {
            // Uses 0 for null settings, so equal Params give equal hashes.
            return 31 * super.hashCode() + (mSettings == null ? 0 : mSettings.hashCode());
        }
    }
}
