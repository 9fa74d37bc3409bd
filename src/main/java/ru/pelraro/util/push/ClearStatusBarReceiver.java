/*
 * Handles the broadcast that reports swiped notifications. It reads the profile and message ids
 * from the intent extras, builds clear params flagged not to update notifications, logs an
 * analytics event, and asks NotificationHandler to clear. goAsync keeps the broadcast alive until
 * the callback finishes it on the main thread.
 */
package ru.pelraro.util.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsAware;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailbox.cmd.CommandCallback;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ClearStatusBarReceiver", logLevel = Level.D)
public class ClearStatusBarReceiver extends BroadcastReceiver {
    private static final Log LOG = Log.getLog(ClearStatusBarReceiver.class);

    @Override
    public void onReceive(final Context context, final Intent intent) {
        LOG.d("Notification clear status messages count");
        String profileId = intent.getStringExtra("account_id");
        // Null when the extra is absent; it is passed to the builder unchanged.
        final String[] messageIds = intent.getStringArrayExtra("message_id");
        final ClearNotificationParams params = new ClearNotificationParams.Builder(profileId)
                .setMessageIds(messageIds)
                .dontUpdateNotifications()
                .build();
        // goAsync must be called inside onReceive, and its result must be finished; both callbacks
        // finish it, so the broadcast is released whether clearing succeeds or fails.
        final PendingResult pendingResult = goAsync();
        // String.valueOf later turns a null flag into the text "null" rather than failing.
        sendAnalytic(context, MailServiceImpl.getSmartChoicesFlag(intent));
        NotificationHandler.from(context)
                .clearNotification(params)
                .observe(ThreadSchedulers.mainThread(), new CommandCallback<Void>() {
                    @Override
                    public void onError(final Exception e) {
                        pendingResult.finish();
                    }

                    @Override
                    public void onComplete() {
                        pendingResult.finish();
                    }
                });
    }

    @Analytics
    private void sendAnalytic(Context ctx, final String smartRepliesFlag) {
        Map<String, String> analyticParams = new LinkedHashMap<String, String>();
        analyticParams.put("hasSmartReplies", String.valueOf(smartRepliesFlag));
        // The event is logged only when the context is not AnalyticsAware.
        if (!(ctx instanceof AnalyticsAware)) {
            AnalyticsTracker.from(ctx).logEvent("NotificationSwiped_Action", analyticParams);
        }
    }

}
