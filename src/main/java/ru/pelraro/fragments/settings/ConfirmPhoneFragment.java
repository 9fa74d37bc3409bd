/*
 * Runs one phone-confirmation step: the user types a code, and once it reaches the expected length
 * a check request is queued, while a countdown under the field moves the screen through stages.
 * When waiting for the code times out, the screen offers a phone call. A successful call request
 * brings a new token, code length and wait time and starts a second countdown, whose end shows a
 * contact-support link. The current stage object is serialized into the saved state with the
 * token, length and wait, and is re-applied in onCreateView, because its showStage works directly
 * on the views found there. Server requests go through access events whose handlers touch the UI
 * only while the fragment is added.
 */
package ru.pelraro.fragments.settings;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.fragments.view.CounterTextView;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.RequestError;
import ru.pelraro.ui.ImageBackgroundTinter;
import ru.pelraro.ui.writemail.FeedbackActivity;

/**
 * The stage objects and the two event classes read and change this fragment's private fields
 * directly, so views must be assigned before any showStage call.
 */
public class ConfirmPhoneFragment extends PhoneStageFragment {
    private EditText codeText;
    private String regToken;
    private CounterTextView counterView;
    /**
     * Both the input length limit and the exact length at which a typed code is sent for checking.
     */
    private int codeLength;
    /**
     * Countdown length in seconds, used whenever a waiting stage starts its counter.
     */
    private int waitSeconds;
    private View requestCallView;
    private View contactSupportView;
    private View requestCallButton;
    private View contactSupportButton;
    /**
     * Current stage; replaced on every transition and stored in the saved state so a recreated
     * fragment shows the same stage.
     */
    private ScreenState screenState;

    /**
     * The code-waiting countdown ran out, so the screen switches to offering a phone call instead.
     */
    private CounterTextView.OnCountdownFinishedListener requestCallCallback = new CounterTextView.OnCountdownFinishedListener() {
        @Override
        public void onCountdownFinished() {
            screenState = new RequestCallState();
            screenState.showStage(ConfirmPhoneFragment.this);
        }
    };

    /**
     * The countdown after a call request ran out, so only the contact-support option remains.
     */
    private CounterTextView.OnCountdownFinishedListener contactSupportCallback = new CounterTextView.OnCountdownFinishedListener() {
        @Override
        public void onCountdownFinished() {
            screenState = new ContactSupportState();
            screenState.showStage(ConfirmPhoneFragment.this);
        }
    };

    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The length filter keeps the text from ever exceeding codeLength, so with a length of
            // 6 the check fires on the sixth digit; clearing the field afterwards leaves a length
            // of 0, which does not match.
            if (s.length() == codeLength && checkNetworkAvailable(R.string.no_internet_phone_confirm)) {
                checkPhoneConfirm(getCode(), getLogin(), regToken);
            }
        }
    };

    /**
     * Read again by the check event when it runs, so it sends whatever the field holds at that
     * moment.
     */
    protected String getCode() {
        return codeText.getText().toString();
    }

    private View.OnClickListener requestCallClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The call request is queued only when checkNetworkAvailable returns true.
            if (checkNetworkAvailable(R.string.no_internet_request_call)) {
                requestPhoneCall(getLogin(), regToken);
            }
        }
    };

    private View.OnClickListener contactSupportClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            contactSupport();
        }
    };

    /**
     * Opens the feedback screen first; the analytics event after it is independent of whether the
     * activity started.
     */
    @Analytics
    protected void contactSupport() {
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        startActivity(intent);
        // Events are only sent while the fragment is attached to an activity
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            // This fallback is itself an AnalyticsAware, so the instanceof test below turns into a
            // skip for it.
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ConfirmOld_ContactSupport"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).sendEvent("PhoneNumber_Action", params);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the values come from the arguments; after recreation they come from
        // the saved state, so a token, length and wait received from a call request are not lost
        // to the original arguments.
        if (savedInstanceState == null) {
            screenState = new WaitingPhoneCodeState();
            regToken = getArguments().getString("reg_token");
            codeLength = getArguments().getInt("code_length");
            waitSeconds = getArguments().getInt("wait_seconds");
        } else {
            // The stage classes have no fields, so the restored object only decides which stage is
            // shown again.
            screenState = (ScreenState) savedInstanceState.getSerializable("state_screen_state");
            regToken = savedInstanceState.getString("reg_token");
            codeLength = savedInstanceState.getInt("code_length");
            waitSeconds = savedInstanceState.getInt("wait_seconds");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after onCreateView, so codeText already exists and has just been given focus there.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(codeText, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirm_phone_fragment, null);
        initHeaderViews(view);
        initCommonViews(view);
        ((TextView) view.findViewById(R.id.phone)).setText(getPhone());
        counterView = (CounterTextView) view.findViewById(R.id.info_counter_label);
        codeText = (EditText) view.findViewById(R.id.code_text);
        codeText.requestFocus();
        requestCallView = view.findViewById(R.id.request_call_view);
        contactSupportView = view.findViewById(R.id.contact_support_view);
        // Uses the codeLength loaded in onCreate, so the field cannot take more characters than
        // the check expects.
        codeText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(codeLength)});
        codeText.addTextChangedListener(codeWatcher);
        requestCallButton = view.findViewById(R.id.request_call_btn);
        contactSupportButton = view.findViewById(R.id.contact_support_btn);
        requestCallButton.setOnClickListener(requestCallClickListener);
        contactSupportButton.setOnClickListener(contactSupportClickListener);
        // Must come after all the findViewById calls, because each stage sets visibility and text
        // on those views.
        screenState.showStage(this);
        ImageView backImage = (ImageView) view.findViewById(R.id.picture_background);
        ImageBackgroundTinter.create(getActivity(), backImage, R.color.main_background_color).apply();
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the ones onCreate reads back.
        outState.putSerializable("state_screen_state", screenState);
        outState.putString("reg_token", regToken);
        outState.putInt("code_length", codeLength);
        outState.putInt("wait_seconds", waitSeconds);
    }

    @Analytics
    protected void requestPhoneCall(String value, String regToken) {
        executeEvent(new RequestPhoneCallEvent(this));
        // Events are only sent while the fragment is attached to an activity
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new AnalyticsAware();
        }
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf("ConfirmOld_RequestCall"));
        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker.from(context).sendEvent("PhoneNumber_Action", params);
        }
    }

    /**
     * The order matters: waitSeconds has to be stored before showWaitingCallState, since the new
     * stage starts its counter from fragment.waitSeconds.
     */
    protected void onCallRequestSuccess(String regToken, int codeLength, int waitSeconds) {
        setRegToken(regToken);
        setCodeLength(codeLength);
        setWaitSeconds(waitSeconds);
        showWaitingCallState();
    }

    protected void showWaitingCallState() {
        // Replaces the stage so a later save or recreation restores the call-waiting countdown.
        screenState = new WaitingCallState();
        screenState.showStage(this);
    }

    protected void setRegToken(String regToken) {
        this.regToken = regToken;
    }

    protected void setCodeLength(int codeLength) {
        this.codeLength = codeLength;
        // Clears any partly typed code before the new limit applies; the watcher sees an empty
        // text and does not send it.
        codeText.setText(null);
        codeText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(codeLength)});
    }

    protected void setWaitSeconds(int waitSeconds) {
        this.waitSeconds = waitSeconds;
    }

    protected void checkPhoneConfirm(String code, String phone, String regToken) {
        executeEvent(new RequestCheckPhoneConfirmEvent(this));
    }

    public String getRegToken() {
        return regToken;
    }

    public EditText getCodeText() {
        return codeText;
    }

    /**
     * Queues the code check; when the data layer replies, the handler either moves to the next
     * stage or clears the field and shows the error.
     */
    private static class RequestCheckPhoneConfirmEvent extends FragmentAccessEvent<ConfirmPhoneFragment, DataManager.CheckPhoneConfirmListener> {
        private static final long serialVersionUID = 7225124342663981031L;

        protected RequestCheckPhoneConfirmEvent(ConfirmPhoneFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            ConfirmPhoneFragment owner = getOwnerOrThrow();
            // Login, token and code are all read from the fragment at this moment and not when the
            // event was built.
            getDataManagerOrThrow().checkPhoneConfirm(holder, owner.getLogin(), owner.getRegToken(), owner.getCode(), this);
            owner.showProgress();
        }

        @Override
        @NonNull
        protected DataManager.CheckPhoneConfirmListener getCallHandler(@NonNull final ConfirmPhoneFragment fragment) {
            return new DataManager.CheckPhoneConfirmListener() {
                @Override
                public void onSuccess(String nextStageName) {
                    // Progress is hidden even when the fragment is detached; only the navigation
                    // needs the fragment to be added.
                    fragment.hideProgress();
                    if (fragment.isAdded()) {
                        fragment.getStageListener().onNextStage(nextStageName);
                    }
                }

                @Override
                public void onError(RequestError error) {
                    fragment.hideProgress();
                    if (fragment.isAdded()) {
                        // The wrong code is wiped so the user can type a fresh one, and the error
                        // shown; running out of attempts also tells the stage listener.
                        fragment.codeText.setText(null);
                        fragment.showError(error);
                        if (error.getType() == RequestError.Type.ATTEMPTS_EXCEEDED) {
                            fragment.getStageListener().onAttemptsExceeded();
                        }
                    }
                }
            };
        }
    }

    /**
     * Queues a request for a phone call; success hands the new token, code length and wait to
     * onCallRequestSuccess.
     */
    private static class RequestPhoneCallEvent extends FragmentAccessEvent<ConfirmPhoneFragment, DataManager.AccountActionListener> {
        private static final long serialVersionUID = 7265124342663981031L;

        protected RequestPhoneCallEvent(ConfirmPhoneFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            ConfirmPhoneFragment owner = getOwnerOrThrow();
            getDataManagerOrThrow().callForCheckPhone(holder, owner.getLogin(), owner.getRegToken(), this);
            owner.showProgress();
        }

        @Override
        @NonNull
        protected DataManager.AccountActionListener getCallHandler(@NonNull final ConfirmPhoneFragment fragment) {
            return new DataManager.AccountActionListener() {
                @Override
                public void onSuccess(String data, int codeLength, int waitSeconds) {
                    fragment.hideProgress();
                    if (fragment.isAdded()) {
                        // Applies the server's new token, length and wait and starts the
                        // call-waiting countdown.
                        fragment.onCallRequestSuccess(data, codeLength, waitSeconds);
                    }
                }

                @Override
                public void onError(RequestError error) {
                    // Progress is hidden either way; the error is shown only while the fragment is
                    // added.
                    fragment.hideProgress();
                    if (fragment.isAdded()) {
                        fragment.showError(error);
                    }
                }
            };
        }
    }

    /**
     * A stage of the screen; Serializable so it can go into the saved-state bundle, and every
     * showStage only sets views on the given fragment.
     */
    private static abstract class ScreenState implements Serializable {
        abstract void showStage(ConfirmPhoneFragment fragment);
    }

    /**
     * Shows no countdown, only the request-call view and an info text in the counter label.
     */
    private static class RequestCallState extends ScreenState {
        @Override
        public void showStage(ConfirmPhoneFragment fragment) {
            fragment.counterView.setVisibility(View.VISIBLE);
            fragment.contactSupportView.setVisibility(View.GONE);
            fragment.requestCallView.setVisibility(View.VISIBLE);
            fragment.counterView.setText(R.string.request_call_info);
        }
    }

    /**
     * Leaves the counter label visible from the previous stage and only swaps the call view for
     * the support view and changes the text.
     */
    private static class ContactSupportState extends ScreenState {
        @Override
        public void showStage(ConfirmPhoneFragment fragment) {
            fragment.requestCallView.setVisibility(View.GONE);
            fragment.contactSupportView.setVisibility(View.VISIBLE);
            fragment.counterView.setText(R.string.contact_support_info);
        }
    }

    /**
     * Reuses the code-waiting countdown logic with a different template and a callback that leads
     * to contact support.
     */
    private static class WaitingCallState extends WaitingPhoneCodeState {
        @Override
        public void showStage(ConfirmPhoneFragment fragment) {
            fragment.counterView.setVisibility(View.VISIBLE);
            fragment.contactSupportView.setVisibility(View.GONE);
            fragment.requestCallView.setVisibility(View.GONE);
            handleCount(fragment, R.string.request_call_wait, fragment.contactSupportCallback);
        }
    }

    private static class WaitingPhoneCodeState extends ScreenState {
        @Override
        public void showStage(ConfirmPhoneFragment fragment) {
            fragment.counterView.setVisibility(View.VISIBLE);
            fragment.requestCallView.setVisibility(View.GONE);
            fragment.contactSupportView.setVisibility(View.GONE);
            handleCount(fragment, R.string.code_wait, fragment.requestCallCallback);
        }

        /**
         * Template and finish listener are set on every call, so re-showing a stage while the
         * counter runs changes what it displays and does on finish, but keeps the remaining time.
         */
        protected void handleCount(ConfirmPhoneFragment fragment, int stringId, CounterTextView.OnCountdownFinishedListener callback) {
            fragment.counterView.setTextTemplate(fragment.getString(stringId));
            fragment.counterView.setOnCountdownFinishedListener(callback);
            // Keep an already running countdown instead of restarting it
            if (fragment.counterView.getStatus() != CounterTextView.Status.RUNNING) {
                fragment.counterView.start(fragment.waitSeconds);
            }
        }
    }
}
