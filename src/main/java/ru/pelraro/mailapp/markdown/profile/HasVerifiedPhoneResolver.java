/*
 * Answers "/profile/has_verified_phone" from the active account's "account_has_verified_phone"
 * user data. It uses the account-manager wrapper that CompositeResolver shares.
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

public class HasVerifiedPhoneResolver extends ContextResolver {

    private final AccountManagerWrapper authData;

    HasVerifiedPhoneResolver(final Context context, final AccountManagerWrapper authData) {
        super("/profile/has_verified_phone", context);
        this.authData = authData;
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        return resolveHasVerifiedPhone();
    }

    /**
     * This follows the same three-way result as HasAnyPhoneResolver. A stored "true" or "TRUE"
     * gives true, any other non-empty text gives false, and no account or an empty value gives the
     * string "undefined", never null.
     */
    private VariableValue resolveHasVerifiedPhone() {
        final Account account = getAccount();
        if (account != null) {
            final String hasAnyPhone = authData.getUserData(account, "account_has_verified_phone");
            if (!TextUtils.isEmpty(hasAnyPhone)) {
                final boolean hasVerifiedPhoneBool = Boolean.parseBoolean(hasAnyPhone);
                return new BooleanVariable(hasVerifiedPhoneBool);
            }
        }
        return new StringVariable("undefined");
    }

}
