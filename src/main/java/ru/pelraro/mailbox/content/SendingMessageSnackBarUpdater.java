/*
 * Turns send-message status snapshots into snack bar messages shown through a SnackbarUpdater.
 * updateSnackBarView stores the latest status and builds a message for its state: sending text, a
 * persistent offline message with retry, an error message chosen by error kind, or a short SENT
 * confirmation. The message on screen is remembered, so a later state replaces it in place instead
 * of showing a second one. The button listeners act on whichever status is current at click time.
 * The shared SendMessageProgressHolder is cleared when a confirmation is dismissed, when editing
 * starts, or on detach after SENT.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.my.mail.R;

import ru.pelraro.SendMessageProgressHolder;
import ru.pelraro.fragments.mailbox.PerformanceMonitor;
import ru.pelraro.fragments.mailbox.SnackbarListener;
import ru.pelraro.fragments.mailbox.SnackbarMessage;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.service.sendmessage.NotificationType;
import ru.pelraro.utils.Locator;

public class SendingMessageSnackBarUpdater {

    /**
     * Both delays are fallback values in milliseconds. The values actually used are read from the
     * default shared preferences each time they are needed.
     */
    private static final int CLOSE_SNACK_BAR_DELAY = 3000;

    private static final int INACTIVE_SNACK_BAR_DELAY = 3000;

    private SnackbarUpdater mUpdater;

    /**
     * The last non-LOGOUT status received. It is null after detach or removal, and then every
     * button listener does nothing.
     */
    private SendMessageProgressDetachableStatus mCurrentStatus;

    /**
     * The message on screen, or null if none. It decides between show and update and is the
     * argument passed to hide.
     */
    private SnackbarMessage mCurrentParams;

    /**
     * Opens the splash screen with the check_access action and the current status account's login
     * in a new task, then hides the snack bar.
     */
    private View.OnClickListener mSignInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentStatus != null) {
                getContext().startActivity(SplashScreenActivity.newIntent(getContext())
                        .setAction("check_access")
                        .putExtra("account_login", mCurrentStatus.getMessageAccount())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .setPackage(getContext().getPackageName()));

                hideSnackBar();
            }
        }
    };

    /**
     * Starts the retry service for the current notification and account. The snack bar is left up
     * so later statuses can update it.
     */
    private View.OnClickListener mRetryButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentStatus != null) {
                getContext().startService(new Intent("com.my.mail.RETRY_MAIL")
                        .putExtra("notification_type", mCurrentStatus.getCurrentOperationStatus())
                        .putExtra("account", mCurrentStatus.getMessageAccount())
                        .putExtra("notification_id", mCurrentStatus.getNotificationId())
                        .setPackage(getContext().getPackageName()));
            }
        }
    };

    /**
     * Starts the edit service with all ids of the current status. It then drops the status, both
     * locally and in the shared holder, and hides the snack bar.
     */
    private View.OnClickListener mEditButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mCurrentStatus != null) {
                getContext().startService(new Intent("com.my.mail.EDIT_NEW_MAIL")
                        .putExtra("extra_from_snackbar", true)
                        .putExtra("extra_send_type", mCurrentStatus.getSendMessageType())
                        .putExtra("sending_message_id", mCurrentStatus.getUniqueMessageId())
                        .putExtra("params_id", mCurrentStatus.getSendParamsId())
                        .putExtra("notification_type", mCurrentStatus.getCurrentOperationStatus())
                        .putExtra("account", mCurrentStatus.getMessageAccount())
                        .putExtra("notification_id", mCurrentStatus.getNotificationId())
                        .setPackage(getContext().getPackageName()));
                removeCurrentStatus();
                hideSnackBar();
            }
        }
    };

    private Context getContext() {
        return mUpdater.getContext();
    }

    private void hideSnackBar() {
        if (mCurrentParams != null) {
            mUpdater.hide(mCurrentParams);
            mCurrentParams = null;
        }
    }

    private void show(SnackbarMessage params) {
        mCurrentParams = params;
        mUpdater.show(params);
    }

    /**
     * The old message is passed along with the new one so the updater can swap them in place.
     */
    private void update(SnackbarMessage params) {
        mUpdater.update(mCurrentParams, params);
        mCurrentParams = params;
    }

    private void updateOrShow(SnackbarMessage params) {
        if (mCurrentParams != null) {
            update(params);
        } else {
            show(params);
        }
    }

    public SendingMessageSnackBarUpdater(SnackbarUpdater updater) {
        mUpdater = updater;
    }

    /**
     * Only a SENT status still held at detach is cleared from the shared holder. For other states
     * only the local reference is dropped.
     */
    public void onDetach() {
        if (isMessageSent()) {
            Locator.from(getContext()).locate(SendMessageProgressHolder.class).clearStatus();
        }
        mCurrentStatus = null;
    }

    private boolean isMessageSent() {
        return mCurrentStatus != null && mCurrentStatus.getCurrentOperationStatus() == NotificationType.SENT;
    }

    public void updateSnackBarView(SendMessageProgressDetachableStatus status) {
        Log.d("SnackbarTest", "updateSnackBarView. State: " + status.getCurrentOperationStatus().name());
        // LOGOUT never replaces the stored status. It hides the snack bar only when the logout is
        // for the same account as the current status, and is ignored otherwise.
        if (status.getCurrentOperationStatus() == NotificationType.LOGOUT) {
            if (mCurrentStatus != null && mCurrentStatus.getMessageAccount() != null
                    && mCurrentStatus.getMessageAccount().equals(status.getMessageAccount())) {
                hideSnackBar();
            }
            return;
        }

        mCurrentStatus = status;
        switch (mCurrentStatus.getCurrentOperationStatus()) {
            case ERROR:
            case SKIPPABLE_ERROR:
                handleErrorStatus();
                break;
            case SENDING:
                handleSendingStatus();
                break;
            case WAITING:
                handleWaitingStatus();
                break;
            case SENT:
                handleSentStatus();
                break;
            case OUTDATED:
                handleOutdated();
                break;
            // Any other state leaves the snack bar untouched, although the status has already been
            // stored.
            default:
                break;
        }
    }

    private void handleOutdated() {
        hideSnackBar();
    }

    private void handleSentStatus() {
        // Only a recent SENT status is shown. With the default 3000 ms, a status built 1000 ms ago
        // gets a confirmation, while one built 5000 ms ago just hides the snack bar.
        if (System.currentTimeMillis() - mCurrentStatus.getChangeTime() < getInactiveSnackBarDelay()) {
            int stringResId = mCurrentStatus.getNotificationContext().isDraft() ? R.string.saved_in_drafts : R.string.message_sent_successful;
            // This is the only message here with a duration instead of being persistent. Its
            // callback clears the status once it is dismissed.
            updateOrShow(new SnackbarMessage()
                    .setCallback(new RemoveLastMessageStatusCallback())
                    .setText(getContext().getString(stringResId))
                    .setDuration(getCloseSnackBarDelay()));
        } else {
            hideSnackBar();
        }
        PerformanceMonitor.getInstance(getContext()).getSendMessageTrace().stop();
    }

    private int getInactiveSnackBarDelay() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("inactive_snack_bar_delay", INACTIVE_SNACK_BAR_DELAY);
    }

    private int getCloseSnackBarDelay() {
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("close_snack_bar_delay", CLOSE_SNACK_BAR_DELAY);
    }

    private void handleWaitingStatus() {
        // Offline state: the action button retries, and tapping the snack bar itself opens the
        // message for editing.
        int stringResId = mCurrentStatus.getNotificationContext().isDraft() ? R.string.no_internet_conection_draft : R.string.no_internet_conection;
        SnackbarMessage params = new SnackbarMessage().setText(getString(stringResId))
                .setAction(getString(R.string.no_internet_conection_btn), mRetryButtonClickListener)
                .setOnClickListener(mEditButtonClickListener)
                .setRetryable()
                .setPersistent();

        updateOrShow(params);
    }

    private void handleSendingStatus() {
        SnackbarMessage params =
                new SnackbarMessage().setAction(getString(R.string.sending_message_btn), mEditButtonClickListener)
                        .setText(getSendingMessage())
                        .setPersistent();

        updateOrShow(params);
    }

    private String getSendingMessage() {
        // With more than one queued message, the text counts the others. For example, a queue of 3
        // shows 2.
        if (mCurrentStatus.getMessagesQueueSize() > 1) {
            int stringResId = mCurrentStatus.getNotificationContext().isDraft()
                    ? R.string.sending_draft_with_count
                    : R.string.sending_message_with_count;
            return getContext().getString(stringResId, mCurrentStatus.getMessagesQueueSize() - 1);
        } else {
            return getString(mCurrentStatus.getNotificationContext().isDraft() ? R.string.sending_draft : R.string.sending_message);
        }
    }

    /**
     * ERROR and SKIPPABLE_ERROR share this path. Every error message is persistent and opens
     * editing on a snack bar tap, whatever its action button does.
     */
    private void handleErrorStatus() {
        updateOrShow(selectSnackbarParamsForError()
                .setOnClickListener(mEditButtonClickListener)
                .setPersistent());
        PerformanceMonitor.getInstance(getContext()).getSendMessageTrace().stop();
    }

    /**
     * The checks run in order: a missing-authorization error wins over an invalid-email error, and
     * anything else falls back to the generic retryable message.
     */
    private SnackbarMessage selectSnackbarParamsForError() {
        if (mCurrentStatus.getNotificationContext().isNoAuthError()) {
            return getNoAuthParam();
        } else if (mCurrentStatus.getNotificationContext().isInvalidEmailError()) {
            return getInvalidEmailParam();
        }
        return getUnknownErrorParam();
    }

    private SnackbarMessage getNoAuthParam() {
        String noAuthMessage;
        noAuthMessage = getContext().getString(R.string.no_auth, mCurrentStatus.getMessageAccount());

        return new SnackbarMessage().setAction(getString(R.string.no_auth_btn), mSignInButtonClickListener)
                .setText(noAuthMessage);
    }

    private SnackbarMessage getInvalidEmailParam() {
        // The text is the error message carried in the notification context, not a fixed string.
        return new SnackbarMessage().setAction(getString(R.string.invalid_recipient_btn), mEditButtonClickListener)
                .setText(mCurrentStatus.getNotificationContext().getErrorMessage());
    }

    private SnackbarMessage getUnknownErrorParam() {
        return new SnackbarMessage().setAction(getString(R.string.sending_error_btn), mRetryButtonClickListener)
                .setRetryable()
                .setText(getString(R.string.sending_error));
    }

    private String getString(int stringResId) {
        return getContext().getString(stringResId);
    }

    /**
     * Clears the status only on dismissal; nothing happens when the message is shown.
     */
    private class RemoveLastMessageStatusCallback implements SnackbarListener.SnackBarCallback {

        @Override
        public void onDismissed() {
            removeCurrentStatus();
        }

        @Override
        public void onShown() {

        }
    }

    /**
     * The context is null-checked before the holder lookup, and the local status is dropped either
     * way.
     */
    private void removeCurrentStatus() {
        if (getContext() != null) {
            Locator.from(getContext()).locate(SendMessageProgressHolder.class).clearStatus();
        }
        mCurrentStatus = null;
    }
}
