/*
 * Answers "/profile/has_any_phone" from the active account's "account_has_any_phone" user data. It
 * uses the account-manager wrapper that CompositeResolver shares.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Matcher;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.mailapp.markdown.variable.BooleanVariable;
import ru.pelraro.mailapp.markdown.variable.StringVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;

public class HasAnyPhoneResolver extends ContextResolver {

    private final AccountManagerWrapper authData;

    HasAnyPhoneResolver(final Context context, final AccountManagerWrapper authData) {
        super("/profile/has_any_phone", context);
        this.authData = authData;
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        return resolveHasAnyPhone();
    }

    /**
     * Returns a BooleanVariable when a value is stored. It returns a StringVariable "undefined"
     * when no account is active or the value is empty, which keeps unknown distinct from false.
     * Boolean.parseBoolean gives true only for "true" in any case, so other text such as "1"
     * yields false.
     */
    private VariableValue resolveHasAnyPhone() {
        final Account account = getAccount();
        if (account != null) {
            final String hasAnyPhone = authData.getUserData(account,
                    "account_has_any_phone");
            if (!TextUtils.isEmpty(hasAnyPhone)) {
                final boolean hasAnyPhoneBool = Boolean.parseBoolean(hasAnyPhone);
                return new BooleanVariable(hasAnyPhoneBool);
            }
        }
        return new StringVariable("undefined");
    }

}
