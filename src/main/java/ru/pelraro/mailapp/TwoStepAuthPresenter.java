package ru.pelraro.mailapp;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Two-step sign-in: the login is entered first, then the presenter picks the password step
 * (with or without restore link, with the SMS button before or after sign-in).
 */
public interface TwoStepAuthPresenter extends StateListener {

    interface View {
        enum Step {
            LOGIN,
            PASSWORD,
            PASSWORD_WITHOUT_RESTORE,
            PASSWORD_WITH_SMS,
            PASSWORD_WITH_SMS_REVERSED
        }

        void showLoginForm();

        void showPasswordForm();

        void showSmsForm();

        void showRestoreForm();

        void showLoginError(String login);

        void showPasswordError(String login);

        void showCodeError(String error);

        void showStep(Step step);

        void showStepWithMessage(String message, Step step);
    }

    /**
     * The screen's side: the flow is done and the sign-in can start.
     */
    interface ResultListener {
        void onFinished();
    }

    void attachView(View view);

    void setLogin(@Nullable String login);

    void onLoginEntered(String login);

    void onPasswordEntered(@Nullable String password);

    void onNextClicked();

    void onCancelClicked();

    void onCodeEntered();

    void onSmsRequested();

    void onRestoreClicked();

    void onBackPressed();

    void restoreState(@NonNull Bundle savingState);

    void saveState(@Nullable Bundle state);
}
