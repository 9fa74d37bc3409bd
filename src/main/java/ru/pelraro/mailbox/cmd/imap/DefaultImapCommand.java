package ru.pelraro.mailbox.cmd.imap;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.ImapDomainMatchInfo;

/**
 * Resolver for accounts already stored on the device: the auth type is the one saved with the
 * account, the servers come from the configuration by the account's domain.
 */
public class DefaultImapCommand implements ImapProviderResolver {

    private final Context mContext;

    public DefaultImapCommand(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public void onAccountAdded(Account account) {

    }

    @Override
    public void onAccountRemoved(Account account) {

    }

    @Override
    public Authenticator.Type getAuthType(Account account) {
        String type = Authenticator.getAccountManagerWrapper(mContext).getUserData(account, "type");
        return TextUtils.isEmpty(type) ? Authenticator.Type.getDefaultType() : Authenticator.Type.valueOf(type);
    }

    @Override
    public String getLogin(Account account, boolean fullLogin) {
        // Without fullLogin only the local part before "@" is given.
        int at = account.name.lastIndexOf('@');
        return fullLogin || at < 0 ? account.name : account.name.substring(0, at);
    }

    @Override
    public ImapProvider createServerSettings(Account account) {
        String providersInfo = ConfigurationRepository.from(mContext).getConfiguration().getProvidersInfo();
        return new ImapProviderBuilder().build(providersInfo, ImapDomainMatchInfo.getDomainFromLogin(account.name));
    }
}
