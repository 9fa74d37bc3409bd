package ru.pelraro.util.push;

import android.content.Intent;

/**
 * Builds and fills the intents behind notification actions.
 */
public class NotificationIntentFactory {

    private static final String EXTRA_ACCOUNT = "account";
    private static final String EXTRA_MAILS = "mails";

    /**
     * Copies what identifies the notified message (the account and the mail ids) from the
     * notification action to the intent that opens the reply screen.
     */
    public static void copyDataForReply(Intent from, Intent to) {
        to.putExtra(EXTRA_ACCOUNT, from.getStringExtra(EXTRA_ACCOUNT));
        to.putExtra(EXTRA_MAILS, from.getStringArrayExtra(EXTRA_MAILS));
    }
}
