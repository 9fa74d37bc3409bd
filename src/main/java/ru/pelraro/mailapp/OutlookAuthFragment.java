/*
 * Email service screen that hides the header and swaps the OUTLOOK, HOTMAIL and LIVE resources
 * returned by the base class for their _DIRECT variants, leaving any other value unchanged.
 * Authentication goes to the login handler as an AUTHENTICATE message whose type is always
 * OUTLOOK_OAUTH, whatever type the caller passed.
 */
package ru.pelraro.mailapp;

import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.Message;

public class OutlookAuthFragment extends BaseEmailServiceFragment {

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getHeaderView().setVisibility(View.GONE);
    }

    @Override
    protected EmailServiceResources.MailServiceResources resolveServiceResources(String login) {
        EmailServiceResources.MailServiceResources apiList = super.resolveServiceResources(login);
        // If the base class returns null, switching on it throws NullPointerException.
        switch (apiList) {
            case OUTLOOK:
                return EmailServiceResources.MailServiceResources.OUTLOOK_DIRECT;
            case HOTMAIL:
                return EmailServiceResources.MailServiceResources.HOTMAIL_DIRECT;
            case LIVE:
                return EmailServiceResources.MailServiceResources.LIVE_DIRECT;
            default:
                return apiList;
        }
    }

    @Override
    protected int getInvalidLoginMessageId() {
        // The error text comes from the resources chosen for the current login.
        return getMailServiceResources().getInvalidLoginTextId();
    }

    @Override
    protected void authenticateAccount(String mail, String password, Authenticator.Type type, Bundle extras) {
        Bundle b = new Bundle();
        b.putString(AccountManager.KEY_ACCOUNT_NAME, mail);
        b.putString(AccountManager.KEY_PASSWORD, password);
        b.putString("mailru_accountType", Authenticator.Type.OUTLOOK_OAUTH.toString());
        // The caller's extras are nested under extra_bundle rather than merged into the top-level
        // bundle.
        b.putBundle("extra_bundle", extras);

        getLoginHandler().onMessageHandle(new Message(Message.Id.AUTHENTICATE, b));
    }
}
