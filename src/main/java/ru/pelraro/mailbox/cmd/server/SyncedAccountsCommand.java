/*
 * Collects the login of every account of the app's account type on the device and posts them as
 * the "accounts" collection. The answer is read back as a count. The list is gathered once, in the
 * constructor, so each command carries the accounts as they were when it was built. Params
 * equality and hash include that list, so two commands with the same mailbox context and the same
 * logins in the same order compare equal.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Tells the server which mail accounts are on this device (their logins), so it knows them as
 * one set for the pushes; the result is how many logins the server took.
 */
@ApiPath(value = {"api", "v1", "user", "synced_accounts"})
@LogConfig(logLevel = Level.D, logTag = "SyncedAccounts")
public class SyncedAccountsCommand extends ServerCommand<SyncedAccountsCommand.Params, Integer> {

    public SyncedAccountsCommand(Context context, MailboxContext mailboxContext) {
        super(context, new Params(mailboxContext, deviceLogins(context)));
    }

    // Logins follow the order the account manager returns them in. The list can be empty when no
    // account of this type exists, and it is still sent.
    private static List<String> deviceLogins(Context context) {
        List<String> logins = new ArrayList<>();
        for (Account account : Authenticator.getAccountManagerWrapper(context).getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
            logins.add(account.name);
        }
        return logins;
    }

    @Override
    protected Integer onPostExecuteRequest(NetworkResponse response) throws PostExecuteException {
        try {
            // A missing "accounts" field yields 0. A body that is not a JSON object throws
            // JSONException, which becomes PostExecuteException.
            return new JSONObject(getBody(response)).optInt("accounts", 0);
        } catch (JSONException e) {
            throw new PostExecuteException(e);
        }
    }

    public static class Params extends ServerCommandParams {

        @Param(httpMethod = HttpMethod.POST, paramName = "accounts", type = Param.Type.COLLECTION)
        private final List<String> mLogins;

        public Params(MailboxContext mailboxContext, List<String> logins) {
            super(mailboxContext);
            mLogins = logins;
        }

        public List<String> getLogins() {
            return mLogins;
        }

        @Override
        public boolean equals(Object o) {
            // List equality depends on order: logins ["a", "b"] and ["b", "a"] give unequal params
            // and, most likely, different hashes.
            return super.equals(o) && mLogins.equals(((Params) o).mLogins);
        }

        @Override
        public int hashCode() {
            return 31 * super.hashCode() + mLogins.hashCode();
        }
    }
}
