/*
 * An activity that hosts one fragment to run account deletion in two server round trips. The
 * request button sends a RequestDeleteEvent, and a successful answer stores the server's token in
 * mToken, which switches the screen to its code stage. The OK button sends a ConfirmDeleteEvent
 * carrying the typed code and that token; success removes the local profile and closes the screen.
 * Both buttons stay disabled while either request is running and come back on any result. Both
 * events call back through the fragment's private handlers, and the confirm event reads mToken
 * directly.
 */
package ru.pelraro.mailapp;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.mail.R;

import ru.pelraro.fragments.settings.BaseSettingsFragment;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RequestError;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.BaseMailActivity;

/**
 * Deletes the account given in the "account_login" extra: the server sends a code to the account's
 * phone, the user enters it, and once the server confirms, the account is removed from the app.
 */
public class DeleteAccountActivity extends BaseMailActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            addFragment(R.id.fragment_container, DeleteAccountFragment.newInstance(getIntent().getStringExtra("account_login")));
        }
    }

    /**
     * The two steps of the deletion: request the code, then confirm it. The token of the request
     * is kept across recreation, so an entered code can still be confirmed.
     */
    public static class DeleteAccountFragment extends BaseSettingsFragment {

        /**
         * A null token means no code has been requested yet. updateStage chooses the stage from
         * it, and ConfirmDeleteEvent sends it with the code.
         */
        private String mToken;
        private TextView mInfoText;
        private Button mRequestButton;
        private EditText mCodeText;
        private Button mConfirmButton;

        /**
         * The login travels in the fragment arguments, which Android keeps across recreation, so
         * the fragment still knows its account after a rotation.
         */
        public static DeleteAccountFragment newInstance(String login) {
            DeleteAccountFragment fragment = new DeleteAccountFragment();
            Bundle args = new Bundle();
            args.putString("account_login", login);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Restoring the token makes a recreated screen reopen at the code stage rather than
            // asking for a new code.
            if (savedInstanceState != null) {
                mToken = savedInstanceState.getString("delete_token");
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout root = new LinearLayout(getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            TextView login = new TextView(getContext());
            login.setText(getAccountEmail());
            root.addView(login);
            mInfoText = new TextView(getContext());
            root.addView(mInfoText);

            mRequestButton = new Button(getContext());
            mRequestButton.setText(R.string.delete);
            mRequestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestCode();
                }
            });
            root.addView(mRequestButton);

            mCodeText = new EditText(getContext());
            // A numeric keyboard is shown, since the code is digits.
            mCodeText.setInputType(InputType.TYPE_CLASS_NUMBER);
            mCodeText.setHint(R.string.sms_code_hint);
            root.addView(mCodeText);

            mConfirmButton = new Button(getContext());
            mConfirmButton.setText(R.string.ok);
            mConfirmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirm();
                }
            });
            root.addView(mConfirmButton);
            // This must run after all the views above exist, because it sets mInfoText, mCodeText
            // and mConfirmButton from mToken.
            updateStage();
            return root;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // When no code was requested, null is stored, and restoring it keeps the first stage.
            outState.putString("delete_token", mToken);
        }

        private void updateStage() {
            // With a null token the info text shows and the code field and OK button are hidden;
            // after onCodeSent with a token, the code-sent text shows and both appear. The request
            // button is visible in both stages, so a new code can be requested, and it replaces
            // the token.
            boolean codeRequested = mToken != null;
            mInfoText.setText(codeRequested ? R.string.delete_account_code_sent : R.string.delete_account_info);
            mCodeText.setVisibility(codeRequested ? View.VISIBLE : View.GONE);
            mConfirmButton.setVisibility(codeRequested ? View.VISIBLE : View.GONE);
        }

        private void setButtonsEnabled(boolean enabled) {
            // The buttons exist only after onCreateView has run, so before that this does nothing.
            // Both are created together, so checking one covers both.
            if (mRequestButton != null) {
                mRequestButton.setEnabled(enabled);
                mConfirmButton.setEnabled(enabled);
            }
        }

        private void requestCode() {
            // If the network check fails, nothing is sent and the buttons stay enabled.
            if (checkNetworkAvailable(R.string.no_internet_request_code)) {
                setButtonsEnabled(false);
                executeEvent(new RequestDeleteEvent(this));
            }
        }

        private void confirm() {
            // The input is trimmed, so a code of only spaces counts as empty and nothing is sent.
            String code = mCodeText.getText().toString().trim();
            // The empty check comes first and short-circuits, so an empty code never reaches the
            // network check.
            if (TextUtils.isEmpty(code) || !checkNetworkAvailable(R.string.no_internet_request_code)) {
                return;
            }
            // Disabling both buttons keeps a second tap from sending a duplicate request until the
            // result arrives.
            setButtonsEnabled(false);
            executeEvent(new ConfirmDeleteEvent(this, code));
        }

        private void onCodeSent(String token) {
            // The token is stored even when the fragment is detached, so a view built later by
            // onCreateView still opens at the code stage.
            mToken = token;
            setButtonsEnabled(true);
            if (isAdded()) {
                updateStage();
            }
        }

        /**
         * Re-enabling the buttons lets the user retry the failed step.
         */
        private void onRequestError(RequestError error) {
            setButtonsEnabled(true);
            if (isAdded()) {
                showError(error);
            }
        }

        /**
         * The server has deleted the account; it is logged out here and the screen closes. With no
         * account left the app goes to its sign-in, as after the last sign-out.
         */
        private void onDeleted() {
            // The sign-in starts from this screen's task, as a sign-out's starts from the main screen.
            final Context screen = getActivity();
            // Only the first profile whose login matches is deleted, because of the break. If none
            // matches, nothing is deleted but the screen still closes.
            CommonDataManager dataManager = CommonDataManager.from(screen);
            for (MailboxProfile profile : dataManager.getAccounts()) {
                if (profile.getLogin().equals(getAccountEmail())) {
                    dataManager.deleteProfile(profile, new DataManager.LogoutLastAccountListener() {
                        @Override
                        public void onLogout(MailboxProfile profile) {
                            SplashScreenActivity.startLogoutActivity(screen, profile.getLogin());
                        }
                    });
                    break;
                }
            }
            // The activity may already be gone when the result arrives, so finish is called only
            // when it is still attached.
            if (getActivity() != null) {
                getActivity().finish();
            }
        }
    }

    /**
     * An event that starts the code request and then shows progress. Its listener passes the
     * outcome to the fragment it receives, and both outcomes hide the progress first.
     */
    private static class RequestDeleteEvent
            extends FragmentAccessEvent<DeleteAccountFragment, DataManager.AccountActionListener> {

        private static final long serialVersionUID = 2087469311720561427L;

        RequestDeleteEvent(DeleteAccountFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            DeleteAccountFragment fragment = getOwnerOrThrow();
            // The event passes itself as the last argument, and progress is shown only after the
            // request has been started without throwing.
            getDataManagerOrThrow().deleteAccount(accessCallBackHolder, fragment.getAccountEmail(), this);
            fragment.showProgress();
        }

        @NonNull
        @Override
        protected DataManager.AccountActionListener getCallHandler(@NonNull final DeleteAccountFragment fragment) {
            return new DataManager.AccountActionListener() {
                @Override
                public void onSuccess(String token, int codeLength, int waitSeconds) {
                    fragment.hideProgress();
                    fragment.onCodeSent(token);
                }

                @Override
                public void onError(RequestError error) {
                    fragment.hideProgress();
                    fragment.onRequestError(error);
                }
            };
        }
    }

    private static class ConfirmDeleteEvent
            extends FragmentAccessEvent<DeleteAccountFragment, DataManager.DeleteAccountListener> {

        private static final long serialVersionUID = -4410387201795183614L;

        /**
         * This is the trimmed, non-empty code that confirm checked before creating the event.
         */
        private final String mCode;

        ConfirmDeleteEvent(DeleteAccountFragment fragment, String code) {
            super(fragment);
            mCode = code;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            DeleteAccountFragment fragment = getOwnerOrThrow();
            // The token is read from the fragment when access runs, not when the event is built,
            // so the token from the latest code request is the one sent.
            getDataManagerOrThrow().deleteAccountConfirm(accessCallBackHolder, fragment.getAccountEmail(), mCode,
                    fragment.mToken, this);
            fragment.showProgress();
        }

        @NonNull
        @Override
        protected DataManager.DeleteAccountListener getCallHandler(@NonNull final DeleteAccountFragment fragment) {
            return new DataManager.DeleteAccountListener() {
                @Override
                public void onSuccess() {
                    fragment.hideProgress();
                    // onDeleted logs the account out on the device and closes the screen.
                    fragment.onDeleted();
                }

                @Override
                public void onError(RequestError error) {
                    fragment.hideProgress();
                    fragment.onRequestError(error);
                }
            };
        }
    }
}
