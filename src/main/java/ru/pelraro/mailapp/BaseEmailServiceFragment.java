package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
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

    private View mHeaderView;
    private EmailServiceResources.MailServiceResources mMailServiceResources;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mHeaderView = view.findViewById(R.id.header);
        mMailServiceResources = resolveServiceResources(initialLogin);
        view.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitLogin();
            }
        });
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
            showInputError(getString(getInvalidLoginMessageId()));
            return;
        }
        mMailServiceResources = resolveServiceResources(mail);
        authenticateAccount(mail, passwordInput.getText().toString(),
                Authenticator.resolveType(mail, null, null), getArguments());
    }

    /**
     * Signs in with the form's login and password.
     */
    protected void authenticateAccount(String mail, String password, Authenticator.Type type, Bundle extras) {
        startLogin();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.email_service_login;
    }

    @Override
    protected String getAccountType() {
        return getArguments() == null ? null : getArguments().getString("mailru_accountType");
    }
}
