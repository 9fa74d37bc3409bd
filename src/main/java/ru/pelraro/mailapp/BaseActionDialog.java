package ru.pelraro.mailapp;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.Message;
import ru.pelraro.auth.MessageListener;

/**
 * Base of a service's own login screen (e.g. SMS login): a code/password field and an error line.
 * Sign-in requests go to the login screen as AUTHENTICATE messages; the screen's answers come
 * back through onMessageHandle.
 */
public abstract class BaseActionDialog extends Fragment implements MessageListener {

    private EditText mPasswordView;
    private TextView mErrorView;

    protected abstract String getAnalyticsName();

    /**
     * The domain of the service's accounts.
     */
    protected abstract String getDomain();

    protected abstract void requestInitialFocus();

    public abstract void onInvalidCode();

    @Override
    public void onResume() {
        super.onResume();
        requestInitialFocus();
    }

    protected void setPasswordView(EditText passwordView) {
        mPasswordView = passwordView;
    }

    protected EditText getPasswordView() {
        return mPasswordView;
    }

    protected void setErrorView(TextView errorView) {
        mErrorView = errorView;
    }

    protected TextView getErrorView() {
        return mErrorView;
    }

    protected EmailServiceResources.MailServiceResources getServiceResources() {
        return EmailServiceResources.MailServiceResources.fromAccount("@" + getDomain());
    }

    protected void setLogo(View root, int logoResId) {
        ImageView logo = (ImageView) root.findViewById(R.id.logo);
        logo.setImageResource(logoResId);
        logo.setVisibility(View.VISIBLE);
    }

    protected void focusView(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The login the screen was opened for ("add_account_login"), or null.
     */
    protected String getExtraLogin() {
        return getArguments() == null ? null : getArguments().getString("add_account_login");
    }

    /**
     * Fills the form from the login the screen was opened for.
     */
    protected void fillViewFromExtras() {
    }

    /**
     * Asks the login screen to sign in; the service's sign-in has no native form, so it goes to
     * its web page.
     */
    protected void startAuth(String login, String password, Authenticator.Type type, Bundle params) {
        showProgress();
        Bundle args = new Bundle();
        args.putString(AccountManager.KEY_ACCOUNT_NAME, login);
        args.putString(AccountManager.KEY_PASSWORD, password);
        args.putString("mailru_accountType", type.toString());
        args.putBoolean("use_native", false);
        args.putBundle("extra_bundle", params);
        ((MessageListener) getActivity()).onMessageHandle(new Message(Message.Id.AUTHENTICATE, args));
    }

    public void startRegistration(Bundle params) {
        ((MessageListener) getActivity()).onMessageHandle(new Message(Message.Id.START_DOREGISTRATION, params));
    }

    @Override
    public void onMessageHandle(Message message) {
    }

    protected void setError(String message) {
        mErrorView.setText(message);
        mErrorView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the error; with hideProgress the progress shown for the request is hidden too.
     */
    protected void showError(String message, boolean hideProgress) {
        if (hideProgress) {
            hideProgress();
        }
        setError(message);
    }

    private void showProgress() {
        setProgressVisible(true);
    }

    protected void hideProgress() {
        setProgressVisible(false);
    }

    private void setProgressVisible(boolean visible) {
        View overlay = getActivity() == null ? null : getActivity().findViewById(R.id.progress_overlay);
        if (overlay != null) {
            overlay.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
