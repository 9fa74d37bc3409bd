/*
 * Answers "/profile/verified_phone_operator_code" with the operator code stored in the active
 * account's user data. It fetches its own account-manager wrapper on each call rather than using
 * the shared one.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.markdown.variable.StringVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;

public class VerifiedPhoneOperatorResolver extends ContextResolver {

    VerifiedPhoneOperatorResolver(final Context context) {
        super("/profile/verified_phone_operator_code", context);
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        return new StringVariable(operatorCode());
    }

    private String operatorCode() {
        final AccountManagerWrapper authData = Authenticator.getAccountManagerWrapper(getContext());
        final Account account = getAccount();
        String operator = null;
        if (account != null) {
            operator = authData.getUserData(account, "account_verified_phone_operator");
        }
        // A missing account or a missing value becomes an empty string, so resolve never returns
        // null for this path.
        return operator == null ? "" : operator;
    }

}
