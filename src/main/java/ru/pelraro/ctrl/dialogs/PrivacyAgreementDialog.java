/*
 * A license and privacy agreement dialog that cannot be dismissed without a choice. It shows the
 * agreement text with two clickable links, a newsletter checkbox, and accept and cancel buttons.
 * Accepting records the acceptance, its date from configuration and the newsletter choice through
 * the data manager, then dismisses the dialog. Cancelling records that the checkbox was shown and
 * finishes the activity's task affinity. Both buttons and both links log a
 * "LicenseAgreement_Action" analytics event, and the accept event is also skipped when
 * ContactChecker reports that tracking is disabled.
 */
package ru.pelraro.ctrl.dialogs;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.LicenseAgreementManager;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.ContactChecker;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.util.span.LinkSpan;
import ru.pelraro.utils.Locator;

public class PrivacyAgreementDialog extends DialogFragment implements LinkSpan.LinkClickListener {

    /**
     * Set in initNewslettersCheckbox and read by the accept button's click handler, so it is
     * assigned before any click can happen.
     */
    private CheckBox newsletterCheckBox;

    public static PrivacyAgreementDialog newInstance() {
        return new PrivacyAgreementDialog();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar is shown, and the dialog cannot be cancelled, so back or an outside tap
        // cannot skip the agreement.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.initial_privacy_agreement_dialog, container, true);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        initAgreementText(view);
        initAcceptButton(view);
        initCancelButton(view);
        initNewslettersCheckbox(view);
        fixMinimumWidth(view);
    }

    private void initNewslettersCheckbox(View view) {
        newsletterCheckBox = (CheckBox) view.findViewById(R.id.receive_newsletters_checkbox);
        FontTextView newsletterText = (FontTextView) view.findViewById(R.id.receive_newsletters_checkbox_text);
        // Tapping the label toggles the checkbox, so the label works as part of the control.
        newsletterText.setActionEnabled(true);
        newsletterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                newsletterCheckBox.toggle();
            }
        });
    }

    private void initAcceptButton(View view) {
        View acceptButton = view.findViewById(R.id.accept_btn);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAcceptClicked(newsletterCheckBox.isChecked());
            }
        });
    }

    private void initCancelButton(View view) {
        View cancelButton = view.findViewById(R.id.cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
    }

    private void initAgreementText(View view) {
        final TextView messageView = (TextView) view.findViewById(R.id.message);
        // The spans get the application context, so they do not hold on to the activity.
        Context context = getContext().getApplicationContext();
        String termsOfUseName = getString(R.string.license_terms_of_use);
        String privacyPolicyName = getString(R.string.license_privacy_policy);
        String msg = getString(R.string.initial_agreement_message);
        String message = String.format(msg, termsOfUseName, privacyPolicyName);
        Configuration configuration = ConfigurationRepository.from(getContext()).getConfiguration();
        // The names are found after formatting with indexOf, which gives the first occurrence in
        // the final message. Each span then covers that many characters, so a name of 12
        // characters found at index 30 is linked over 30 to 42.
        int termsOfUseIndex = message.indexOf(termsOfUseName);
        int privacyPolicyIndex = message.indexOf(privacyPolicyName);

        Spannable text = Spannable.Factory.getInstance().newSpannable(message);
        text.setSpan(new LinkSpan(context, configuration.getTermsOfUseUrl(), this), termsOfUseIndex, termsOfUseIndex + termsOfUseName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        text.setSpan(new LinkSpan(context, configuration.getPrivacyPolicyUrl(), this), privacyPolicyIndex, privacyPolicyIndex + privacyPolicyName.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        messageView.setText(text);
        // Without LinkMovementMethod, the TextView would not deliver taps to the LinkSpans.
        messageView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void fixMinimumWidth(View view) {
        // A minimum width wider than the screen is dropped to zero, so a 400 px minimum on a 360
        // px screen no longer forces the dialog off-screen.
        if(view.getMinimumWidth() > getResources().getDisplayMetrics().widthPixels) {
            view.setMinimumWidth(0);
        }
    }

    @Analytics
    private void onAcceptClicked(Boolean isChecked) {
        Locator.from(getContext()).locate(LicenseAgreementManager.class).notifyAccepted();
        DataManager dataManager = CommonDataManager.from(getContext());
        dataManager.setWasShownReceiveNewslettersCheckbox(true);
        Configuration configuration = ConfigurationRepository.from(getContext()).getConfiguration();
        dataManager.savePrivacyPolicyAcceptanceDate(configuration.getLicenseAgreementDate());
        dataManager.setAcceptReceiveNewslettersShared(newsletterCheckBox.isChecked());
        dismiss();

        ContextWrapper analyticalContext;
        if (isAdded()) {
            analyticalContext = getActivity();
        } else {
            analyticalContext = new AnalyticsAware();
        }

        Map<String, String> data = new LinkedHashMap<>();

        String action = "Accept";
        data.put("Action", String.valueOf(action));

        ContactChecker contactChecker = new ContactChecker();
        data.put("contact", String.valueOf(contactChecker.getContactValue(isChecked)));
        boolean trackingDisabled = contactChecker.isTrackingDisabled();

        if (!(analyticalContext instanceof AnalyticsAware) && !trackingDisabled) {
            AnalyticsTracker.from(analyticalContext).logEvent("LicenseAgreement_Action", data);
        }
    }

    @Analytics
    private void onCancelClicked() {
        CommonDataManager dataManager = CommonDataManager.from(getContext());
        dataManager.setWasShownReceiveNewslettersCheckbox(true);
        // finishAffinity closes this activity together with the activities below it in the same
        // task that share its affinity, so declining leaves the app.
        getActivity().finishAffinity();

        ContextWrapper analyticalContext;
        if (isAdded()) {
            analyticalContext = getActivity();
        } else {
            analyticalContext = new AnalyticsAware();
        }

        Map<String, String> data = new LinkedHashMap<>();

        String action = "Cancel";
        data.put("Action", String.valueOf(action));

        if (!(analyticalContext instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticalContext).logEvent("LicenseAgreement_Action", data);
        }
    }

    @Override
    public void onLinkClicked(@NonNull String link) {
        Configuration configuration = ConfigurationRepository.from(getContext()).getConfiguration();
        if (link.equals(configuration.getPrivacyPolicyUrl())) {
            trackPolicyOpened();
        } else if (link.equals(configuration.getTermsOfUseUrl())) {
            trackTermsOpened();
        }
    }

    @Analytics
    private void trackTermsOpened() {
        ContextWrapper analyticalContext;
        if (isAdded()) {
            analyticalContext = getActivity();
        } else {
            analyticalContext = new AnalyticsAware();
        }

        Map<String, String> data = new LinkedHashMap<>();

        String action = "terms";
        data.put("Action", String.valueOf(action));

        if (!(analyticalContext instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticalContext).logEvent("LicenseAgreement_Action", data);
        }
    }

    @Analytics
    private void trackPolicyOpened() {
        ContextWrapper analyticalContext;
        if (isAdded()) {
            analyticalContext = getActivity();
        } else {
            analyticalContext = new AnalyticsAware();
        }

        Map<String, String> data = new LinkedHashMap<>();

        String action = "policy";
        data.put("Action", String.valueOf(action));

        if (!(analyticalContext instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticalContext).logEvent("LicenseAgreement_Action", data);
        }
    }

}
