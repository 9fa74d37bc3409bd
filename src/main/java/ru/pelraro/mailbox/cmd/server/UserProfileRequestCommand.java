/*
 * Parses the profile answer, stores the first and last name in the account's user data, then
 * builds a UserProfileInfo from the same body. Missing optional string fields come back as empty
 * strings. The stored names are overwritten on each successful load.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Loads the profile of the account (api/v1/user): id, login, name, avatar, e-mail and whether
 * threads of threads (meta threads) are on. The first and last name are kept in the account's
 * user data, where the user's own edits go and the name screens and the drawer read them.
 */
@ApiPath(value = {"api", "v1", "user"})
@LogConfig(logLevel = Level.D, logTag = "UserProfileRequest")
public class UserProfileRequestCommand extends ServerCommand<ServerCommandEmailParams, UserProfileRequestCommand.UserProfileInfo> {

    public UserProfileRequestCommand(Context context, ServerCommandEmailParams params) {
        super(context, params);
    }

    // Returns the mailbox context the params were built with, for callers that hold only this
    // command.
    public MailboxContext getMailboxContext() {
        return getParams().getMailboxContext();
    }

    @Override
    protected UserProfileInfo onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            JSONObject body = new JSONObject(getBody(response));
            // The names are written before "id" is read, so when "id" is missing, the names are
            // already stored by the time the exception is thrown.
            AccountManagerWrapper accountManager = Authenticator.getAccountManagerWrapper(getContext().getApplicationContext());
            Account account = new Account(getParams().getEmail(), "com.my.mail");
            // optString gives an empty string when the field is absent, so a missing name replaces
            // the stored one with an empty string.
            accountManager.setUserData(account, "account_key_first_name", body.optString("first_name"));
            accountManager.setUserData(account, "account_key_last_name", body.optString("last_name"));
            // The id goes through String.valueOf, so 123 becomes "123". The login falls back to
            // "email", and to an empty string when both are missing. meta_threads defaults to
            // false.
            return new UserProfileInfo(String.valueOf(body.get("id")), body.optString("login", body.optString("email")),
                    body.optString("first_name"), body.optString("last_name"), body.optString("avatar"),
                    body.optString("email"), body.optBoolean("meta_threads", false));
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    // Immutable holder of the parsed profile fields, filled once by the constructor.
    public static class UserProfileInfo {

        private final String mUserId;
        private final String mLogin;
        private final String mFirstName;
        private final String mLastName;
        private final String mAvatarUrl;
        private final String mEmail;
        private final boolean mMetaThreadsEnabled;

        public UserProfileInfo(String userId, String login, String firstName, String lastName, String avatarUrl,
                               String email, boolean metaThreadsEnabled) {
            mUserId = userId;
            mLogin = login;
            mFirstName = firstName;
            mLastName = lastName;
            mAvatarUrl = avatarUrl;
            mEmail = email;
            mMetaThreadsEnabled = metaThreadsEnabled;
        }

        public String getUserId() {
            return mUserId;
        }

        public String getLogin() {
            return mLogin;
        }

        public String getFirstName() {
            return mFirstName;
        }

        public String getLastName() {
            return mLastName;
        }

        public String getAvatarUrl() {
            return mAvatarUrl;
        }

        public String getEmail() {
            return mEmail;
        }

        public boolean isMetaThreadsEnabled() {
            return mMetaThreadsEnabled;
        }
    }
}
