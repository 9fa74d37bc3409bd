/*
 * Lists the user's valid mail accounts and lets them end an account's sessions, with snackbars and
 * analytics for the outcome. onCreate sets up the data manager, the account-manager wrapper and
 * the SMS visibility controller, and onCreateView builds the toolbar, snackbar host and account
 * list. A tap on an account is checked for network, then confirmed in TerminateSessionsDialog,
 * whose result comes back through onActivityResult. TerminateSessionsAccessEvent then asks the
 * data manager to terminate the sessions. Its listener re-adds the account on success, or shows an
 * error.
 */
package ru.pelraro.fragments.settings;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.my.mail.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.MailboxBaseFragment;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailapp.ChooseAccountActivity;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.ConnectionUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "SecuritySettingsFragment", logLevel = Level.D)
public class SecuritySettingsFragment extends MailboxBaseFragment implements SnackbarListener {

    private static final Log log = Log.getLog(AccountAvatarAndNameFragment.class);
    @SuppressWarnings("InstanceVariableMayNotBeInitialized")
    protected CommonDataManager dataManager;
    private static String terminateSessionsTag = "TERMINATE_SESSIONS_TAG";
    @SuppressWarnings("InstanceVariableMayNotBeInitialized")
    private AccountSessionAdapter accountsAdapter;
    /**
     * Bound to the coordinator layout in onCreateView; showSnackbar depends on it.
     */
    private SnackbarUpdater snackbarUpdater;
    @SuppressWarnings("InstanceVariableMayNotBeInitialized")
    private ChooseAccountActivity.VisibilityController smsVisibility;
    /**
     * Passed to MailboxProfile.isValid to filter the listed accounts.
     */
    private AccountManagerWrapper authenticator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataManager = CommonDataManager.from(getActivity());
        authenticator = Authenticator.getAccountManagerWrapper(getContext());
        // All three fields must be set before onCreateView: it reads smsVisibility for the footer,
        // and dataManager and authenticator through getValidAccounts.
        smsVisibility = ChooseAccountActivity.VisibilityController.SMS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.security_settings_fragment, container, false);
        Toolbar toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.security);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation closes the whole host activity, not just this fragment.
                getActivity().finish();
            }
        });
        snackbarUpdater = new SnackbarUpdater((ViewGroup) root.findViewById(R.id.coordinator_layout), inflater, getContext());
        ListView accountsList = (ListView) root.findViewById(R.id.accounts_list);
        // Footer is the tap hint, a blank line, then the permission text from the SMS controller.
        String footerText = getString(R.string.tap_to_terminate) + "\n\n" + smsVisibility.getPermissionsStr(getActivity());
        int footerMargin = getResources().getDimensionPixelSize(R.dimen.account_security_footer_margin);
        View footer = ChooseAccountActivity.createFooterView(getActivity(), footerText, footerMargin);
        setupAccountsList(accountsList, footer);
        return root;
    }

    /**
     * Rebuilt on each call, so provide() shows the current state; gives an empty list when no
     * account passes isValid.
     */
    private List<MailboxProfile> getValidAccounts() {
        final List<MailboxProfile> accounts = new ArrayList<>();
        for (MailboxProfile account : dataManager.getAccounts()) {
            if (account.isValid(authenticator)) {
                accounts.add(account);
            }
        }
        log.d("getValidAccounts() " + accounts);
        return accounts;
    }

    private void setupAccountsList(ListView accountsList, View footer) {
        accountsAdapter = new AccountSessionAdapter(getActivity(), getValidAccounts(), new AccountSessionAdapter.TerminateClickListener() {
            @Override
            public void onTerminateClicked(MailboxProfile account) {
                // Network is checked before the confirmation dialog opens. When offline, this
                // fragment shows the snackbar as the SnackbarListener.
                if (ConnectionUtils.isNetworkAvailable(getActivity())) {
                    terminateClicked(account.getLogin());
                } else {
                    showNoInternetSnackbar(SecuritySettingsFragment.this);
                }
            }

        }, smsVisibility);
        // The footer is added before setAdapter, which older ListView versions require.
        accountsList.addFooterView(footer);
        accountsList.setAdapter(accountsAdapter);
    }

    private void terminateClicked(String login) {
        log.d("terminateClicked " + login);
        TerminateSessionsDialog dlg = TerminateSessionsDialog.newInstance(login);
        // Targeting this fragment with the request code routes the dialog's result to
        // onActivityResult below.
        dlg.setTargetWithRequestCode(this, RequestCode.TERMINATE_SESSIONS);
        dlg.show(getFragmentManager(), terminateSessionsTag);
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only a confirmed result ends sessions, using the login from the EXTRA_PROFILE extra. Any
        // other code or result goes only to super.
        if (requestCode == RequestCode.TERMINATE_SESSIONS && resultCode == Activity.RESULT_OK) {
            log.d("onActivityResult REQUEST_TERMINATE_SESSIONS ");
            terminateSessions(data.getStringExtra("EXTRA_PROFILE"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Analytics
    private void terminateSessions(String login) {
        log.d("terminateSessions " + login);
        //noinspection unchecked
        runAccessEvent(new TerminateSessionsAccessEvent(this, login));
        // The host activity is used when attached; otherwise a placeholder is used.
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("Action", String.valueOf("Terminate"));
        // the placeholder context stands for a detached fragment and is not tracked
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).trackEvent("Security_Action", values);
        }
    }

    /**
     * Re-queries the valid accounts and invalidates the adapter so the list redraws. It needs
     * accountsAdapter, so it only works after onCreateView.
     */
    public void provide() {
        log.d("updateList()");
        accountsAdapter.setAccounts(getValidAccounts());
        accountsAdapter.notifyDataSetInvalidated();
    }

    /**
     * Reached only from the success callback while attached. It refreshes the list, registers the
     * login again with the account manager, then confirms with a snackbar.
     */
    private void addAccount(final String login) {
        provide();
        Account account = new Account(login, "com.my.mail");
        Bundle options = new Bundle();
        Pattern existingLoginSuppressedOauth = ConfigurationRepository.from(getContext()).getConfiguration().getExistingLoginSuppressedOauth();
        // The wrapper writes the configured login pattern into options, and the same bundle goes
        // to addAccountExplicitly next.
        new Authenticator.AuthenticatorBundleOptions(options).setExistingLoginSuppressedOauth(existingLoginSuppressedOauth);
        ((MailApplication) getActivity().getApplicationContext()).getAccountManagerWrapper().addAccountExplicitly(account, "ru.pelraro", options, getActivity(), null, null);
        SnackbarFactory.from(getContext()).builder().message(R.string.terminate_sessions_success).show();
    }

    @Analytics
    private void showTerminateError(final String message) {
        // The snackbar text is fixed. The url-like message from the listener reaches analytics
        // only, under the Error key.
        SnackbarFactory.from(getContext()).builder().message(R.string.terminate_sessions_error).show();
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("Error", String.valueOf(message));
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).trackEvent("Security_Error", values);
        }
    }

    @Analytics
    private void showNetworkError(final String message) {
        // Used when the retry limit is exceeded. It shares the Security_Error event name with
        // showTerminateError, so only the message value separates the two.
        SnackbarFactory.from(getContext()).builder().message(R.string.network_error_timeout).show();
        ContextWrapper activity;
        if (isAdded()) {
            activity = getActivity();
        } else {
            activity = new AnalyticsAware();
        }
        Map<String, String> values = new LinkedHashMap<>();
        values.put("Error", String.valueOf(message));
        if (!(activity instanceof AnalyticsAware)) {
            AnalyticsTracker.from(activity).trackEvent("Security_Error", values);
        }
    }

    /**
     * Carries the target login alongside the fragment reference held by FragmentAccessEvent.
     */
    private static class TerminateSessionsAccessEvent extends FragmentAccessEvent<SecuritySettingsFragment, DataManager.TerminateSessionListener> {

        private static final long serialVersionUID = 9122344236379489979L;
        private final String mLogin;

        protected TerminateSessionsAccessEvent(final SecuritySettingsFragment securitySettingsFragment, final String login) {
            super(securitySettingsFragment);
            mLogin = login;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            // The event itself is handed to terminateSession as the listener; the fragment's
            // reactions are the handler built in getCallHandler.
            getDataManagerOrThrow().terminateSession(mLogin, this);
        }

        @NonNull
        @Override
        protected DataManager.TerminateSessionListener getCallHandler(@NonNull final SecuritySettingsFragment fragment) {

            return new DataManager.TerminateSessionListener() {
                @Override
                public void onSuccess() {
                    // Each callback checks isAdded, because the reply may arrive after the
                    // fragment detaches and the handlers use getActivity and getContext.
                    if (fragment.isAdded()) {
                        fragment.addAccount(mLogin);
                    }
                }

                @Override
                public void onRetryLimitExceeded(String url) {
                    if (fragment.isAdded()) {
                        fragment.showNetworkError(url);
                    }
                }

                @Override
                public void onError(String url) {
                    if (fragment.isAdded()) {
                        fragment.showTerminateError(url);
                    }
                }
            };
        }
    }

    @Override
    public boolean showSnackbar(SnackbarMessage snackbarMessage) {
        snackbarUpdater.show(snackbarMessage);
        return true;
    }
}
