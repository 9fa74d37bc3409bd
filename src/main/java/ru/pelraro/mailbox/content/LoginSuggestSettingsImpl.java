package ru.pelraro.mailbox.content;

import java.util.List;

import ru.pelraro.auth.LoginSuggestFragment;

/**
 * Login suggestions as the configuration sets them: the account manager types and domains for
 * sign-in suggests.
 */
public class LoginSuggestSettingsImpl implements LoginSuggestFragment.LoginSuggestSettings {

    private final List<String> mAccountTypes;
    private final List<String> mDomains;

    public LoginSuggestSettingsImpl(Configuration configuration) {
        mAccountTypes = configuration.getAccountManagerTypesForSignInSuggests();
        mDomains = configuration.getDomainsForSignInSuggests();
    }

    @Override
    public List<String> getAccountTypes() {
        return mAccountTypes;
    }

    @Override
    public List<String> getDomains() {
        return mDomains;
    }
}
