package ru.pelraro.auth;

import android.accounts.Account;

import java.util.List;

/**
 * Tells whether the device has accounts to suggest and hands them to the suggest fragment, which
 * picks those its settings allow.
 */
public class LoginSuggestChecker {

    private final LoginSuggestFragment mFragment;
    private final List<Account> mSource;

    public LoginSuggestChecker(LoginSuggestFragment fragment, List<Account> source) {
        mFragment = fragment;
        mSource = source;
    }

    public boolean hasSuggestions() {
        return mSource != null && !mSource.isEmpty();
    }

    public void refresh() {
        if (mFragment != null) {
            mFragment.setSuggestions(mSource);
        }
    }
}
