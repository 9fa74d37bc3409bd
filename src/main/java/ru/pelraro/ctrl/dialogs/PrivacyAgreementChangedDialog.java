/*
 * Shows a non-cancelable dialog that asks the user to accept changed terms of use and privacy
 * policy. Its links come from configured URLs, and it can also show a newsletter opt-in checkbox.
 * onViewCreated wires the views, and the Accept button only proceeds once the license checkbox is
 * ticked. Acceptance runs SetupPrivacyAgreementEvent, which records the acceptance for each
 * eligible account, and, when the newsletter row is visible, ReceiveNewslettersAccessEvent, which
 * sends the opt-in choice per account. A data-manager flag hides the newsletter row after its
 * first display, unless it was visible before a recreation. Link taps and acceptance are reported
 * as analytics events.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.my.mail.R;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.LicenseAgreementManager;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EmptyCallHandler;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.ContactChecker;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.util.span.LinkSpan;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "PrivacyAgreementChangedDialog")
public class PrivacyAgreementChangedDialog extends AbstractAccessDialogFragment implements LinkSpan.LinkClickListener {
    private static final Log LOG = Log.getLog(PrivacyAgreementChangedDialog.class);

    /**
     * Set in bindNewslettersCheckBox. Its visibility decides whether acceptance sends a newsletter
     * choice, and it is saved across recreation, so it must be bound before onSaveInstanceState or
     * acceptAgreement run.
     */
    private LinearLayout newslettersContainer;
    /**
     * Set in bindTermsCheckBox and read by the Accept click, so acceptAgreement runs only while
     * this box is ticked.
     */
    private CheckBox licenseCheckBox;
    private CheckBox newslettersCheckBox;
    /**
     * Hint that the Accept button reveals when the license box is unticked; once shown it stays
     * visible, even after the box is ticked.
     */
    private FontTextView necessaryAcceptAgreementText;

    /**
     * Records acceptance of the changed agreement. It notifies LicenseAgreementManager, stores the
     * current time as the acceptance date, then marks the policy accepted for each account the
     * data manager allows; other accounts only produce a warning log.
     */
    private static class SetupPrivacyAgreementEvent extends FragmentAccessEvent<PrivacyAgreementChangedDialog, EmptyCallHandler> {

        private static final long serialVersionUID = -4012242893933452234L;

        /**
         * @param owner фрагмент, который выполняет метод
         */
        SetupPrivacyAgreementEvent(@NonNull PrivacyAgreementChangedDialog owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            LicenseAgreementManager licenseAgreementManager = Locator.from(getAppContextOrThrow()).locate(LicenseAgreementManager.class);
            licenseAgreementManager.notifyAccepted();
            CommonDataManager dataManager = getDataManagerOrThrow();
            // One date is saved for the whole acceptance, not per account, and it is saved even
            // when the account list is empty.
            dataManager.savePrivacyPolicyAcceptanceDate(new Date());
            List<MailboxProfile> accounts = dataManager.getAccounts();
            for (MailboxProfile mailboxProfile : accounts) {
                // Accounts failing canAcceptPrivacyPolicy are skipped with a warning, so if every
                // account fails, no profile changes but the date above is still stored.
                if (dataManager.canAcceptPrivacyPolicy(mailboxProfile)) {
                    dataManager.setPrivacyPolicyAccepted(new BaseMailboxContext(mailboxProfile), true);
                } else {
                    LOG.w("Profile with login = " + mailboxProfile.getLogin() +
                            " is invalid or not supported receive newsletters feature");
                }
            }
            // Completion is signalled only after the loop has visited every account.
            onEventComplete();
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull PrivacyAgreementChangedDialog owner) {
            return new EmptyCallHandler();
        }
    }

    /**
     * Sends the user's newsletter choice for each account that supports it. Each request reports
     * back through a listener, and the local flags for that login change only in its onSuccess.
     */
    private static class ReceiveNewslettersAccessEvent extends FragmentAccessEvent<PrivacyAgreementChangedDialog, EmptyCallHandler> {
        private static final long serialVersionUID = 9067295857469948043L;
        /**
         * The checkbox state captured when the event was created, so later taps on the box do not
         * change what is sent.
         */
        private final boolean mIsAcceptReceiveNewsletter;

        /**
         * @param owner фрагмент, который выполняет метод
         */
        ReceiveNewslettersAccessEvent(@NonNull PrivacyAgreementChangedDialog owner, boolean isAcceptReceiveNewsletter) {
            super(owner);
            mIsAcceptReceiveNewsletter = isAcceptReceiveNewsletter;
        }

        @Override
        public void access(AccessCallBackHolder accessCallBackHolder) throws AccessibilityException {
            final CommonDataManager dataManager = getDataManagerOrThrow();
            List<MailboxProfile> accounts = dataManager.getAccounts();
            for (final MailboxProfile mailboxProfile : accounts) {
                final String login = mailboxProfile.getLogin();
                // Accounts failing canSendReceiveNewsletters are skipped with a warning and get no
                // request.
                if (dataManager.canSendReceiveNewsletters(mailboxProfile)) {
                    // The login is captured per iteration, so each listener updates the account
                    // its own request was for.
                    dataManager.setAgreeReceiveNewsletters(accessCallBackHolder, login, mIsAcceptReceiveNewsletter, new DataManager.Callback<DataManager.AgreeReceiveNewslettersListener>() {
                        @Override
                        public void handle(DataManager.Call<DataManager.AgreeReceiveNewslettersListener> call) {
                            call.call(new DataManager.AgreeReceiveNewslettersListener() {
                                @Override
                                public void onSuccess() {
                                    // On success, both the accepted value and the selected marker
                                    // are stored. onError below leaves them untouched, so a failed
                                    // account keeps its previous values.
                                    dataManager.setAcceptReceiveNewsletters(login, mIsAcceptReceiveNewsletter);
                                    dataManager.setSelectedAgreeReceiveNewsletters(login, true);
                                }

                                @Override
                                public void onError() {

                                }
                            });
                        }
                    });
                } else {
                    LOG.w("Profile with login = " + login +
                            " is invalid or not supported receive newsletters feature");
                }
            }
            // Called right after the requests are issued, without waiting for their listeners.
            onEventComplete();
        }

        @NonNull
        @Override
        protected EmptyCallHandler getCallHandler(@NonNull PrivacyAgreementChangedDialog owner) {
            return new EmptyCallHandler();
        }
    }

    public static PrivacyAgreementChangedDialog newInstance() {
        return new PrivacyAgreementChangedDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setCancelable(false) stops the back key and outside touches from dismissing the dialog;
        // in this class it is closed only by dismiss() in acceptAgreement.
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the layout params of the XML root are not applied;
        // clampMinimumWidth later adjusts the root's minimum width.
        return inflater.inflate(R.layout.privacy_agreement_changed_dialog, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        if (wasNewslettersVisibleInState(savedInstanceState)) { // the newsletter checkbox was visible before recreation, so allow showing it again
            CommonDataManager dataManager = CommonDataManager.from(getContext());
            dataManager.setWasShownReceiveNewslettersCheckbox(false);
        }
        // The flag reset above must come before bindNewslettersCheckBox reads the flag. The fields
        // set by bindTermsCheckBox are read only inside click listeners, so binding the Accept
        // button first is fine.
        setupLicenseMessage(view);
        setupLicenseSummary(view);
        bindAcceptButton(view);
        bindTermsCheckBox(view);
        bindNewslettersCheckBox(view);
        // drop the minimum width when it is wider than the screen
        clampMinimumWidth(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets onViewCreated reset the shown flag after recreation. Without this entry the flag
        // would already be set, and the recreated dialog would hide the row.
        outState.putBoolean("is_visible_receive_newsletters", newslettersContainer.getVisibility() == View.VISIBLE);
    }

    private void bindTermsCheckBox(View view) {
        necessaryAcceptAgreementText = (FontTextView) view.findViewById(R.id.necessary_accept_agreement_text);
        licenseCheckBox = (CheckBox) view.findViewById(R.id.license_checkbox);
        FontTextView licenseCheckBoxText = (FontTextView) view.findViewById(R.id.license_checkbox_text);
        licenseCheckBoxText.setActionEnabled(true);
        // Tapping the label also toggles the checkbox, so the whole row acts as one control.
        licenseCheckBoxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                licenseCheckBox.toggle();
            }
        });
    }

    private void bindNewslettersCheckBox(View view) {
        newslettersContainer = (LinearLayout) view.findViewById(R.id.receive_newsletters_container);
        newslettersCheckBox = (CheckBox) newslettersContainer.findViewById(R.id.receive_newsletters_checkbox);
        FontTextView receiveNewslettersCheckBoxText = (FontTextView) newslettersContainer.findViewById(R.id.receive_newsletters_checkbox_text);
        receiveNewslettersCheckBoxText.setActionEnabled(true);
        receiveNewslettersCheckBoxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newslettersCheckBox.toggle();
            }
        });

        DataManager dataManager = CommonDataManager.from(getContext());
        // On the first display the flag is false, so the row stays visible and the flag is set to
        // true. Any later display with the flag true hides both the title and the row.
        if (dataManager.wasShownReceiveNewslettersCheckbox()) {
            view.findViewById(R.id.receive_newsletters_title).setVisibility(View.GONE);
            newslettersContainer.setVisibility(View.GONE);
        } else {
            dataManager.setWasShownReceiveNewslettersCheckbox(true);
        }
    }

    private void bindAcceptButton(View view) {
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the license box unticked, the hint appears and the dialog stays open; with
                // it ticked, acceptAgreement runs.
                if (licenseCheckBox.isChecked()) {
                    acceptAgreement();
                } else {
                    if (necessaryAcceptAgreementText.getVisibility() != View.VISIBLE) {
                        necessaryAcceptAgreementText.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
        View acceptBtn = view.findViewById(R.id.accept_btn);
        acceptBtn.setOnClickListener(clickListener);
    }

    private void setupLicenseMessage(View view) {
        TextView licenseMessage = (TextView) view.findViewById(R.id.message);
        String termsOfUseString = getString(R.string.license_terms);
        String privacyPolicyString = getString(R.string.license_privacy_policy);
        String template = getString(R.string.license_changes_message);
        // The template gets the terms text, the policy text and the accept-button text as its
        // three arguments.
        String message = String.format(template, termsOfUseString, privacyPolicyString, getString(R.string.license_accept));

        Context context = getContext().getApplicationContext();
        Configuration configuration = ConfigurationRepository.from(context).getConfiguration();

        // indexOf finds the first occurrence of each link text in the formatted message. For
        // example, in "Read Terms and Policy", "Terms" starts at 5, so its span covers 5 to 10.
        int termsOfUseIndex = message.indexOf(termsOfUseString);
        int privacyPolicyIndex = message.indexOf(privacyPolicyString);

        Spannable spannableMessage = Spannable.Factory.getInstance().newSpannable(message);
        // Each LinkSpan carries its configured URL and this dialog as listener, so onLinkClicked
        // can tell which link was tapped by comparing URLs.
        spannableMessage.setSpan(new LinkSpan(context,
                        configuration.getTermsOfUseUrl(),
                        this),
                termsOfUseIndex,
                termsOfUseIndex + termsOfUseString.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        spannableMessage.setSpan(new LinkSpan(context,
                        configuration.getPrivacyPolicyUrl(),
                        this),
                privacyPolicyIndex,
                privacyPolicyIndex + privacyPolicyString.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        licenseMessage.setText(spannableMessage);
        // LinkMovementMethod is needed for taps on the spans to reach LinkSpan.
        licenseMessage.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupLicenseSummary(View view) {
        TextView summary = (TextView) view.findViewById(R.id.license_summary_message);
        String hereString = getString(R.string.license_here);
        String highLevelSummary = getString(R.string.license_change_high_level_summary) + " " + hereString;

        Context context = getContext().getApplicationContext();
        String highLevelSummaryUrl = ConfigurationRepository.from(context).getConfiguration().getLicenseChangesHighLevelSummaryUrl();
        if (!TextUtils.isEmpty(highLevelSummaryUrl)) {
            // The link word is appended last, so it starts at the total length minus its own
            // length. For example, "See summary" + " " + "here" is 16 characters, and "here"
            // starts at 12.
            int hereIndex = highLevelSummary.length() - hereString.length();
            Spannable spannableMessage = Spannable.Factory.getInstance().newSpannable(highLevelSummary);
            spannableMessage.setSpan(new LinkSpan(context,
                            highLevelSummaryUrl,
                            this),
                    hereIndex,
                    hereIndex + hereString.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            summary.setText(spannableMessage);
            summary.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            // With no configured summary URL, the whole summary line is hidden rather than shown
            // without a link.
            summary.setVisibility(View.GONE);
        }
    }

    private boolean wasNewslettersVisibleInState(@Nullable Bundle savedInstanceState) {
        // A null bundle and a missing key both count as not visible.
        return savedInstanceState != null && savedInstanceState.getBoolean("is_visible_receive_newsletters", false);
    }

    private void clampMinimumWidth(View view) {
        // For example, a minimum width of 600 px on a 480 px wide screen becomes 0; a minimum
        // within the screen width is kept.
        int widthPixels = getResources().getDisplayMetrics().widthPixels;
        if (view.getMinimumWidth() > widthPixels) {
            view.setMinimumWidth(0);
        }
    }

    @Analytics
    private void acceptAgreement() {
        // The agreement event always runs. The newsletter event and its tracking run only when the
        // row is visible, using the box state at the moment of the click.
        runAccessEvent(new SetupPrivacyAgreementEvent(this));
        if (newslettersContainer.getVisibility() == View.VISIBLE) {
            trackNewsletterAccept(newslettersCheckBox.isChecked());
            runAccessEvent(new ReceiveNewslettersAccessEvent(this, newslettersCheckBox.isChecked()));
        }
        dismiss();

        // Every tracking method here uses this pattern: the activity while the fragment is added,
        // otherwise a new AnalyticsAware. The instanceof test below then skips the event for the
        // AnalyticsAware case.
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Action", String.valueOf("Accept"));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker
                    .from(context)
                    .trackEvent("LicenseAgreementPrompt_Action", parameters);
        }
    }

    @Analytics
    private void trackNewsletterAccept(Boolean newslettersAccepted) {
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Action", String.valueOf("Accept"));

        ContactChecker contactChecker = new ContactChecker();
        // ContactChecker turns the checkbox state into the "contact" value sent with the event.
        parameters.put("contact", String.valueOf(contactChecker.getContactValue(newslettersAccepted)));

        boolean noAuth = contactChecker.isTrackingDisabled();

        // Newsletter analytics are also skipped when ContactChecker reports tracking as disabled.
        if (!(context instanceof AnalyticsAware) && !noAuth) {
            AnalyticsTracker
                    .from(context)
                    .trackEvent("LicenseAgreement_Action", parameters);
        }
    }

    @Override
    public void onLinkClicked(@NonNull String url) {
        Context context = getContext();
        Configuration configuration = ConfigurationRepository.from(context).getConfiguration();
        if (url.equals(configuration.getTermsOfUseUrl())) {
            trackTermsClick();
        } else if (url.equals(configuration.getPrivacyPolicyUrl())) {
            trackPolicyClick();
        } else if (url.equals(configuration.getLicenseChangesHighLevelSummaryUrl())) {
            trackHighLevelSummaryClick();
        }
    }

    /**
     * The three link-tracking methods send the same LicenseAgreementPrompt_Action event and differ
     * only in the Action value: "terms", "policy" or "here".
     */
    @Analytics
    private void trackTermsClick() {
        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Action", String.valueOf("terms"));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker
                    .from(context)
                    .trackEvent("LicenseAgreementPrompt_Action", parameters);
        }
    }

    @Analytics
    private void trackPolicyClick() {

        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Action", String.valueOf("policy"));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker
                    .from(context)
                    .trackEvent("LicenseAgreementPrompt_Action", parameters);
        }
    }

    @Analytics
    private void trackHighLevelSummaryClick() {

        ContextWrapper context = isAdded() ? getActivity() : new AnalyticsAware();

        Map<String, String> parameters = new LinkedHashMap<>();
        parameters.put("Action", String.valueOf("here"));

        if (!(context instanceof AnalyticsAware)) {
            AnalyticsTracker
                    .from(context)
                    .trackEvent("LicenseAgreementPrompt_Action", parameters);
        }
    }
}
