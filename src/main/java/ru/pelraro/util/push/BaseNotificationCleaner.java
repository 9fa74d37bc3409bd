/*
 * Runs a push database command for one profile through the arbiter, blocks until it finishes, and
 * treats the returned items as deleted notifications. clear() drives the steps in a fixed order:
 * it calls deleteAction, keeps the returned list when the count is positive, and then calls
 * updateAction unless dontUpdateNotifications was called first. Subclasses override deleteAction
 * to narrow the query and updateAction to change how the notification bar is refreshed.
 */
package ru.pelraro.util.push;

import android.content.Context;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.database.GetPushDbCommandInProfile;
import ru.pelraro.mailbox.cmd.database.PushDbCommandBase;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.PushDbResultHandler;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "BaseNotificationCleaner", logCategory = "DB")
public class BaseNotificationCleaner implements NotificationCleaner {

    private static final Log LOG = Log.getLog(BaseNotificationCleaner.class);
    private final Context mContext;
    private final NotificationUpdater mNotificationUpdater;
    protected final String mProfileId;
    /**
     * Starts empty and is replaced only when a clear reports a positive count, so a clear that
     * finds nothing keeps the previous list.
     */
    private List<NewMailPush> mDeletedPushed = Collections.emptyList();
    /**
     * Once dontUpdateNotifications clears this flag, nothing in this class sets it back.
     */
    private boolean mShouldUpdateNotifications = true;

    public BaseNotificationCleaner(Context context, NotificationUpdater notificationUpdater,
                                   String profileId) {
        mContext = context;
        mProfileId = profileId;
        mNotificationUpdater = notificationUpdater;
    }

    protected NotificationUpdater getNotificationUpdater() {
        return mNotificationUpdater;
    }

    protected Context getContext() {
        return mContext;
    }

    protected String getAccount() {
        return mProfileId;
    }

    /**
     * Hides the summary first, then updates the bar with the items kept by the last successful
     * clear.
     */
    protected void updateAction() {
        mNotificationUpdater.hideSummaryNotification(mProfileId);
        mNotificationUpdater.updateNotificationsBar(mProfileId, mDeletedPushed, true);
    }

    @Override
    public final void clear() throws SQLException, InterruptedException {
        final AsyncDbHandler.CommonResponse<NewMailPush, String> response = deleteAction();

        // A zero count skips both the list update and the bar refresh.
        if (DatabaseCommand.statusOK(response) && response.getCount() > 0) {
            LOG.i(response.getCount() + " notification items was deleted from DB");
            mDeletedPushed = response.getList();
            if (mShouldUpdateNotifications) {
                updateAction();
            }
        } else {
            LOG.i("No notification items was deleted from DB");
        }
    }

    /**
     * Takes effect only if called before clear.
     */
    public void dontUpdateNotifications() {
        mShouldUpdateNotifications = false;
    }

    /**
     * Blocks the calling thread on Future.get; on interrupt it restores the interrupt flag and
     * returns an error response instead of throwing, and an ExecutionException is rethrown
     * unchecked.
     */
    public AsyncDbHandler.CommonResponse<NewMailPush, String> deleteAction() {
        PushDbCommandBase.ProfileParams profileParams = new PushDbCommandBase.ProfileParams(mProfileId);
        PushDbResultHandler pushDbResultHandler = new PushDbResultHandler();
        try {
            return new GetPushDbCommandInProfile<NewMailPush, String>(getContext(), profileParams, pushDbResultHandler)
                    .execute(ArbiterProvider.getArbiter(getContext())).get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return new AsyncDbHandler.CommonResponse<>(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return "BaseNotificationCleaner{" +
                "mProfileId='" + mProfileId + '\'' +
                ", mContext=" + mContext +
                ", mNotificationUpdater=" + mNotificationUpdater +
                '}';
    }

}
