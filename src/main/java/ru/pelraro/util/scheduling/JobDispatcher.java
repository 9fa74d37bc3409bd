/*
 * Keeps pending jobs in a list and their due times in elapsed-realtime milliseconds. schedule adds
 * a job, then either checks for ready jobs at once or posts that check on the main looper after
 * the delay. runReadyJobs takes every pending job whose time, network and charging conditions
 * hold, and runs their commands outside the lock. While any job is left, a receiver for
 * connectivity and power-connected broadcasts repeats the check; it is dropped once nothing is
 * pending.
 */
package ru.pelraro.util.scheduling;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Runs each scheduled job's command through the arbiter once its delay has passed and its
 * conditions (network, charging) hold. Jobs still waiting for a condition are tried again when the
 * connectivity or power state changes.
 */
@LogConfig(logLevel = Level.D, logTag = "JobDispatcher")
public class JobDispatcher {

    private static final Log LOG = Log.getLog(JobDispatcher.class);

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<JobParams> mPending = new ArrayList<>();
    /**
     * Keyed by identity because JobParams doesn't override equals; guarded by the mPending lock.
     */
    private final Map<JobParams, Long> mRunAt = new IdentityHashMap<>();
    /**
     * Guarded by this object's monitor, as are the register and unregister methods.
     */
    private boolean mReceiverRegistered;
    private BroadcastReceiver mReceiver;

    private final CommandExecutors mExecutors;

    public JobDispatcher(Context context) {
        this(context, null);
    }

    /**
     * @param executors where the commands run; null for the app's arbiter
     */
    JobDispatcher(Context context, CommandExecutors executors) {
        mContext = context.getApplicationContext();
        mExecutors = executors;
    }

    public void schedule(final JobParams params) {
        synchronized (mPending) {
            Iterator<JobParams> iterator = mPending.iterator();
            while (iterator.hasNext()) {
                JobParams pending = iterator.next();
                // With the same name and no replace flag, the new job is dropped and nothing is
                // posted. With the flag, the old entry and its due time go, though its posted
                // check still fires and only rechecks.
                if (pending.getJob().getName().equals(params.getJob().getName())) {
                    if (!params.isReplaceCurrent()) {
                        LOG.d("Job " + params.getJob().getName() + " is already pending");
                        return;
                    }
                    iterator.remove();
                    mRunAt.remove(pending);
                }
            }
            mPending.add(params);
            // This is the due time: a job scheduled at 1000 ms elapsed with a 30 s delay gives
            // 31000.
            mRunAt.put(params, SystemClock.elapsedRealtime() + params.getDelayMillis());
        }
        if (params.getDelayMillis() > 0) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    runReadyJobs();
                }
            }, params.getDelayMillis());
        } else {
            // With no delay, the check runs on the caller's thread.
            runReadyJobs();
        }
    }

    void runReadyJobs() {
        List<JobParams> ready = new ArrayList<>();
        boolean waiting;
        synchronized (mPending) {
            Iterator<JobParams> iterator = mPending.iterator();
            while (iterator.hasNext()) {
                JobParams params = iterator.next();
                if (canRun(params)) {
                    iterator.remove();
                    mRunAt.remove(params);
                    ready.add(params);
                }
            }
            // Jobs not yet due count as waiting too, so the receiver stays registered until they
            // run.
            waiting = !mPending.isEmpty();
        }
        if (waiting) {
            registerReceiver();
        } else {
            unregisterReceiver();
        }
        for (JobParams params : ready) {
            LOG.d("Running job " + params.getJob().getName());
            // Commands run after the lock is released, so a slow execute doesn't block scheduling.
            params.getJob().createCommand(mContext).execute(mExecutors != null ? mExecutors : ArbiterProvider.getArbiter(mContext));
        }
    }

    private boolean canRun(JobParams params) {
        Long runAt = mRunAt.get(params);
        // A missing due time counts as passed.
        return (runAt == null || SystemClock.elapsedRealtime() >= runAt)
                && (!params.isNetworkRequired() || isNetworkConnected())
                && (!params.isChargingRequired() || isCharging());
    }

    private boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private boolean isCharging() {
        // A null receiver only reads the last sticky battery broadcast without registering;
        // EXTRA_PLUGGED is 0 on battery.
        Intent battery = mContext.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int plugged = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        return plugged != 0;
    }

    private synchronized void registerReceiver() {
        if (mReceiverRegistered) {
            return;
        }
        mReceiverRegistered = true;
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Only connection and power-connected events are watched, since these are the ones that
        // can make a waiting network or charging job runnable.
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runReadyJobs();
            }
        };
        mContext.registerReceiver(mReceiver, filter);
    }

    private synchronized void unregisterReceiver() {
        if (!mReceiverRegistered) {
            return;
        }
        synchronized (mPending) {
            // The list is checked again because a job may have been scheduled since runReadyJobs
            // found it empty.
            if (!mPending.isEmpty()) {
                return;
            }
        }
        mReceiverRegistered = false;
        mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
    }
}
