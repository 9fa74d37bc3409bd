/*
 * Start-up step: initialises the authenticator with false, then builds an account-manager wrapper
 * from the application and stores it there.
 */
package ru.pelraro;

import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;

class AuthenticatorSetUp implements MailApplication.SetUpStep {

    @Override
    public void setUp(MailApplication context) {
        Authenticator.init(false);
        final AccountManagerWrapper accountManagerWrapper = Authenticator.createWrapper(context);
        context.setAccountManagerWrapper(accountManagerWrapper);
    }
}
