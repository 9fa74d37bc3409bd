/*
 * Supplies login suggest settings built from the app configuration and keeps them current.
 * getSuggestSettings returns settings for the current configuration and registers a listener on
 * the configuration future. That listener rebuilds the settings on each update delivered on the
 * main thread. The listener is unregistered in onDetach.
 */
package ru.pelraro.fragments.mailbox;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.config.ConfigurationLoadCallback;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.LoginSuggestSettingsImpl;
import ru.pelraro.utils.Locator;

public class LoginSuggestMailFragment extends LoginSuggestFragment {

    private final ConfigurationLoadCallback configListener = new ConfigurationLoadCallback() {
        @Override
        public void onConfigurationUpdated(Configuration configuration) {
            updateSuggestSettings(new LoginSuggestSettingsImpl(configuration));
        }
    };

    @Override
    protected Authenticator.Type getAuthenticatorType(String accountName) {
        Configuration configuration = ConfigurationRepository.from(getContext()).getConfiguration();
        // The type is resolved from the account name, a null second argument, and the
        // configuration's getNewLoginSuppressedOauth value.
        return Authenticator.resolveType(accountName, null, configuration.getNewLoginSuppressedOauth());
    }

    @Override
    public LoginSuggestSettings getSuggestSettings() {
        ConfigurationRepository provider = Locator.from(getContext()).locate(ConfigurationRepository.class);
        provider.getConfigurationFuture().observe(ThreadSchedulers.mainThread(), configListener);
        // Returns settings for the configuration as it is now; later changes arrive through
        // configListener.
        return new LoginSuggestSettingsImpl(provider.getConfiguration());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        configListener.unregister();
    }

}
