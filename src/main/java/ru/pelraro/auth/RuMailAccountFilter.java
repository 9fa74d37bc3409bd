/*
 * Filters the device accounts of Authenticator.ACCOUNT_TYPE, read through the account manager
 * wrapper taken at construction, down to those whose login passes isKnownDomain.
 */
package ru.pelraro.auth;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the accounts of the service's own mailboxes: a login with a domain that no outside
 * provider (see {@link EmailServiceResources}) claims and that signs in with a password.
 */
public class RuMailAccountFilter {

    private final AccountManagerWrapper mAccountManager;

    public RuMailAccountFilter(Context context) {
        mAccountManager = Authenticator.getAccountManagerWrapper(context);
    }

    public static boolean isKnownDomain(String login) {
        if (TextUtils.isEmpty(Authenticator.getDomainFromLogin(login))) {
            return false;
        }
        return EmailServiceResources.MailServiceResources.fromAccount(login)
                == EmailServiceResources.MailServiceResources.OTHER
                && Authenticator.resolveType(login, (Bundle) null, null) == Authenticator.Type.DEFAULT;
    }

    public boolean isRuMailAccount(String login) {
        return isKnownDomain(login);
    }

    public List<Account> getRuMailAccounts() {
        List<Account> result = new ArrayList<>();
        // The result keeps the wrapper's order, and is an empty list when no account qualifies.
        for (Account account : mAccountManager.getAccountsByType(Authenticator.ACCOUNT_TYPE)) {
            if (isRuMailAccount(account.name)) {
                result.add(account);
            }
        }
        return result;
    }

    public AccountManagerWrapper getAuthenticator() {
        return mAccountManager;
    }
}
