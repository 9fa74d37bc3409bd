/*
 * Either schedules or cancels a periodic local-push check, depending on the configured fetch
 * period. The choice is made once in the constructor, which queues exactly one child command.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.os.Bundle;

import ru.pelraro.mailbox.cmd.server.CancelPeriodicSyncCommand;
import ru.pelraro.mailbox.cmd.server.SyncAccountCommand;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.util.log.Log;

public class LocalPushScheduleCommand extends CommandGroup {

    private static final Log log = Log.getLog(LocalPushScheduleCommand.class);

    public LocalPushScheduleCommand(Context context, Configuration conf) {
        // The application context is passed on, so the queued commands do not keep the caller's
        // context.
        scheduleLocalPushes(context.getApplicationContext(), conf.getLocalPushesFetchPeriodSeconds());
    }

    private void scheduleLocalPushes(Context applicationContext, int localPushesFetchPeriodSeconds) {
        // A period of zero or below cancels the periodic sync instead. For example, 900 schedules
        // a check every 900 seconds.
        if (localPushesFetchPeriodSeconds > 0) {
            log.i("Scheduling local push check every " + localPushesFetchPeriodSeconds + " seconds");
            addCommand(new SyncAccountCommand(applicationContext, new SyncAccountCommand.PeriodicSyncParams(null,
                    "com.my.mail.local_pushes", new Bundle(), localPushesFetchPeriodSeconds, true)));
        } else {
            log.i("Cancelling local push check");
            addCommand(new CancelPeriodicSyncCommand(applicationContext));
        }
    }
}
