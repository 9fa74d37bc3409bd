package ru.pelraro.mailapp.markdown.profile;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.mailapp.markdown.variable.StringVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;

/**
 * Resolves "/account/{key}" to the active account's user data stored under that key. With no
 * active account or no stored value the result is null, so later resolvers still get a turn.
 */
public class AccountVariableResolver extends ContextResolver {

    private final AccountManagerWrapper authData;

    public AccountVariableResolver(final Context context, final AccountManagerWrapper authData) {
        super("/account/(\\w+)", context);
        this.authData = authData;
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        final Account account = getAccount();
        if (account == null) {
            return null;
        }
        final String value = authData.getUserData(account, matcher.group(1));
        return value != null ? new StringVariable(value) : null;
    }
}
