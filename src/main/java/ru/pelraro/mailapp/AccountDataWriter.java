/*
 * Collects user-data pairs for one account in memory and writes them only after the account has
 * been added. putValue returns the writer so calls can be chained. commit adds the account with
 * the given token type and a null bundle, then stores each pair as user data. If adding the
 * account fails, commit writes nothing and returns false.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import ru.pelraro.auth.AccountManagerWrapper;

public class AccountDataWriter {

    final Account account;
    final String authTokenType;
    private final AccountManagerWrapper accountManager;
    /**
     * This is a HashMap, so putting the same key twice keeps the last value, and the order of the
     * setUserData calls is not defined.
     */
    private final Map<String, String> values = new HashMap<>();

    public AccountDataWriter(AccountManagerWrapper accountManager, Account account, String authTokenType) {
        this.accountManager = accountManager;
        this.account = account;
        this.authTokenType = authTokenType;
    }

    public AccountDataWriter putValue(String key, String value) {
        values.put(key, value);
        return this;
    }

    public boolean commit() {
        if (accountManager.addAccount(account, authTokenType, (Bundle)null)) {
            for (Map.Entry<String, String> entry : values.entrySet()) {
                accountManager.setUserData(account, entry.getKey(), entry.getValue());
            }
            return true;
        }
        return false;
    }
}
