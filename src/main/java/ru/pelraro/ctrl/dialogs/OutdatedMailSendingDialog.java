/*
 * Asks the user whether to send or discard mails that stayed unsent past a configured period. The
 * count comes from the arguments, and the period comes from configuration in seconds and is shown
 * in whole days. Each button calls SendMailService, dismisses the dialog and logs one analytics
 * event whose "action" value is "send" or "discard".
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.uikit.dialog.alert.DialogBuilder;

public class OutdatedMailSendingDialog extends AbstractAccessDialogFragment {

    /**
     * The count is kept in the arguments so that it survives fragment recreation, and buildMessage
     * reads it back.
     */
    public static OutdatedMailSendingDialog newInstance(int outdatedMailsCount) {
        OutdatedMailSendingDialog mOutdatedMailSendingDialog = new OutdatedMailSendingDialog();
        Bundle args = new Bundle();
        args.putInt("extra_outdated_mails_count", outdatedMailsCount);
        mOutdatedMailSendingDialog.setArguments(args);
        return mOutdatedMailSendingDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(false); // Dialog should be  resolved by user action(send or discard)
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both buttons are set, and since the dialog cannot be cancelled, one of the two handlers
        // always runs.
        return new DialogBuilder(getContext())
                .setTitle(R.string.outdated_mail_sending)
                .setMessage(buildMessage())
                .setPositiveButton(R.string.send_outdated, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendOutdatedMails();
                    }
                })
                .setNegativeButton(R.string.delete_outdated, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        discardOutdatedMails();
                    }
                })
                .applyButtonStyle()
                .create().getDialog();
    }

    /**
     * The service call comes before dismiss, so the messages are handed off even if the fragment
     * is torn down afterwards.
     */
    @Analytics
    private void sendOutdatedMails() {
        SendMailService.sendOutdatedMessages(getContext());
        dismiss();

        ContextWrapper analyticalContext;
        if (isAdded()) {
            analyticalContext = getActivity();
        } else {
            analyticalContext = new AnalyticsAware();
        }

        Map<String, String> data = new LinkedHashMap<>();

        // Both handlers log the same event name, told apart only by this action value.
        String action = "send";
        data.put("action", String.valueOf(action));

        if (!(analyticalContext instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticalContext).logEvent("OutdateSendingConfirmation_Action", data);
        }
    }

    @Analytics
    private void discardOutdatedMails() {
        SendMailService.discardOutdatedMessages(getContext());
        dismiss();

        ContextWrapper analyticalContext;
        if (isAdded()) {
            analyticalContext = getActivity();
        } else {
            analyticalContext = new AnalyticsAware();
        }

        Map<String, String> data = new LinkedHashMap<>();

        String action = "discard";
        data.put("action", String.valueOf(action));

        if (!(analyticalContext instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticalContext).logEvent("OutdateSendingConfirmation_Action", data);
        }
    }

    private int getOutdatedMailsCount() {
        return getArguments().getInt("extra_outdated_mails_count");
    }

    /**
     * The seconds are converted to whole days with truncation, so 259200 seconds gives 3 and
     * 100000 seconds gives 1.
     */
    private int getOutdatePeriodDays() {
        long outdatePeriodInSeconds = ConfigurationRepository.from(getContext()).getConfiguration().getSendingEmailOutdatePeriodInSeconds();
        return (int) TimeUnit.SECONDS.toDays(outdatePeriodInSeconds);
    }

    /**
     * Two plural strings are joined with a space and end with a period. Each is chosen by its own
     * number, so a count of 2 and a period of 3 days use the plural forms for 2 and for 3.
     */
    private String buildMessage() {
        int outdatedMailsCount = getOutdatedMailsCount();
        int outdatedPeriodDays = getOutdatePeriodDays();

        return getResources().getQuantityString(R.plurals.outdated_mail_sendings,
                outdatedMailsCount,
                outdatedMailsCount)
                + " "
                + getResources().getQuantityString(R.plurals.outdated_days,
                outdatedPeriodDays,
                outdatedPeriodDays)
                + ".";
    }

}
