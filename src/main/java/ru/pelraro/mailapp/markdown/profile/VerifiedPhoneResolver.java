/*
 * Answers "/profile/verified_phone" with the active account's stored verified phone number. It
 * reads the number through the wrapper that CompositeResolver shares.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Matcher;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.mailapp.markdown.variable.StringVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;

public class VerifiedPhoneResolver extends ContextResolver {

    private final AccountManagerWrapper authData;

    public VerifiedPhoneResolver(final Context context, final AccountManagerWrapper authData) {
        super("/profile/verified_phone", context);
        this.authData = authData;
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        final String phone = verifiedPhoneNumber();
        // Unlike the has-phone resolvers, it returns null rather than a placeholder when there is
        // no account or the number is empty. That lets CompositeResolver try the resolvers listed
        // after it.
        return !TextUtils.isEmpty(phone) ? new StringVariable(phone) : null;
    }

    private String verifiedPhoneNumber() {
        final Account account = getAccount();
        return account != null ? authData.getUserData(account, "account_verified_phone_number") : null;
    }
}
