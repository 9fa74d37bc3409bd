/*
 * Tests JobDispatcher scheduling with CountingJob, whose command counts down the shared sRuns
 * latch when it runs, so the latch count tells how many jobs have run. One test holds a
 * network-requiring job while connectivity is down and releases it with a connectivity broadcast.
 * The other checks that a delayed job does not run early when a job without delay runs first.
 */
package ru.pelraro.util.scheduling;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.DefaultCommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JobDispatcherTest {

    /**
     * Static so the command that CountingJob builds can reach it; each test sets the expected
     * count before scheduling.
     */
    static CountDownLatch sRuns;

    @Test
    public void networkJobWaitsForConnectionThenRuns() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts with an active Wi-Fi network in the disconnected state, so the network
        // requirement is not met.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        sRuns = new CountDownLatch(1);
        JobDispatcher dispatcher = new JobDispatcher(context, new DefaultCommandExecutor());

        dispatcher.schedule(new JobParams.Builder(new CountingJob()).setRequiresNetwork().build());
        // A count still at 1 right after scheduling shows that the job did not run.
        assertEquals(1, sRuns.getCount());

        // Switching to connected and broadcasting the connectivity change lets the dispatcher see
        // the network; idling the main looper delivers the broadcast.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(sRuns.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void aDelayedJobWaitsOutItsDelayWhenAnotherJobRunsFirst() throws Exception {
        // Two count-downs are expected in all, one per job.
        sRuns = new CountDownLatch(2);
        JobDispatcher dispatcher = new JobDispatcher(RuntimeEnvironment.getApplication(), new DefaultCommandExecutor());

        dispatcher.schedule(new JobParams.Builder(new CountingJob()).setDelay(60).build());
        dispatcher.schedule(new JobParams.Builder(new CountingJob("OtherJob")).build());
        // Within one second only the job without delay may run, so await times out with one count
        // left.
        assertFalse(sRuns.await(1, TimeUnit.SECONDS));
        assertEquals(1, sRuns.getCount());

        // Advancing the main looper's clock by 60 seconds lets the delayed job's time pass, after
        // which it runs and the latch reaches zero.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(sRuns.await(5, TimeUnit.SECONDS));
    }

    /**
     * A job whose command only counts down sRuns and reports OK. The name argument lets the second
     * test schedule a job with a different name.
     */
    static class CountingJob extends Job {
        CountingJob() {
            this("CountingJob");
        }

        CountingJob(String name) {
            super(name);
        }

        @Override
        protected Command<?, CommandStatus<?>> createCommand(Context context) {
            return new Command<Void, CommandStatus<?>>(null) {
                @Override
                protected CommandStatus<?> onExecute(CommandExecutors executors) {
                    sRuns.countDown();
                    return new CommandStatus.OK<>();
                }

                @Override
                protected CommandExecutor selectCodeExecutor(CommandExecutors executors) {
                    // Runs the command on the single-command executor named TEST.
                    return executors.getSingleCommandExecutor("TEST");
                }
            };
        }
    }
}
