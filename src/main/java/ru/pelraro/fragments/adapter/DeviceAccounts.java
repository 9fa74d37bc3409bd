package ru.pelraro.fragments.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Patterns;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.auth.Authenticator;

/**
 * Names of the accounts other apps keep on the device, used to prefill the login of an account
 * being added.
 */
public final class DeviceAccounts {

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private DeviceAccounts() {
    }

    /**
     * Logins of the device's Google accounts.
     */
    public static Set<String> getGoogleAccounts(Context context) {
        Set<String> result = new LinkedHashSet<>();
        for (Account account : Authenticator.getAccountManagerWrapper(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            result.add(account.name);
        }
        return result;
    }

    /**
     * E-mail addresses of the device accounts of other mail services (this app's own accounts
     * left out); the caller picks the ones of the domains it wants.
     */
    public static Set<String> getFreeEmailAccounts(Context context) {
        Set<String> result = new LinkedHashSet<>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (!Authenticator.ACCOUNT_TYPE.equals(account.type) && account.name != null
                    && Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                result.add(account.name);
            }
        }
        return result;
    }
}
