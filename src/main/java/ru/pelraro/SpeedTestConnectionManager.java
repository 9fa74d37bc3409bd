/*
 * Measures connection quality by timing small uploads to a host from resources, then maps a
 * running average of those speeds onto quality levels using thresholds from the configuration. A
 * test runs on startListening, on reset (which each foreground event triggers), and whenever a
 * connectivity broadcast reports a new mobile subtype or a switch to Wi-Fi. A broadcast with no
 * network info sets UNKNOWN without a test. Each test is a SpeedTestCommand on the single
 * "NETWORK" executor, and onCommandComplete publishes its result unless it was cancelled. The
 * RunningAverage is shared by all tests, so one result depends on earlier samples until a failed
 * test resets it.
 */
package ru.pelraro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;
import com.my.mail.R;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCallback;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.CommandExecutors;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.lifecycle.StackedActivityLifecycleHandler;
import ru.pelraro.utils.safeutils.BroadcastHelper;

class SpeedTestConnectionManager extends MailRuConnectionClassManager implements CommandCompleteListener, StackedActivityLifecycleHandler.ActivityStackListener {

    /**
     * Holds -1 when there is no connected network, otherwise TYPE_WIFI or TYPE_MOBILE.
     */
    private int networkType = -1;
    /**
     * Last mobile subtype seen. It is set back to -1 on Wi-Fi or on loss of network, so the next
     * mobile broadcast counts as a subtype change and starts a test.
     */
    private int mobileSubtype = -1;
    private final RunningAverage averager = new RunningAverage();
    private final BroadcastReceiver networkReceiver;

    private static class RunningAverage {
        private int average;
        private int sampleCount;

        public void addSample(int sample) {
            synchronized (this) {
                // First sample is taken as is; samples two to five use (average * sampleCount +
                // sample) / (sampleCount + 1); later ones use a 5% exponential weight, e.g. average 1000 and
                // sample 2000 give 1050.
                if (sampleCount == 0) {
                    average = sample;
                } else if (sampleCount < 5) {
                    // The long cast keeps average * sampleCount from overflowing int. For example,
                    // with average 1000 after two samples and a new sample of 1300, the result is
                    // (2000 + 1300) / 3 = 1100.
                    average = (int) (((long) average * sampleCount + sample) / (sampleCount + 1));
                } else {
                    average = (int) (sample * 0.05 + average * 0.95);
                }
                sampleCount++;
            }
        }

        public int getAverage() {
            synchronized (this) {
                return average;
            }
        }

        public void reset() {
            synchronized (this) {
                // An average of -1 stays in place until the next sample, and qualityForSpeed maps
                // it to UNKNOWN.
                average = -1;
                sampleCount = 0;
            }
        }
    }

    protected SpeedTestConnectionManager(Context context, NetworkInfoSource connectionClassStateChangeListener) {
        super(context, connectionClassStateChangeListener);
        networkType = currentNetworkType();
        networkReceiver = new NetworkStateChangeReceiver(new NetworkTypeListener());
    }

    private int currentNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return -1;
        }
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            return -1;
        }
        // Any connected type other than Wi-Fi is recorded as mobile.
        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
    }

    private void restartSpeedTest() {
        runSpeedTest();
    }

    private void runSpeedTest() {
        // Thresholds are read at the start of every test, so a configuration change takes effect
        // on the next run.
        IntTriple threshold = Locator.from(getContext()).locate(ConfigurationRepository.class).getConfiguration().getBandwidthConstants();
        SpeedTestCommand.SpeedTestParams params = new SpeedTestCommand.SpeedTestParams(getContext().getString(R.string.speed_test_url), averager, threshold);
        final SpeedTestCommand command = new SpeedTestCommand(params);
        // The callback only signals completion; onCommandComplete then reads the result from the
        // command itself.
        command.execute(ArbiterProvider.getArbiter(getContext()))
                .observe(ThreadSchedulers.defaultScheduler(), new CommandCallback<ConnectionQuality>() {
                    @Override
                    public void onComplete() {
                        SpeedTestConnectionManager.this.onCommandComplete(command);
                    }
                });

    }

    @LogConfig(logLevel = Level.D, logTag = "NtpSamplingCommand")
    private static class SpeedTestCommand extends Command {

        private static final Log log = Log.getLog(SpeedTestCommand.class);
        private static Random random = new Random();

        @Override
        protected Object onExecute(CommandExecutors commandExecutors) {
            return measureQuality(commandExecutors);
        }

        public static class SpeedTestParams {

            private final String url;
            private final RunningAverage averager;
            private final IntTriple thresholds;
            /**
             * Fixed at five samples, one second apart, with no setters. A test therefore takes
             * about five seconds plus transfer time.
             */
            private int sampleCount = 5;
            private int delayMillis = 1000; // 1 second

            public SpeedTestParams(String url, RunningAverage averager, IntTriple threshold) {
                this.url = url;
                this.averager = averager;
                this.thresholds = threshold;
            }

            public String getUrl() {
                return url;
            }

            public int getSampleCount() {
                return sampleCount;
            }

            public int getDelayMillis() {
                return delayMillis;
            }

            public IntTriple getThresholds() {
                return thresholds;
            }

            public RunningAverage getAverager() {
                return averager;
            }

            /**
             * Compares url, sampleCount and delayMillis only. The averager and the thresholds play
             * no part, matching hashCode.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                SpeedTestParams that = (SpeedTestParams) o;

                if (sampleCount != that.sampleCount) return false;
                if (delayMillis != that.delayMillis) return false;
                return !(url != null ? !url.equals(that.url) : that.url != null);

            }

            @Override
            public int hashCode() {
                int result = url != null ? url.hashCode() : 0;
                result = 31 * result + sampleCount;
                result = 31 * result + delayMillis;
                return result;
            }
        }

        public SpeedTestCommand(SpeedTestParams params) {
            super(params);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandExecutors commandExecutors) {
            // Every speed test shares the one "NETWORK" executor.
            return commandExecutors.getSingleCommandExecutor("NETWORK");
        }

        protected ConnectionQuality measureQuality(CommandExecutors commandExecutors) {
            List<TransferSample> samples = new ArrayList<>();
            for (int i = 0; i < ((SpeedTestParams) getParams()).getSampleCount(); i++) {
                samples.add(sampleTransfer());
                // The sleep follows every sample, including the last one.
                sleepMillis(((SpeedTestParams) getParams()).getDelayMillis());
            }
            return qualityFromSamples(samples);
        }

        private void sleepMillis(int millis) {
            try {
                TimeUnit.MILLISECONDS.sleep(millis);
            } catch (InterruptedException e) {
                // An interrupt is only logged. The remaining samples and sleeps still run.
                log.d("Delay interrupted", e);
            }
        }

        // Sends a random payload to the host and times the first read of the response.
        private TransferSample sampleTransfer() {
            Socket socket = null;
            BufferedOutputStream os = null;
            InputStream is = null;
            try {
                // The same 1400-byte random buffer is sent as the body and then reused to receive
                // the response.
                byte[] buf = new byte[1400];
                random.nextBytes(buf);
                // The url resource is resolved as a host name, not parsed as a URL.
                socket = new Socket(InetAddress.getByName(((SpeedTestParams) getParams()).getUrl()), 443);
                // A read that waits longer than 1000 ms throws an IOException, so the sample
                // becomes the failure marker.
                socket.setSoTimeout(1000);
                os = new BufferedOutputStream(socket.getOutputStream());
                os.write("POST /static.promo/speed-test.bin HTTP/1.1\r\n".getBytes("UTF-8"));
                os.write(("Host: " + ((SpeedTestParams) getParams()).getUrl() + "\r\n").getBytes("UTF-8"));
                os.write("\r\n".getBytes("UTF-8"));
                os.write(buf);
                os.flush();
                // Timing starts after the flush and covers only getInputStream and the first read.
                long t1 = System.nanoTime();
                is = socket.getInputStream();
                int size = is.read(buf);
                long t2 = System.nanoTime();
                // The byte count is the bytes read plus the 1400 sent. The duration is kept at 1
                // ns or more so getKbps never divides by zero. For example, 1400 bytes read after
                // 50 ms give 2800 bytes, which is about 437 kbps.
                return new TransferSample(Math.max(t2 - t1, 1), size + buf.length);
            } catch (IOException e) {
                log.d("Exception while sampling", e);
                // Failure marker: a negative duration makes averageKbps return -1, so the
                // averager is reset.
                return new TransferSample(Long.MIN_VALUE, -1);
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ignored) {
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }

        private ConnectionQuality qualityFromSamples(List<TransferSample> samples) {

            if (samples == null || samples.isEmpty()) {
                return ConnectionQuality.UNKNOWN;
            }

            // A single failed sample makes the combined figure -1, which resets the averager.
            // Otherwise each sample's own kbps is added one by one.
            if (averageKbps(samples) <= 0) {
                ((SpeedTestParams) getParams()).getAverager().reset();
            } else {
                for (TransferSample sample : samples) {
                    ((SpeedTestParams) getParams()).getAverager().addSample(sample.getKbps());
                }
            }
            return qualityForSpeed(((SpeedTestParams) getParams()).getAverager().getAverage());
        }

        private ConnectionQuality qualityForSpeed(int kbps) {
            // Anything under 10 kbps, including the -1 left by a reset, gives UNKNOWN. The three
            // thresholds are inclusive upper bounds. For example, with thresholds 100, 500 and
            // 2000, a speed of 437 gives MODERATE.
            if (kbps < 10) {
                return ConnectionQuality.UNKNOWN;
            }
            if (kbps <= ((SpeedTestParams) getParams()).getThresholds().getFirst()) {
                return ConnectionQuality.POOR;
            } else if (kbps <= ((SpeedTestParams) getParams()).getThresholds().getSecond()) {
                return ConnectionQuality.MODERATE;
            } else if (kbps <= ((SpeedTestParams) getParams()).getThresholds().getThird()) {
                return ConnectionQuality.GOOD;
            } else {
                return ConnectionQuality.EXCELLENT;
            }
        }

        /**
         * Combines the samples into one TransferSample of summed bytes and durations. Any negative
         * duration returns -1 at once.
         */
        private int averageKbps(List<TransferSample> samples) {
            long averageBytes = -1;
            long averageMicros = -1;
            for (TransferSample sample : samples) {
                if (sample.getDurationNanos() < 0) {
                    return -1;
                }
                averageBytes += sample.getBytes();
                averageMicros += sample.getDurationNanos();
            }

            return new TransferSample(averageMicros, averageBytes).getKbps();
        }
    }

    private static class TransferSample {

        private final long durationNanos;
        private final long bytes;

        private TransferSample(long durationNanos, long bytes) {
            this.durationNanos = durationNanos;
            this.bytes = bytes;
        }

        public long getDurationNanos() {
            return durationNanos;
        }

        public long getBytes() {
            return bytes;
        }

        public int getKbps() {
            // Converts bytes to kilobits (times 8, divided by 1024) and divides by the duration in
            // seconds.
            return (int) ((bytes * 8L / 1024.0) / ((double) durationNanos / 1e9));
        }

        @Override
        public String toString() {
            return "HttpStatResponse{" +
                    "time=" + durationNanos +
                    ", size=" + bytes +
                    '}';
        }
    }

    private class NetworkTypeListener implements NetworkInfoListener {
        @Override
        public void onNetworkInfo(NetworkInfo info) {
            if (info != null) {
                // A mobile broadcast runs a test only when the subtype changes. A Wi-Fi broadcast
                // runs one only when the previous type was not Wi-Fi. Other types change nothing.
                if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkType = ConnectivityManager.TYPE_MOBILE;
                    if (info.getSubtype() != mobileSubtype) {
                        mobileSubtype = info.getSubtype();
                        runSpeedTest();
                    }
                } else if (info.getType() == ConnectivityManager.TYPE_WIFI && networkType != info.getType()) {
                    mobileSubtype = -1;
                    networkType = info.getType();
                    runSpeedTest();
                }
            } else {
                networkType = -1;
                mobileSubtype = -1;
                // Losing the network publishes UNKNOWN directly, without a test.
                updateQuality(ConnectionQuality.UNKNOWN);
            }
        }
    }

    @Override
    public void reset() {
        // The base reset comes first, and then a new test refills the quality.
        super.reset();
        runSpeedTest();
    }

    @Override
    public void startListening() {
        restartSpeedTest();
        // The test is started before the receiver and the activity-stack listener are registered.
        BroadcastHelper.from(getContext()).registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)).call();
        ((MailApplication) getContext().getApplicationContext()).getLifecycleHandler().addStackListener(this);
    }

    @Override
    public void stopListening() {
        BroadcastHelper.from(getContext()).unregisterReceiver(networkReceiver).call();
        ((MailApplication) getContext().getApplicationContext()).getLifecycleHandler().removeStackListener(this);
    }

    @Override
    public void onCommandComplete(Command command) {
        // A cancelled command's result is dropped. Otherwise the result is cast to
        // ConnectionQuality and published.
        if (!command.isCancelled()) {
            updateQuality((ConnectionQuality) command.getResult());
        }
    }

    @Override
    public void onForeground(Activity activity) {
        // Each foreground event resets the state and runs a new test.
        reset();
    }

    /**
     * Going to the background changes nothing; broadcasts keep triggering tests until
     * stopListening.
     */
    @Override
    public void onBackground(Activity activity) {

    }
}
