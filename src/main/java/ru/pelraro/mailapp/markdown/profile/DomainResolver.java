/*
 * Answers "/profile/domain" with the domain that ImapDomainMatchInfo derives from the active
 * login.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.StringVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;
import ru.pelraro.mailbox.content.ImapDomainMatchInfo;

public class DomainResolver extends ContextResolver {

    public DomainResolver(final Context context) {
        super("/profile/domain", context);
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        // It never returns null, so the composite stops here for this path. With no active account
        // the value is an empty string.
        final Account account = getAccount();
        if (account != null) {
            String domain = ImapDomainMatchInfo.getDomainFromLogin(account.name);
            return new StringVariable(domain);
        } else {
            return new StringVariable("");
        }
    }

}
