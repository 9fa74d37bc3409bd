/*
 * Builds a service login form: once the view exists it keeps the header, picks service resources
 * from the initial login, wires the sign-in button to submitLogin and fills in a given password.
 * submitLogin checks the entered login, picks resources for it again and passes login, password,
 * resolved type and the fragment's arguments to authenticateAccount. That method reuses, or adds
 * without a view, an AuthCheckFragment under a fixed tag and hands it the request. Subclasses can
 * change the resource lookup, the invalid-login message and the handler.
 */
package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseLoginScreenFragment;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.MessageListener;

/**
 * Login form of one mail service (the "EMAIL_SERVICE_TYPE" argument): a header with the service,
 * login and password. An invalid login shows the service's message; a valid one is signed in.
 */
public class BaseEmailServiceFragment extends BaseLoginScreenFragment {

    /**
     * A fixed tag lets a later submit find the AuthCheckFragment already added, rather than adding
     * a second one.
     */
    private static final String AUTH_CHECK_TAG = "auth_check_fragment_tag";

    private View mHeaderView;
    private EmailServiceResources.MailServiceResources mMailServiceResources;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeaderView = view.findViewById(R.id.header);
        // Based on the login the screen opened with; submitLogin replaces it once a valid login is
        // entered.
        mMailServiceResources = resolveServiceResources(initialLogin);
        view.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });
        // An empty or null password leaves the field as it is.
        if (!TextUtils.isEmpty(password)) {
            passwordInput.setText(password);
        }
    }

    protected View getHeaderView() {
        return mHeaderView;
    }

    protected EmailServiceResources.MailServiceResources getMailServiceResources() {
        return mMailServiceResources;
    }

    protected EmailServiceResources.MailServiceResources resolveServiceResources(String login) {
        return EmailServiceResources.MailServiceResources.fromAccount(login);
    }

    @StringRes
    protected int getInvalidLoginMessageId() {
        return R.string.invalid_email;
    }

    protected MessageListener getLoginHandler() {
        return (MessageListener) getActivity();
    }

    @Override
    protected void submitLogin() {
        String mail = getEnteredLogin();
        if (!Authenticator.EmailValidator.isValid(mail)) {
            // The entered login is the format argument of the message, so the text can quote what
            // the user typed.
            showInputError(getString(getInvalidLoginMessageId(), mail));
            return;
        }
        // Picked again so getMailServiceResources matches the login being submitted rather than
        // the initial one.
        mMailServiceResources = resolveServiceResources(mail);
        authenticateAccount(mail, passwordInput.getText().toString(),
                Authenticator.resolveType(mail, null, null), getArguments());
    }

    /**
     * Signs in with the form's login and password: first as an IMAP account of the login's
     * provider (AuthCheckFragment); a login no known provider serves goes on to the regular
     * sign-in.
     */
    protected void authenticateAccount(String mail, String password, Authenticator.Type type, Bundle extras) {
        FragmentManager fragmentManager = getFragmentManager();
        AuthCheckFragment authCheck = (AuthCheckFragment) fragmentManager.findFragmentByTag(AUTH_CHECK_TAG);
        // The mail and extras given to newInstance only apply when the fragment is created; a
        // reused one gets the new values through authenticate.
        if (authCheck == null) {
            authCheck = AuthCheckFragment.newInstance(mail, extras);
            // Committing now attaches the fragment before authenticate runs, and the state-loss
            // variant does not throw after the state has been saved.
            fragmentManager.beginTransaction().add(authCheck, AUTH_CHECK_TAG).commitNowAllowingStateLoss();
        }
        authCheck.authenticate(mail, password, type, extras);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.email_service_login;
    }

    @Override
    protected String getAccountType() {
        // Null when there are no arguments or the key is absent.
        return getArguments() == null ? null : getArguments().getString("mailru_accountType");
    }
}
