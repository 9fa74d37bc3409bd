/*
 * Phone-number login dialog that works in two stages. The user enters a phone number and asks for
 * an SMS code or a call, then types the code, which is submitted automatically once its length
 * reaches the size the server reported. Requests go through startAuth with Authenticator.Type.SMS.
 * Replies arrive as Messages handled by SmsMessageCallback, which stores the code size, wait time
 * and normalized phone and switches the layout to code input. CounterTextView counts down each
 * wait and then reveals the call or support option. The code-input state is saved and restored
 * across recreation.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.StubContext;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.Message;
import ru.pelraro.auth.MessageCallback;
import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.registration.validator.PhoneNumberValidator;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.ConnectionUtils;
import ru.pelraro.utils.PhoneUtils;
import ru.pelraro.widget.PhoneEditor;

@LogConfig(logLevel = Level.D, logTag = "SmsLoginActivity")
public class SmsLoginFragment extends BaseActionDialog {

    private static final Log log = Log.getLog(SmsLoginFragment.class);

    private View rootView;
    private PhoneEditor phoneEditor;
    private CounterTextView infoCounter;
    private View requestCallView;
    private View requestCodeLayout;
    private View passwordLayout;
    private View supportView;
    private View requestCodeButton;
    /**
     * Zero means no code info has arrived yet, and auto-submit stays off while it is zero.
     */
    private int smsCodeLength;
    private int smsCodeWait;
    /**
     * The server-normalized number from the code reply, used for the login request. It is separate
     * from the editor's text.
     */
    private String phone;

    private PhoneLengthListener phoneListener;
    /**
     * Stops the same full-length code from being submitted again by further text-change callbacks.
     */
    private boolean codeSubmitted;
    /**
     * Set when a call is requested, so the next code-info reply clears it instead of opening code
     * input.
     */
    private boolean requestCallMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Restores only when code input was showing. The countdown restarts from the full saved wait,
     * not from the time that was left.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("code_input", false)) {
                smsCodeLength = savedInstanceState.getInt("sms_code_length", 0);
                smsCodeWait = savedInstanceState.getInt("sms_code_wait", 0);
                phone = savedInstanceState.getString("sms_code_phone");
                showCodeInput();
            }
        }
    }

    @Nullable
    @Override
    @Analytics
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.sms_authorization, container, false);
        setupPasswordWatcher(rootView);
        phoneEditor = (PhoneEditor) rootView.findViewById(R.id.phone);
        Drawable drawable = getContext().getDrawable(R.drawable.ic_login_phone);
        phoneEditor.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        phoneListener = new PhoneLengthListener();
        phoneEditor.setPhoneTextLengthChangedListener(phoneListener);
        setErrorView((TextView) rootView.findViewById(R.id.error_login));
        requestCodeLayout = rootView.findViewById(R.id.request_code_layout);
        passwordLayout = rootView.findViewById(R.id.password_layout);
        requestCallView = rootView.findViewById(R.id.request_call);

        supportView = rootView.findViewById(R.id.support);
        infoCounter = (CounterTextView) rootView.findViewById(R.id.info_counter_label);

        bindButtons(rootView);
        // The logo is shown only when the service resources ask for it.
        if (getServiceResources().showLogo()) {
            setLogo(rootView, getServiceResources().getLogoResourceId());
        }
        // If the extras carry an account with a stored phone, this sends an SMS request
        // immediately without a tap, on first creation only.
        if (savedInstanceState == null) {
            fillViewFromExtras();
        }
        // On first creation savedInstanceState is null, so only the extras apply. On recreation
        // only the saved state applies.
        restoreState(savedInstanceState);
        ContextWrapper context;
        // When the fragment is not added, a StubContext stands in and the analytics event is
        // skipped. The same pattern repeats in each analytics method below.
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new StubContext();
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        if (!(context instanceof StubContext)) {
            AnalyticsTracker.from(context).sendEvent("LoginMycom_View", parameters);
        }
        return rootView;
    }

    @Override
    protected void requestInitialFocus() {
        focusView(phoneEditor);
    }

    private void bindButtons(View rootView) {
        View requestCall = rootView.findViewById(R.id.request_call_button);
        requestCall.setOnClickListener(new RequestCallClickListener());
        View supportButton = rootView.findViewById(R.id.support_button);
        supportButton.setOnClickListener(new SupportClickListener());
        requestCodeButton = rootView.findViewById(R.id.request_code);
        // The listener is attached only when the layout contains the request code button.
        if (requestCodeButton != null) {
            requestCodeButton.setOnClickListener(new RequestCodeClickListener());
        }
    }

    private void setupPasswordWatcher(View rootView) {
        super.setPasswordView((EditText) rootView.findViewById(R.id.password));
        getPasswordView().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String password = s.toString();
                // Example with a size of 6: typing the sixth character sets codeSubmitted and
                // submits. Any later change resets the flag, so reaching 6 characters again
                // submits again.
                if (smsCodeLength == 0 || password.length() != smsCodeLength || codeSubmitted) {
                    codeSubmitted = false;
                } else {
                    codeSubmitted = true;
                    submitCode();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    protected String getAnalyticsName() {
        return "LoginMycom";
    }

    @Override
    protected String getDomain() {
        return "my.com";
    }

    private void updateRequestCodeState() {
        // Enables the request code button according to the last phone validation result.
        requestCodeButton.setEnabled(phoneListener.valid);
    }

    private class SupportClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Intent supportLink = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.support_url)));
            startActivity(supportLink);
        }
    }

    private class RequestCallClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onRequestCallClick();
        }
    }

    private class RequestCodeClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onRequestCodeClick();
        }
    }

    /**
     * Validates the entered phone first. On an error, the editor gets focus with the cursor at the
     * end and the message is shown.
     */
    private void onRequestCodeClick() {
        PhoneNumberValidator validator = new PhoneNumberValidator(getActivity());
        UserDataValidator.Result result = validator.getValidationResult(getPhone());
        if (!result.isError()) {
            sendSmsRequest();
        } else {
            phoneEditor.requestFocus();
            phoneEditor.setSelection(("" + phoneEditor.getText()).length());
            setError(result.getErrorMessage(getActivity()));
        }
    }

    private void onRequestCallClick() {
        PhoneNumberValidator validator = new PhoneNumberValidator(getActivity());
        UserDataValidator.Result result = validator.getValidationResult(getPhone());
        if (!result.isError()) {
            requestCall();
        } else {
            phoneEditor.requestFocus();
            phoneEditor.setSelection(("" + phoneEditor.getText()).length());
            setError(result.getErrorMessage(getActivity()));
        }
    }

    @Analytics
    private void sendSmsRequest() {
        log.d("sendSmsRequest()");
        getErrorView().setVisibility(View.GONE);
        Bundle params = new Bundle();
        params.putString("sms_phone", getPhone());
        startAuth(null, null, Authenticator.Type.SMS, params);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new StubContext();
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Action", "RequestCode");
        if (!(context instanceof StubContext)) {
            AnalyticsTracker.from(context).sendEvent("LoginMycom_Action", parameters);
        }
    }

    public String getPhone() {
        return phoneEditor.getPhoneNumber();
    }

    private void requestCall() {
        log.d("requestCall()");
        getErrorView().setVisibility(View.GONE);
        Bundle params = new Bundle();
        params.putString("sms_phone", getPhone());
        // The request_call flag asks for a call instead of an SMS. The call option is hidden and a
        // 60-unit countdown runs, after which the support view appears.
        params.putBoolean("request_call", true);
        requestCallMode = true;
        startAuth(null, null, Authenticator.Type.SMS, params);
        requestCallView.setVisibility(View.GONE);
        infoCounter.setVisibility(View.VISIBLE);
        infoCounter.setTextTemplate(getString(R.string.request_call_timeout));
        infoCounter.start(60);
        infoCounter.setOnCountdownFinishedListener(new CounterTextView.OnCountdownFinishedListener() {
            @Override
            public void onCountdownFinished() {
                infoCounter.setVisibility(View.GONE);
                supportView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Analytics
    private void sendLoginRequest() {
        log.d("sendLoginRequest()");
        Bundle params = new Bundle();
        // Uses the normalized phone from the reply or saved state, not the editor's current text.
        params.putString("sms_phone", phone);
        startAuth(null, getEnteredCode(), Authenticator.Type.SMS, params);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new StubContext();
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Action", "SubmitCode");
        if (!(context instanceof StubContext)) {
            AnalyticsTracker.from(context).sendEvent("LoginMycom_Action", parameters);
        }
    }

    private void submitCode() {
        log.d("requestLoginClick()");
        // The network check comes first. Without a network the error is shown and the typed code
        // is left as it is.
        if (!ConnectionUtils.isNetworkAvailable(getActivity())) {
            String errorMessage = getString(R.string.sms_auth_error_no_network);
            showError(errorMessage, true);
            return;
        }
        // A negative size accepts any length. Otherwise the trimmed code must match exactly: with
        // size 6, "12345 " triggers auto-submit at raw length 6 but trims to 5, so the field is
        // cleared.
        boolean codeValid = smsCodeLength < 0 || getEnteredCode().length() == smsCodeLength;
        if (codeValid) {
            sendLoginRequest();
        } else {
            getPasswordView().setText("");
            getPasswordView().requestFocus();
            String errorMessage = getString(R.string.invalid_code);
            showError(errorMessage, true);
        }
    }

    private String getEnteredCode() {
        // Converts the Editable to a string, then lowercases and trims it.
        return ("" + getPasswordView().getText()).toLowerCase().trim();
    }

    @Override
    protected void fillViewFromExtras() {
        log.d("Fill view from extra login: " + getExtraLogin());
        String name = getExtraLogin();
        if (!TextUtils.isEmpty(name)) {
            AccountManagerWrapper authenticator = Authenticator.getAccountManagerWrapper(getActivity());
            String phone = authenticator.getUserData(new Account(name, "com.my.mail"), "phone_number");
            phone = PhoneUtils.formatPhone(phone);
            log.d("Try to use phone from account manager: " + phone);
            if (!TextUtils.isEmpty(phone)) {
                phoneEditor.setText(phone);
                sendSmsRequest();
            }
        }
    }

    @Override
    public void onMessageHandle(Message message) {
        super.onMessageHandle(message);
        // The base class handles the message first, then the SMS-specific callbacks run.
        message.accept(new SmsMessageCallback());
    }

    private class SmsMessageCallback extends MessageCallback {

        @Override
        public void onSmsCodeRequested(Message message) {
            applySmsCodeInfo(message.getData());
        }

        @Override
        public void onSmsCodeRequestFailed(Message message) {
            onSmsError(message.getData());
        }
    }

    /**
     * Stores size, wait and normalized phone from the reply. In call mode it only clears the flag
     * and keeps the current layout.
     */
    public void applySmsCodeInfo(Bundle bundle) {
        hideProgress();
        smsCodeLength = bundle.getInt("sms_code_size");
        smsCodeWait = bundle.getInt("sms_code_wait");
        phone = bundle.getString("normalized_phone");
        if (requestCallMode) {
            requestCallMode = false;
        } else {
            showCodeInput();
        }
    }

    public void onSmsError(Bundle bundle) {
        int errorCode = bundle.getInt("errorCode");
        int errorMessage = bundle.getInt("errorMessage");
        // error code 28 still carries the sms code info, so the code input is shown
        if (errorCode == 28) {
            applySmsCodeInfo(bundle);
        } else {
            hideProgress();
            phoneEditor.requestFocus();
            phoneEditor.setSelection(("" + phoneEditor.getText()).length());
        }
        // The error is shown in both branches. errorMessage is a string resource id taken from the
        // bundle.
        showError(getString(errorMessage), true);
    }

    private class PhoneLengthListener implements PhoneTextLengthChanged {

        private boolean valid;
        @Override
        public void onPhoneValidationChanged(boolean valid) {
            // The validity is stored here, and updateRequestCodeState reads it.
            this.valid = valid;
            updateRequestCodeState();
        }
    }

    /**
     * Switches to code entry and starts the smsCodeWait countdown, after which the call option
     * appears. The phone editor is disabled so the number cannot change while a code is pending.
     */
    private void showCodeInput() {
        getPasswordView().requestFocus();
        infoCounter.setVisibility(View.VISIBLE);
        infoCounter.setTextTemplate(getString(R.string.sms_code_timeout));
        infoCounter.start(smsCodeWait);
        infoCounter.setOnCountdownFinishedListener(new CounterTextView.OnCountdownFinishedListener() {
            @Override
            public void onCountdownFinished() {
                requestCallView.setVisibility(View.VISIBLE);
                infoCounter.setVisibility(View.GONE);
            }
        });
        passwordLayout.setVisibility(View.VISIBLE);
        requestCodeLayout.setVisibility(View.GONE);
        phoneEditor.setEnabled(false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // code_input is derived from the password layout's visibility, which restoreState checks.
        outState.putBoolean("code_input", passwordLayout.getVisibility() == View.VISIBLE);
        outState.putInt("sms_code_length", smsCodeLength);
        outState.putInt("sms_code_wait", smsCodeWait);
        outState.putString("sms_code_phone", phone);
    }

    @Analytics
    @Override
    public void startRegistration(Bundle params) {
        // The base class runs first, then the Register action is logged.
        super.startRegistration(params);
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new StubContext();
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Action", "Register");
        if (!(context instanceof StubContext)) {
            AnalyticsTracker.from(context).sendEvent("LoginMycom_Action", parameters);
        }
    }

    @Analytics
    @Override
    public void onInvalidCode() {
        setError(getString(R.string.sms_auth_invalid_code));
        // Clearing the field fires onTextChanged with length 0, which resets codeSubmitted so the
        // next full code submits.
        getPasswordView().setText("");
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new StubContext();
        }
        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Error", "invalid_code");
        if (!(context instanceof StubContext)) {
            AnalyticsTracker.from(context).sendEvent("LoginMycom_Error", parameters);
        }
    }
}
