/*
 * A LoginActivity that supplies the fragment for each sign-in service and runs the SMS sign-in
 * itself. startAuthFlow takes the SMS account type and routes it by whether a code came in as the
 * password: with no code, SmsCodeRequest runs; with a code, SmsCodeConfirmRequest runs, followed
 * on success by AuthPhoneToken and storeSignedInAccount. Each step runs on the arbiter and is
 * observed on the main thread. Code-request results return to the screen as messages, while a
 * rejected code or a failed sign-in goes to the current fragment if it is a BaseActionDialog.
 */
package ru.pelraro.mailapp;

import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.BaseLoginScreenFragment;
import ru.pelraro.auth.EmailServiceResources;
import ru.pelraro.auth.LoginActivity;
import ru.pelraro.auth.LoginNavigator;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.auth.Message;
import ru.pelraro.auth.request.AuthPhoneToken;
import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.auth.request.SmsCodeConfirmRequest;
import ru.pelraro.auth.request.SmsCodeRequest;
import ru.pelraro.fragments.mailbox.LoginSuggestMailFragment;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

/**
 * The login screen the account authenticator opens (action ru.pelraro.auth.LOGIN): the service
 * chooser, then the service's login form. An SMS sign-in (the SMS login screen's AUTHENTICATE
 * messages) runs here: without a code it asks for one (SMS_CODE_REQUESTED /
 * SMS_CODE_REQUEST_FAILED go back to the screen), with a code it checks it and signs in with the
 * phone token the service answers.
 */
public class MailLoginActivity extends LoginActivity {

    /**
     * This key lives in the default shared preferences and is set once, the first time the intro
     * pages open.
     */
    private static final String PREF_MYCOM_TUTORIAL_SHOWN = "mycom_tutorial_shown";

    /**
     * The first my.com sign-in starts with the intro pages (TutorialFragment); their last page
     * asks for this sign-in again, which then opens its form.
     */
    @Override
    protected void loginMycom() {
        android.content.SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean(PREF_MYCOM_TUTORIAL_SHOWN, false)) {
            super.loginMycom();
            return;
        }
        // The flag is set before the intro pages open, so when their last page asks for this
        // sign-in again, the check above passes and the form opens.
        preferences.edit().putBoolean(PREF_MYCOM_TUTORIAL_SHOWN, true).apply();
        // The intro pages go on the back stack, so back returns to the previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.login_fragment_container, new TutorialFragment())
                .addToBackStack(null).commit();
    }

    @Override
    protected Fragment createServiceFragment(String serviceType) {
        // Another provider's mailbox gets the e-mail service form, which checks it over IMAP.
        if (EmailServiceResources.MailServiceResources.OTHER.getService().equals(serviceType)) {
            return new BaseEmailServiceFragment();
        }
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

    @Override
    protected void startAuthFlow(Bundle params) {
        // Any account type other than SMS follows the base flow unchanged.
        if (!Authenticator.Type.SMS.toString().equals(params.getString("mailru_accountType"))) {
            super.startAuthFlow(params);
            return;
        }
        Bundle smsParams = params.getBundle("extra_bundle");
        // The SMS code arrives as the password value, and a null value means the code has not been
        // requested yet.
        String code = params.getString(AccountManager.KEY_PASSWORD);
        if (code == null) {
            // A missing "request_call" value counts as false.
            requestSmsCode(smsParams.getString("sms_phone"), smsParams.getBoolean("request_call", false));
        } else {
            confirmSmsCode(smsParams.getString("sms_phone"), code);
        }
    }

    private void requestSmsCode(String phone, boolean call) {
        Context context = getApplicationContext();
        new SmsCodeRequest(context, phone, call)
                .execute(ArbiterProvider.getArbiter(context))
                .observe(ThreadSchedulers.mainThread(), new SmsObserver<CommandStatus<?>>() {
                    @Override
                    public void onDone(CommandStatus<?> result) {
                        // getData gives null for a result that is not OK, and that case is
                        // reported like an exception, with the code-request error text.
                        Bundle codeInfo = getData(result);
                        if (codeInfo == null) {
                            onSmsCodeRequestFailed(R.string.sms_auth_error_code_request);
                        } else {
                            onMessageHandle(new Message(Message.Id.SMS_CODE_REQUESTED, codeInfo));
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // This overrides SmsObserver's default, so a failed code request goes back
                        // to the screen as SMS_CODE_REQUEST_FAILED rather than as a sign-in error.
                        onSmsCodeRequestFailed(R.string.sms_auth_error_code_request);
                    }
                });
    }

    private void onSmsCodeRequestFailed(int errorMessage) {
        Bundle error = new Bundle();
        // Local failures carry a fixed errorCode of -1, with the string resource id as
        // errorMessage.
        error.putInt("errorCode", -1);
        error.putInt("errorMessage", errorMessage);
        onMessageHandle(new Message(Message.Id.SMS_CODE_REQUEST_FAILED, error));
    }

    private void confirmSmsCode(String phone, String code) {
        final Context context = getApplicationContext();
        new SmsCodeConfirmRequest(context, phone, code)
                .execute(ArbiterProvider.getArbiter(context))
                .observe(ThreadSchedulers.mainThread(), new SmsObserver<CommandStatus<?>>() {
                    @Override
                    public void onDone(CommandStatus<?> result) {
                        // This observer keeps the default onError, so an exception here is shown
                        // as a sign-in failure, while a non-OK answer counts as a wrong code.
                        SmsCodeConfirmRequest.Result confirmed = getData(result);
                        if (confirmed == null) {
                            onSmsCodeRejected();
                        } else {
                            signInWithPhoneToken(confirmed.getLogin(), confirmed.getPhoneToken());
                        }
                    }
                });
    }

    private void onSmsCodeRejected() {
        // The current fragment is told only when it is a BaseActionDialog; otherwise the result is
        // dropped.
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseActionDialog) {
            ((BaseActionDialog) fragment).hideProgress();
            ((BaseActionDialog) fragment).onInvalidCode();
        }
    }

    private void signInWithPhoneToken(final String login, String phoneToken) {
        Context context = getApplicationContext();
        new AuthPhoneToken(context, null, login, phoneToken)
                .execute(ArbiterProvider.getArbiter(context))
                .observe(ThreadSchedulers.mainThread(), new SmsObserver<Object>() {
                    @Override
                    public void onDone(Object result) {
                        AuthorizeRequestCommand.Result session = getData(result);
                        if (session == null) {
                            onSmsSignInFailed();
                        } else {
                            // The account is stored with no password, the SMS type and the session
                            // from the answer.
                            BaseLoginScreenFragment.storeSignedInAccount(MailLoginActivity.this, login, null,
                                    Authenticator.Type.SMS, session.getSession());
                        }
                    }
                });
    }

    private void onSmsSignInFailed() {
        Fragment fragment = getCurrentFragment();
        if (fragment instanceof BaseActionDialog) {
            ((BaseActionDialog) fragment).showError(getString(R.string.error_auth_failed), true);
        }
    }

    /**
     * Waits on the main thread for a step of the SMS sign-in; a failed request counts as a failed
     * step.
     */
    private abstract class SmsObserver<R> implements CommandFuture.CommandObserver<R> {

        <T> T getData(Object result) {
            // T is inferred from the caller's assignment target, so each step reads its own result
            // type from the same helper.
            return BaseLoginScreenFragment.getOkData(result);
        }

        /**
         * A cancelled step is ignored and leaves the screen as it is.
         */
        @Override
        public void onCancelled() {
        }

        @Override
        public void onError(Exception e) {
            onSmsSignInFailed();
        }
    }
}
