/*
 * Builds a logout request for a mailbox profile from the auth token that the account manager
 * wrapper already holds for the profile's login.
 */
package ru.pelraro.mailbox.cmd.server;

import android.accounts.Account;
import android.content.Context;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.util.log.Log;

public class AccountLogoutCommand extends LogoutRequestCommand {
    private static final Log log = Log.getLog(AccountLogoutCommand.class);

    public AccountLogoutCommand(Context context, MailboxProfile profile) {
        // The account type is "com.my.mail" and the token type is "ru.pelraro". The token goes in
        // as the second Params value, and the first is null.
        super(context, new Params(null,
                Authenticator.getAccountManagerWrapper(context.getApplicationContext()).peekAuthToken(new Account(profile.getLogin(), "com.my.mail"), "ru.pelraro")));
    }

}
