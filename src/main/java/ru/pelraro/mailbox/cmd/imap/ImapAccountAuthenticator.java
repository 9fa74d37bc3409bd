/*
 * Supplies IMAP account settings from values fixed when the object is built. The auth type and
 * login given to the constructor are returned for every account. Server settings are built fresh
 * on each call from the current configuration and the domain of the account name. Adding or
 * removing an account does nothing here.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.ImapDomainMatchInfo;

public class ImapAccountAuthenticator implements ImapProviderResolver {
    private final Authenticator.Type authType;
    private final String login;
    private final ConfigurationRepository configurationProvider;

    public ImapAccountAuthenticator(ConfigurationRepository configurationProvider, Authenticator.Type authType, String login) {
        this.authType = authType;
        this.login = login;
        this.configurationProvider = configurationProvider;
    }

    @Override
    public void onAccountAdded(Account account) {

    }

    @Override
    public void onAccountRemoved(Account account) {

    }

    @Override
    public Authenticator.Type getAuthType(Account account) {
        // The account argument is ignored, so every account handled by this instance reports the
        // same auth type.
        return authType;
    }

    @Override
    public String getLogin(Account account, boolean fullLogin) {
        // Both arguments are ignored, so the login is the same whether or not a full login is
        // asked for.
        return login;
    }

    @Override
    public ImapProvider createServerSettings(Account account) {
        Configuration configuration = configurationProvider.getConfiguration();
        // The domain comes from the account name, not from the stored login field, so the two may
        // differ. The configuration is read on each call, so later configuration changes are
        // picked up.
        String domainFromLogin = ImapDomainMatchInfo.getDomainFromLogin(account.name);
        return new ImapProviderBuilder().build(configuration.getProvidersInfo(), domainFromLogin);
    }
}
