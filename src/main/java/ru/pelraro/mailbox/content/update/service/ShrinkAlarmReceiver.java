package ru.pelraro.mailbox.content.update.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.database.ShrinkDbCommand;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.update.TransferImpl;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Schedules the periodic database shrink with the alarm manager and runs the shrink when the
 * alarm fires.
 */
@LogConfig(logLevel = Level.D, logTag = "ShrinkAlarmReceiver")
public class ShrinkAlarmReceiver extends BroadcastReceiver {

    private static final Log LOG = Log.getLog(ShrinkAlarmReceiver.class);

    private Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        LOG.d("Shrink alarm received");
        SqliteHelper helper = (SqliteHelper) MailContentProvider.getDataBaseHelper(context, MailContentProvider.AUTHORITY);
        new ShrinkDbCommand(context, new ShrinkDbCommand.ShrinkParams(helper, new TransferImpl(SqliteHelper.getEntities())))
                .execute(ArbiterProvider.getArbiter(context));
    }

    /**
     * Repeats inexactly every interval from the start time (wall clock); a new call replaces the
     * previous schedule.
     */
    public void setAlarm(Context context, long startTime, long interval) {
        mContext = context.getApplicationContext();
        getAlarmManager().setInexactRepeating(AlarmManager.RTC, startTime, interval, createPendingIntent());
    }

    /**
     * Cancels the schedule set by setAlarm; before any setAlarm in this process there is nothing
     * this receiver scheduled.
     */
    public void cancelAlarm() {
        if (mContext == null) {
            return;
        }
        getAlarmManager().cancel(createPendingIntent());
    }

    private AlarmManager getAlarmManager() {
        return (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
    }

    private PendingIntent createPendingIntent() {
        Intent intent = new Intent(mContext, ShrinkAlarmReceiver.class);
        return PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
