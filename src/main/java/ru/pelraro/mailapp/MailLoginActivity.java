package ru.pelraro.mailapp;

import android.support.v4.app.Fragment;

import ru.pelraro.auth.LoginActivity;
import ru.pelraro.auth.LoginNavigator;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.fragments.mailbox.LoginSuggestMailFragment;

/**
 * The login screen the account authenticator opens (action ru.pelraro.auth.LOGIN): the service
 * chooser, then the service's login form.
 */
public class MailLoginActivity extends LoginActivity {

    @Override
    protected Fragment createServiceFragment(String serviceType) {
        return new MailLoginFragment();
    }

    @Override
    protected LoginNavigator createServiceChooserFragment() {
        return new ServiceChooserFragment();
    }

    @Override
    protected Fragment createMycomFragment() {
        return new SmsLoginFragment();
    }

    @Override
    protected Fragment createGoogleFragment() {
        return new GoogleAccountPickerFragment();
    }

    @Override
    protected Fragment createMicrosoftFragment() {
        return new OutlookAuthFragment();
    }

    @Override
    protected LoginSuggestFragment createLoginSuggestFragment() {
        return new LoginSuggestMailFragment();
    }
}
