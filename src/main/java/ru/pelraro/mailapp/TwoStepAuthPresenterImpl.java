/*
 * Drives a multi-step login screen. It keeps the current step and the validated login, tells the
 * attached view which form or step to show, and logs analytics events for user actions. A typed
 * login is first normalized and checked as an email address. An OAuth login ends the flow through
 * the result listener, a login on a known domain is handed to AuthMethodResolver with this
 * presenter as its callback, and any other login goes straight to a password step. attachView must
 * run before any method that touches the view, and every event is skipped when the context is
 * AnalyticsAware.
 */
package ru.pelraro.mailapp;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AuthMethodResolver;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseLoginScreenFragment;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.RuMailAccountFilter;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.content.Configuration;

public class TwoStepAuthPresenterImpl implements AuthMethodResolver.Callback, TwoStepAuthPresenter, StateListener {

    private final Context context;
    private TwoStepAuthPresenter.View view;
    /**
     * Starts at LOGIN and is changed only by showStep, goBackToLogin and saveState; events report
     * it as their "step" parameter.
     */
    private View.Step currentStep = View.Step.LOGIN;
    private ResultListener callbacks;
    /**
     * Null until a login passes the email check in onLoginEntered or is read back by saveState; an
     * invalid login leaves it unchanged.
     */
    private String enteredLogin;

    TwoStepAuthPresenterImpl(Context context, ResultListener callbacks) {
        this.context = context;
        this.callbacks = callbacks;
    }

    @Override
    public void attachView(TwoStepAuthPresenter.View view) {
        this.view = view;
    }

    @Analytics
    @Override
    public void onPasswordEntered(@Nullable final String password) {
        view.showLoginError(getEnteredLogin());
        final Context context = getContext();
        // LinkedHashMap keeps insertion order, so the event parameters appear in the order they
        // are put.
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("RestorePassword"));
        params.put("step", String.valueOf(getCurrentStep()));
        // The login and the password each get their own checker, and the value each check returns
        // is what goes into the event parameters.
        BaseLoginScreenFragment.InputChecker emailChecker = new BaseLoginScreenFragment.InputChecker();
        params.put("withemail", String.valueOf(emailChecker.check(getEnteredLogin())));
        final boolean isEmailCorrect = emailChecker.isCorrect();
        BaseLoginScreenFragment.InputChecker passwordChecker = new BaseLoginScreenFragment.InputChecker();
        params.put("passwError", String.valueOf(passwordChecker.check(password)));
        // The event is logged when either the login check or the password check fails; only both
        // passing suppresses it.
        boolean isInputCorrect = isEmailCorrect && passwordChecker.isCorrect();
        if (!(context instanceof AnalyticsAware) && !isInputCorrect) {
            AnalyticsTracker.from(context).logEvent("Login_Action", params);
        }
    }

    @Analytics
    @Override
    public void onCancelClicked() {
        view.showLoginForm();
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("click"));
        params.put("step", String.valueOf(getCurrentStep()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("CreateMailAcc_Action", params);
        }
    }

    @Analytics
    @Override
    public void onCodeEntered() {
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("missclick"));
        params.put("step", String.valueOf(getCurrentStep()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("Login_Action", params);
        }
    }

    @Analytics
    @Override
    public void onFinished() {
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf("invalid_login_or_password"));
        params.put("step", String.valueOf(getCurrentStep()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("Login_Error", params);
        }
    }

    @Analytics
    @Override
    public void onProgress(int state) {
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("step", String.valueOf(getCurrentStep()));
        params.put("Error", String.valueOf(state));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("Login_Error", params);
        }
    }

    @Override
    public void setLogin(@Nullable String login) {
        // A non-empty login runs the full flow as if it had been typed, including its signin
        // event. Null or empty only redraws the current step, which also logs a PassAuth_View
        // event.
        if(!TextUtils.isEmpty(login)) {
            onLoginEntered(login);
        } else {
            showStep(currentStep);
        }
    }

    @Analytics
    @Override
    public void onLoginEntered(String login) {
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("signin"));
        params.put("step", String.valueOf(getCurrentStep()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("Login_Action", params);
        }
        // Normalizing before validation lets a bare name pass the email check: "user" becomes
        // "user" plus the default domain.
        login = normalizeLogin(login);
        if(Authenticator.EmailValidator.isValid(login)) {
            this.enteredLogin = login;
            // Only whether the resolved type is OAuth matters here; it is resolved with a null
            // bundle and a null third argument.
            boolean loginIsInAccessPrivate = Authenticator.resolveType(login, (Bundle)null, null).isOAuth();
            if (loginIsInAccessPrivate) {
                // OAuth logins leave this presenter through callbacks.onFinished without showing
                // any step.
                startOAuthLogin();
            } else {
                if (RuMailAccountFilter.isKnownDomain(login)) {
                    view.showSmsForm();
                    // The SMS form is shown while the resolver works; the next step is chosen when
                    // it calls back into this presenter.
                    new AuthMethodResolver(context).resolve(login, this);
                } else {
                    // Logins on unknown domains skip method resolution and get a password step
                    // without the restore option.
                    showStep(View.Step.PASSWORD_WITHOUT_RESTORE);
                }
            }
        } else {
            // A login that fails validation keeps the step unchanged and logs an
            // invalid_login_or_password error.
            showLoginError();
        }
    }

    private void startOAuthLogin() {
        callbacks.onFinished();
    }

    private String normalizeLogin(String login) {
        // Null, empty or already qualified logins pass through unchanged; otherwise the default
        // domain is appended and the view is given the completed address.
        if (TextUtils.isEmpty(login) || login.contains("@")) {
            return login;
        } else {
            String defaultLogin = login + EmailServiceResources.MailServiceResources.MAILRU_DEFAULT.getDefaultDomain();
            view.showPasswordError(defaultLogin);
            return defaultLogin;
        }
    }

    @Analytics
    @Override
    public void onNextClicked() {
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("signin"));
        params.put("step", String.valueOf(getCurrentStep()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("Login_Action", params);
        }
    }

    @Analytics
    @Override
    public void onSmsRequested() {
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("type", String.valueOf("system"));
        params.put("step", String.valueOf(getCurrentStep()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("AuthNavigationBack_Action", params);
        }
        goBackToLogin();
    }

    @Analytics
    @Override
    public void onRestoreClicked() {
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("type", String.valueOf("toolbar"));
        params.put("step", String.valueOf(getCurrentStep()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("AuthNavigationBack_Action", params);
        }
        goBackToLogin();
    }

    @Keep
    private View.Step getCurrentStep() {
        return currentStep;
    }

    private void goBackToLogin() {
        // On LOGIN there is no earlier step, so the view shows its password form and the step
        // stays LOGIN. From any other step the step resets to LOGIN and is shown with the entered
        // login.
        switch (currentStep) {
            case LOGIN:
                view.showPasswordForm();
                break;
            default:
                currentStep = View.Step.LOGIN;
                view.showStepWithMessage(getEnteredLogin(), View.Step.LOGIN);
                break;
        }
    }

    @Override
    public void restoreState(@NonNull Bundle savingState) {
        // Writes the step under "step" and the entered login under "login", as the read side
        // expects.
        savingState.putSerializable("step", currentStep);
        savingState.putString("login", enteredLogin);
    }

    @Override
    public void saveState(@Nullable Bundle state) {
        // A null bundle keeps the defaults (LOGIN and no login). A bundle lacking the keys sets
        // both fields to null, because getSerializable and getString return null for missing keys.
        // The keys are the ones restoreState writes.
        if (state != null) {
            currentStep = (View.Step) state.getSerializable("step");
            enteredLogin = state.getString("login");
        }
    }

    @Analytics
    @Override
    public void onBackPressed() {
        view.showCodeError(getEnteredLogin());
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("action", String.valueOf("click"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("OneTimeCode_Action", params);
        }
    }

    public Context getContext() {
        return context;
    }

    @Keep
    String getEnteredLogin() {
        return enteredLogin;
    }

    @Override
    public void onPasswordSelected() {
        view.showRestoreForm();
        showStep(View.Step.PASSWORD);
    }

    @Override
    public void onSmsSelected() {
        view.showRestoreForm();
        // The configured button position picks the SMS step variant: TOP gives PASSWORD_WITH_SMS,
        // and any other value gives PASSWORD_WITH_SMS_REVERSED.
        if (ConfigurationRepository.from(getContext()).getConfiguration().getTwoStepAuth().getLoginButtonPosition() == Configuration.TwoStepAuth.LoginButtonPosition.TOP) {
            showStep(View.Step.PASSWORD_WITH_SMS);
        } else {
            showStep(View.Step.PASSWORD_WITH_SMS_REVERSED);
        }
    }

    @Analytics
    private void showStep(View.Step step) {
        // The step is stored before drawing and logging, so both the event and later
        // getCurrentStep calls report the new step.
        currentStep = step;
        view.showStepWithMessage(enteredLogin, step);
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("serviceType", String.valueOf("MAILRU"));
        params.put("step", String.valueOf(step));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("PassAuth_View", params);
        }
    }

    @Override
    public void onCancel() {
        // Cancelling method resolution redraws the current step and logs it as an invalid login.
        view.showRestoreForm();
        showLoginError();
    }

    @Analytics
    private void showLoginError() {
        // Redraws the step without changing it, then logs the error event for that same step.
        view.showStep(currentStep);
        final Context context = getContext();
        final Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf("invalid_login_or_password"));
        params.put("step", String.valueOf(getCurrentStep()));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).logEvent("Login_Error", params);
        }
    }

    @Override
    public void onPasswordRetry() {
        // Behaves the same as onPasswordSelected: the restore form is shown, then the plain
        // PASSWORD step.
        view.showRestoreForm();
        showStep(View.Step.PASSWORD);
    }
}
