/*
 * Runs the phone change of one account as a stack of fragments in one container, each step
 * replacing the last and going on the back stack. Every step gets the account login from the
 * intent in its arguments, and code steps also get the phone, registration token, code length and
 * wait time the server sent. The first screen's button asks the server for a code to the phone on
 * file through an access event; its success opens the check step, whose token leads to the new
 * phone and its confirmation. When the server accepts the new phone it is stored in the account's
 * user data and the stack is popped back to the first screen.
 */
package ru.pelraro.mailapp;

import android.accounts.Account;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.BaseSettingsFragment;
import ru.pelraro.fragments.settings.ChangePhoneFragment;
import ru.pelraro.fragments.settings.ConfirmNewPhoneFragment;
import ru.pelraro.fragments.settings.ConfirmPhoneFragment;
import ru.pelraro.fragments.settings.PhoneStageFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.RequestError;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.PhoneUtils;

/**
 * Phone settings of one account (extra "account_login"): shows the verified phone on file and
 * changes it. The change checks the phone on file with a code (ConfirmPhoneFragment), takes the
 * new phone (ChangePhoneFragment) and confirms it with the code sent to it (ConfirmNewPhoneFragment).
 * The static helpers read that phone, which the server's user data keeps in the account.
 */
public class AccountPhoneSettingsActivity extends BaseMailActivity
        implements BaseSettingsFragment.Router, PhoneStageFragment.StageListener {

    /**
     * Account manager user data key holding the verified phone; read by getPhone and written by
     * submitPhone.
     */
    static final String KEY_VERIFIED_PHONE = "account_verified_phone_number";

    /**
     * The phone as stored, or null when the account has none.
     */
    @Nullable
    public static String getPhone(Context context, String accountName) {
        Account account = new Account(accountName, Authenticator.ACCOUNT_TYPE);
        // The account is identified only by the given name and the app's account type.
        return Authenticator.getAccountManagerWrapper(context).getUserData(account, KEY_VERIFIED_PHONE);
    }

    /**
     * The stored phone in normalized form, "" when there is none, for comparing with entered
     * phones.
     */
    public static String getAccountPhone(Context context, String accountName) {
        return PhoneUtils.normalize(getPhone(context, accountName));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        // Only on first creation: after a restore the fragment manager brings back the current
        // step and the back stack itself.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, withLogin(new PhoneFragment(), new Bundle()));
        }
    }

    private Fragment withLogin(Fragment fragment, Bundle arguments) {
        // Copies the intent's login into every step, so a step rebuilt after a restore still knows
        // its account.
        arguments.putString("account_login", getIntent().getStringExtra("account_login"));
        fragment.setArguments(arguments);
        return fragment;
    }

    private void showStep(Fragment fragment, Bundle arguments) {
        // Each step goes on the back stack, so Back returns to the previous step;
        // commitAllowingStateLoss does not throw when a server callback opens a step after the
        // activity state was saved.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, withLogin(fragment, arguments))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    private static Bundle codeArguments(String phone, String regToken, int codeLength, int waitSeconds) {
        Bundle arguments = new Bundle();
        arguments.putString("phone", phone);
        arguments.putString("reg_token", regToken);
        arguments.putInt("code_length", codeLength);
        arguments.putInt("wait_seconds", waitSeconds);
        return arguments;
    }

    /**
     * The code went to the phone on file: it is entered on the confirm screen.
     */
    void openCheck(String regToken, int codeLength, int waitSeconds) {
        // The check step is shown the phone as stored, not the normalized form.
        String phone = getPhone(this, getIntent().getStringExtra("account_login"));
        showStep(new ConfirmPhoneFragment(), codeArguments(phone, regToken, codeLength, waitSeconds));
    }

    /**
     * The phone on file is confirmed; the token proves it to the change request.
     */
    @Override
    public void onNextStage(String checkToken) {
        Bundle arguments = new Bundle();
        // Only the token goes in; the phone and code values of the check step are not carried
        // over.
        arguments.putString("reg_token_check", checkToken);
        showStep(new ChangePhoneFragment(), arguments);
    }

    @Override
    public void openConfirm(String checkToken, String regToken, int codeLength, int waitSeconds, String phone) {
        // The phone here is the new one the user entered, so the confirm step shows where its code
        // went.
        showStep(new ConfirmNewPhoneFragment(), codeArguments(phone, regToken, codeLength, waitSeconds));
    }

    /**
     * The server has the new phone: it is kept as the verified phone and the first screen shows it.
     */
    @Override
    public void submitPhone(String phone) {
        Account account = new Account(getIntent().getStringExtra("account_login"), Authenticator.ACCOUNT_TYPE);
        Authenticator.getAccountManagerWrapper(this).setUserData(account, KEY_VERIFIED_PHONE, phone);
        // Popping back rebuilds the first screen's view, which reads the newly stored phone.
        backToPhone();
        SnackbarFactory.from(this).builder().message(R.string.phone_changed).show();
    }

    @Override
    public void showAttemptsExceeded() {
        backToPhone();
    }

    @Override
    public void onAttemptsExceeded() {
        backToPhone();
    }

    private void backToPhone() {
        // With a null name and POP_BACK_STACK_INCLUSIVE every back stack entry is popped at once;
        // the first screen was added without an entry, so it stays.
        getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The account and its phone, and the button that starts the change.
     */
    public static class PhoneFragment extends BaseSettingsFragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.account_phone_settings, container, false);
            setupViews(view);
            ((TextView) view.findViewById(R.id.account_email)).setText(getAccountEmail());
            ((TextView) view.findViewById(R.id.phone)).setText(PhoneUtils.formatPhone(getPhone(getContext(), getAccountEmail())));
            view.findViewById(R.id.change_phone_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkNetworkAvailable(R.string.no_internet_request_code)) {
                        // The request is sent only when checkNetworkAvailable passes for the given
                        // message.
                        executeEvent(new CheckPhoneEvent(PhoneFragment.this));
                    }
                }
            });
            return view;
        }
    }

    private static class CheckPhoneEvent extends FragmentAccessEvent<PhoneFragment, DataManager.AccountActionListener> {

        private static final long serialVersionUID = -6030468203954281740L;

        CheckPhoneEvent(PhoneFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // Throws if the fragment is gone, before any request starts.
            PhoneFragment fragment = getOwnerOrThrow();
            // This event is passed along with the login; progress appears only after the call
            // returns without throwing.
            getDataManagerOrThrow().checkPhone(accessCallBackHolder, fragment.getAccountEmail(), this);
            fragment.showProgress();
        }

        @NonNull
        @Override
        protected DataManager.AccountActionListener getCallHandler(@NonNull final PhoneFragment fragment) {
            return new DataManager.AccountActionListener() {
                @Override
                public void onSuccess(String regToken, int codeLength, int waitSeconds) {
                    fragment.hideProgress();
                    // The result can arrive after the fragment was removed; the activity is
                    // reached only while the fragment is still added.
                    if (fragment.isAdded()) {
                        ((AccountPhoneSettingsActivity) fragment.getActivity()).openCheck(regToken, codeLength, waitSeconds);
                    }
                }

                @Override
                public void onError(RequestError error) {
                    fragment.hideProgress();
                    // Progress is hidden either way, but the error is shown only on a fragment
                    // still added.
                    if (fragment.isAdded()) {
                        fragment.showError(error);
                    }
                }
            };
        }
    }
}
