package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;

import ru.pelraro.auth.Authenticator;

/**
 * Tells, per account, how it signs in over IMAP and which servers it uses.
 */
public interface ImapProviderResolver {

    void onAccountAdded(Account account);

    void onAccountRemoved(Account account);

    Authenticator.Type getAuthType(Account account);

    String getLogin(Account account, boolean fullLogin);

    /**
     * @return the servers of the account, or null when no known provider serves its domain
     */
    ImapProvider createServerSettings(Account account);

    default ImapProvider resolveProvider(Account account) {
        return createServerSettings(account);
    }
}
