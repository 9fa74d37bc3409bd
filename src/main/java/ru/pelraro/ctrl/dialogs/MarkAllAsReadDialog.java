/*
 * A confirmation dialog that, when confirmed, marks every message in one folder as read on the
 * server, and that logs panel analytics for both buttons. The folder id, plate id and unread count
 * travel in the fragment arguments. The data manager is taken in onAttach. Confirming builds a
 * MarkAllMessageCommand from the folder's server timestamp and runs it through the arbiter. The
 * static MarkAllCallback receives the result on the main thread. On success it forces an
 * offline-data sync, and on any failure, cancel or error it shows a snackbar.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;

import com.my.mail.R;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.fragments.adapter.MailPlateMarker;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MarkAllMessageCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MarkSyncOperation;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.DefaultDataManagerImpl;
import ru.pelraro.util.SnackbarFactory;
import ru.pelraro.utils.ConnectionUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MarkAllAsReadDialog")
public class MarkAllAsReadDialog extends RepeatDialogFragment {

    private static final Log LOG = Log.getLog(MarkAllAsReadDialog.class);

    private CommonDataManager dataManager;

    /**
     * The dialog is made non-cancelable so the user must press one of its buttons. The builder
     * stores the folder id, title and message resource ids. The plate id and unread count are
     * added under their own keys, which the private getters below read back.
     */
    public static MarkAllAsReadDialog newInstance(long folderId, String plateId, int unreadCount) {
        MarkAllAsReadDialog dialog = new MarkAllAsReadDialog();
        dialog.setCancelable(false);

        Bundle args = RepeatDialogFragment.builder()
                .withFolderId(folderId)
                .withTitle(R.string.notification_action_mark_all_read)
                .withMessage(R.string.mark_all_as_read_confirm)
                .build();
        args.putString("plate_id", plateId);
        args.putInt("unread_count", unreadCount);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    protected String getMessageText() {
        // The "message" argument holds a string resource id, not text, and the unread count fills
        // its format placeholder, so a count of 12 shows 12 in the confirmation.
        return getString(getArguments().getInt("message"), getUnreadCount());
    }

    private long getFolderId() {
        return getArguments().getLong("folder_id");
    }

    private String getPlateId() {
        return getArguments().getString("plate_id");
    }

    private int getUnreadCount() {
        return getArguments().getInt("unread_count");
    }

    @Override
    public boolean shouldShowCheckBox() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The manager is cached here because markAllAsUnread reads it when the user confirms,
        // which is always after attachment.
        dataManager = CommonDataManager.from(activity);
    }

    @Override
    protected void onConfirmed() {
        super.onConfirmed();
        markAllAsUnread();
    }

    @Override
    @Analytics
    protected void onCancelClicked() {
        // The plate is closed before the base cancel handling runs.
        new MailPlateMarker(getContext(), getPlateId()).closePlate();
        super.onCancelClicked();

        // When the fragment is detached, an AnalyticsAware stands in for the context, and the
        // instanceof check below then skips logging, so only an attached fragment reports the
        // event.
        ContextWrapper analyticalContext;
        if (isAdded()) {
            analyticalContext = getActivity();
        } else {
            analyticalContext = new AnalyticsAware();
        }

        Map<String, String> data = new LinkedHashMap<>();

        String panelName = getPanelName();
        data.put("panelName", String.valueOf(panelName));

        if (!(analyticalContext instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticalContext).logEvent("MessageListPanel_action1_Action", data);
        }
    }

    @Analytics
    private void markAllAsUnread() {
        MailboxContext mailboxContext = dataManager.getMailboxContext();
        Application applicationContext = dataManager.getApplicationContext();
        // The folder is read only to get its server last-modified value, which the command sends
        // together with the UNSET_UNREAD mark operation.
        MailBoxFolder baseFolder = dataManager.getFolder(new AccessCallBackHolder(null, null), getFolderId());

        MarkAllMessageCommand.Params params = MarkAllMessageCommand.Params.markSyncOperation(mailboxContext, getFolderId(),
                baseFolder.getServerLastModified(), MarkSyncOperation.UNSET_UNREAD);
        CommandFuture markAllReadFuture =
                new MarkAllMessageCommand(applicationContext, params).execute(ArbiterProvider.getArbiter(applicationContext));
        // MarkAllCallback is static and keeps only the application context, so handling the result
        // does not depend on this fragment still being attached.
        markAllReadFuture.observe(ThreadSchedulers.mainThread(), new MarkAllCallback(applicationContext));

        ContextWrapper analyticalContext;
        if (isAdded()) {
            analyticalContext = getActivity();
        } else {
            analyticalContext = new AnalyticsAware();
        }

        Map<String, String> data = new LinkedHashMap<>();

        String panelName = getPanelName();
        data.put("panelName", String.valueOf(panelName));

        if (!(analyticalContext instanceof AnalyticsAware)) {
            AnalyticsTracker.from(analyticalContext).logEvent("MessageListPanel_action2_Action", data);
        }
    }

    private String getPanelName() {
        // Requires a non-null plate id, which is lower-cased and suffixed, so "Unread" becomes
        // "unread_confirm".
        return getPlateId().toLowerCase() + "_confirm";
    }

    /**
     * Turns the command's outcome into either a forced sync or a user-visible failure message. It
     * runs on the main thread because it was registered through ThreadSchedulers.mainThread().
     */
    private static class MarkAllCallback implements CommandFuture.CommandObserver {
        private final Context context;

        private MarkAllCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onDone(Object result) {
            // The raw result is cast to CommandStatus. Only a CommandStatus.OK counts as success,
            // and every other status goes to the failure message.
            handleResult((CommandStatus) result);
        }

        public void handleResult(CommandStatus<?> status) {
            if (status instanceof CommandStatus.OK) {
                forceSyncOfflineData();
            } else {
                showFailureMessage();
            }
        }

        private void forceSyncOfflineData() {
            // The cast requires the manager returned for this context to be a
            // DefaultDataManagerImpl, otherwise a ClassCastException is thrown.
            DefaultDataManagerImpl mDataManager = (DefaultDataManagerImpl) CommonDataManager.from(context);
            Bundle flags = new Bundle();
            // The force flag asks for a sync of the active login's offline data even if one would
            // not otherwise run, so the local list reflects the server-side change.
            flags.putBoolean("sync_force_extra", true);
            mDataManager.requestSyncOfflineData(mDataManager.getActiveLogin(), flags);
        }

        @Override
        public void onCancelled() {
            showFailureMessage();
        }

        @Override
        public void onError(Exception e) {
            showFailureMessage();
        }

        public void showFailureMessage() {
            Context context = this.context;
            // The snackbar depends on connectivity: with a network it shows an error saying the
            // operation failed, and without one it shows a warning asking to restore the internet.
            boolean isInternetAvailable = ConnectionUtils.isNetworkAvailable(context);
            SnackbarFactory.SnackbarBuilder messageBuilder = SnackbarFactory.from(context)
                    .builder();
            if (isInternetAvailable) {
                messageBuilder.message(context.getString(R.string.operation_unsuccess)).error();
            } else {
                messageBuilder.message(context.getString(R.string.mapp_restore_inet)).warning();
            }
            messageBuilder.show();
        }

    }

}
