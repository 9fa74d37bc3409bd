/*
 * Confirms a new account phone number by code, reusing the ConfirmPhoneFragment screen and
 * replacing its server calls. Requesting a call queues RequestPhoneCallEvent, whose success stores
 * a new token, code length and wait time and switches to the waiting-call state. Checking a code
 * queues RequestCheckPhoneConfirmEvent, whose success normalizes the returned phone and hands it
 * to the router. The support and call actions also send an analytics event while the fragment is
 * attached.
 */
package ru.pelraro.fragments.settings;

import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.RequestError;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.utils.PhoneUtils;
import ru.pelraro.widget.PhoneEditor;
import ru.pelraro.widget.RegView;

public class ConfirmNewPhoneFragment extends ConfirmPhoneFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base layout is reused; only the label is replaced and the phone is shown masked with
        // '*'.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ((RegView) view.findViewById(R.id.phone_layout))
                .setLabel(getString(R.string.account_settings_new_phone));
        TextView phoneView = (TextView) view.findViewById(R.id.phone);
        phoneView.setText(PhoneEditor.maskPhone(getPhone(), 0, '*'));
        return view;
    }

    @Override
    @Analytics
    protected void contactSupport() {
        // The base behavior runs first; the tracking below is skipped when detached, because the
        // AnalyticsAware placeholder fails the instanceof check.
        super.contactSupport();
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("ConfirmNew_ContactSupport"));
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).trackEvent("PhoneNumber_Action", map);
        }
    }

    @Override
    @Analytics
    protected void requestPhoneCall(String value, String phone) {
        // The value and phone arguments are not used; the event reads the email, token and phone
        // from the fragment when it runs.
        executeEvent(new RequestPhoneCallEvent(this));
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("ConfirmNew_RequestCall"));
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).trackEvent("PhoneNumber_Action", map);
        }
    }

    @Override
    protected void checkPhoneConfirm(String value, String phone, String code) {
        // These arguments are ignored as well; the event reads the token and the entered code from
        // the fragment.
        executeEvent(new RequestCheckPhoneConfirmEvent(this));
    }

    protected void submitNewPhone(String phone) {
        // The phone returned by the server is normalized before it reaches the router.
        phone = PhoneUtils.normalize(phone);
        getRouter().submitPhone(phone);
    }

    private static class RequestPhoneCallEvent
            extends FragmentAccessEvent<ConfirmNewPhoneFragment, DataManager.AccountActionListener> {

        private static final long serialVersionUID = 7265124342663981031L;

        protected RequestPhoneCallEvent(ConfirmNewPhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            ConfirmNewPhoneFragment fragment = getOwnerOrThrow();
            CommonDataManager dm = getDataManagerOrThrow();
            // Sends the fragment's current token, which a successful call replaces with the one
            // the server returns.
            dm.callForChangePhone(accessCallBackHolder, fragment.getAccountEmail(), fragment.getRegToken(),
                    fragment.getPhone(), this);
            fragment.showProgress();
        }

        @NonNull
        @Override
        protected DataManager.AccountActionListener getCallHandler(@NonNull final ConfirmNewPhoneFragment fragment) {
            return new DataManager.AccountActionListener() {
                @Override
                public void onSuccess(String regToken, int codeLength, int waitSeconds) {
                    fragment.hideProgress();
                    if (fragment.isAdded()) {
                        fragment.hideProgress();
                        // Stores the returned token, code length and wait time before switching to
                        // the waiting-call state.
                        fragment.setRegToken(regToken);
                        fragment.setCodeLength(codeLength);
                        fragment.setWaitSeconds(waitSeconds);
                        fragment.showWaitingCallState();
                    }
                }

                @Override
                public void onError(RequestError error) {
                    fragment.hideProgress();
                    if (fragment.isAdded()) {
                        fragment.showError(error);
                    }
                }
            };
        }
    }

    private static class RequestCheckPhoneConfirmEvent
            extends FragmentAccessEvent<ConfirmNewPhoneFragment, DataManager.ConfirmNewPhoneListener> {

        private static final long serialVersionUID = 7265214342663981031L;

        protected RequestCheckPhoneConfirmEvent(ConfirmNewPhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            ConfirmNewPhoneFragment fragment = getOwnerOrThrow();
            CommonDataManager dm = getDataManagerOrThrow();
            // Sends the account email, the current token and the code typed into the code field.
            dm.changePhoneConfirm(accessCallBackHolder, fragment.getAccountEmail(), fragment.getRegToken(),
                    fragment.getCode(), this);
            fragment.showProgress();
        }

        @NonNull
        @Override
        protected DataManager.ConfirmNewPhoneListener getCallHandler(@NonNull final ConfirmNewPhoneFragment fragment) {
            return new DataManager.ConfirmNewPhoneListener() {
                @Override
                public void onSuccess(String phone) {
                    // Progress is hidden even when detached; the new phone is submitted only while
                    // the fragment is added.
                    fragment.hideProgress();
                    if (fragment.isAdded()) {
                        fragment.submitNewPhone(phone);
                    }
                }

                @Override
                public void onError(RequestError error) {
                    fragment.hideProgress();
                    if (fragment.isAdded()) {
                        // Every error clears the typed code; an ATTEMPTS_EXCEEDED error also makes
                        // the router show the attempts-exceeded screen after the error is shown.
                        fragment.getCodeText().setText(null);
                        fragment.showError(error);
                        if (error.getType() == RequestError.Type.ATTEMPTS_EXCEEDED) {
                            fragment.getRouter().showAttemptsExceeded();
                        }
                    }
                }
            };
        }
    }
}
