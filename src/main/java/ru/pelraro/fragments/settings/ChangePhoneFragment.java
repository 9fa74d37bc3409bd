/*
 * Lets the user enter a new phone number for the account and sends a request to change it. The
 * phone editor's validation callback turns both the change button and the keyboard action on or
 * off. Either path leads to requestPhoneChange, which rejects the current number, checks the
 * network and queues a RequestChangePhoneEvent. That event sends the account email, the token from
 * the arguments and the formatted number to the data manager. Its handler hides progress and, if
 * the fragment is still added, opens the confirm screen or shows the error.
 */
package ru.pelraro.fragments.settings;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.widget.PhoneEditor;
import ru.pelraro.mailapp.AccountPhoneSettingsActivity;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.RequestError;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.registration.ui.PhoneTextLengthChanged;
import ru.pelraro.ui.ImageBackgroundTinter;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.PhoneUtils;

public class ChangePhoneFragment extends BaseSettingsFragment {

    private PhoneEditor phoneEditor;
    /**
     * Read from the arguments in onCreate; it is sent with the change request and passed on to the
     * confirm screen next to the token the server returns.
     */
    private String regToken;
    /**
     * Starts disabled and is enabled only by validation; requestPhoneChange disables it while a
     * request is pending, and the call handler enables it again on success or error.
     */
    private View changeButton;

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            requestPhoneChange();
        }
    };

    private PhoneTextLengthChanged phoneValidationListener = new PhoneTextLengthChanged() {

        @Override
        public void onPhoneValidationChanged(boolean valid) {
            changeButton.setEnabled(valid);
            // The keyboard action listener is attached only while the number is valid, so the
            // action key does nothing for an invalid number.
            phoneEditor.setOnEditorActionListener(valid ? editorActionListener : null);
        }
    };

    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Unspecified, Done and Next all submit, and returning true consumes the action; any
            // other action returns false and gets default handling.
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_NEXT) {
                requestPhoneChange();
                return true;
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        regToken = getArguments().getString("reg_token_check");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.change_phone_settings, null);
        setupToolbar(view);
        setupViews(view);
        changeButton = view.findViewById(R.id.change_phone_button);
        // Disabled until the phone editor reports a valid number through phoneValidationListener.
        changeButton.setEnabled(false);
        changeButton.setOnClickListener(clickListener);

        phoneEditor = (PhoneEditor) view.findViewById(R.id.phone);
        Drawable icon = getContext().getDrawable(R.drawable.ic_login_phone);
        phoneEditor.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        phoneEditor.setPhoneTextLengthChangedListener(phoneValidationListener);
        phoneEditor.requestFocus();
        ImageView background = (ImageView) view.findViewById(R.id.picture_background);
        ImageBackgroundTinter.create(getActivity(), background, R.color.main_background_color).apply();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asked for implicitly on each resume, on the phone editor that onCreateView gave focus.
        imm.showSoftInput(phoneEditor, InputMethodManager.SHOW_IMPLICIT);
    }

    @Analytics
    private void requestPhoneChange() {
        // Both sides are compared as normalized strings; entering the account's current number
        // shows an error snackbar and sends nothing.
        if (getEnteredPhone().equals(AccountPhoneSettingsActivity.getAccountPhone(getActivity(), getAccountEmail()))) {
            SnackbarFactory.from(getContext()).builder().error().message(R.string.change_phone_phone_same).show();
        } else if (checkNetworkAvailable(R.string.no_internet_request_code)) {
            // Disabled before the event is queued, so further taps are ignored until the call
            // handler enables the button again.
            changeButton.setEnabled(false);
            executeEvent(new RequestChangePhoneEvent(this));
        }
        // a detached fragment reports no event
        ContextWrapper activity;
        // The tracking below runs after every branch above, including the same-number and
        // no-network cases; when detached, the AnalyticsAware placeholder makes the instanceof
        // check skip it.
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("Action", String.valueOf("ConfirmNew_RequestCode"));
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).trackEvent("PhoneNumber_Action", map);
        }
    }

    private String getEnteredPhone() {
        // Normalized with PhoneUtils; this value drives the same-number check, the server request
        // (after toRequestFormat) and the number passed to the confirm screen.
        return PhoneUtils.normalize(phoneEditor.getPhoneNumber());
    }

    public String getRegToken() {
        return regToken;
    }

    /**
     * Queued through executeEvent: access sends the request, and getCallHandler builds the
     * listener that gets its result for the owning fragment.
     */
    private static class RequestChangePhoneEvent
            extends FragmentAccessEvent<ChangePhoneFragment, DataManager.AccountActionListener> {

        private static final long serialVersionUID = 7265114342663981031L;

        protected RequestChangePhoneEvent(ChangePhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // If either lookup throws, access exits before the request is sent and before progress
            // is shown.
            CommonDataManager manager = getDataManagerOrThrow();
            ChangePhoneFragment fragment = getOwnerOrThrow();
            manager.changePhone(accessCallBackHolder, fragment.getAccountEmail(), fragment.getRegToken(),
                    PhoneUtils.toRequestFormat(fragment.getEnteredPhone()), this);
            // Progress is shown only after the request is dispatched; both handler callbacks hide
            // it again.
            fragment.showProgress();
        }

        @NonNull
        @Override
        protected DataManager.AccountActionListener getCallHandler(@NonNull final ChangePhoneFragment fragment) {
            return new DataManager.AccountActionListener() {
                @Override
                public void onSuccess(String regToken, int codeLength, int waitSeconds) {
                    // Progress is hidden even when the fragment is detached, but the button and
                    // navigation are touched only while it is added.
                    fragment.hideProgress();
                    if (fragment.isAdded()) {
                        fragment.changeButton.setEnabled(true);
                        // Passes the token from the arguments, the new token, the code length and
                        // the wait seconds from the server, and the entered number.
                        fragment.getRouter().openConfirm(fragment.regToken, regToken, codeLength, waitSeconds,
                                fragment.getEnteredPhone());
                    }
                }

                @Override
                public void onError(RequestError error) {
                    fragment.hideProgress();
                    if (fragment.isAdded()) {
                        fragment.changeButton.setEnabled(true);
                        // The button was enabled again just above, so the user can retry after
                        // seeing the error.
                        fragment.showError(error);
                    }
                }
            };
        }
    }
}
