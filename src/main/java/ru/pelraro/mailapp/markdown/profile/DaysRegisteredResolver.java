/*
 * Answers "/profile/days_registered" with the days between the account's stored registration time
 * and now. The value is read fresh from account user data on each call.
 */
package ru.pelraro.mailapp.markdown.profile;

import android.accounts.Account;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.regex.Matcher;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.markdown.variable.IntVariable;
import ru.pelraro.mailapp.markdown.variable.VariableValue;
import ru.pelraro.utils.TimeUtils;

public class DaysRegisteredResolver extends ContextResolver {

    DaysRegisteredResolver(final Context context) {
        super("/profile/days_registered", context);
    }

    @Nullable
    @Override
    protected VariableValue resolve(final Matcher matcher) {
        // The day count from TimeUtils is cast from long to int.
        final long daysRegistered = TimeUtils.daysBetween(registrationTimeMillis(), System.currentTimeMillis());
        return new IntVariable((int) daysRegistered);
    }

    /**
     * The stored value is seconds as a decimal string, so "1500000000" becomes 1500000000000 ms.
     * It returns 0 when no account is active or the value is empty. A non-numeric value makes
     * Long.parseLong throw NumberFormatException, which leaves resolve uncaught.
     */
    private long registrationTimeMillis() {
        final AccountManagerWrapper authData = Authenticator.getAccountManagerWrapper(getContext());
        final Account account = getAccount();
        if (account != null) {
            final String regDateStr = authData.getUserData(account, "account_reg_date");
            if (!TextUtils.isEmpty(regDateStr)) {
                final long regDateSec = Long.parseLong(regDateStr);
                return regDateSec * 1000L;
            }
        }
        return 0L;
    }
}
