/*
 * Runs ConfigurationRepository against a local MailServiceStub that every host points to. The
 * tests check how the configuration is built from the bundled asset, a copy on disk and the
 * server. The stub starts once per class, and the custom application points the hosts at it and
 * sets a config-less answer before MailApplication.onCreate, so the start-up load writes no file.
 * Before each test, await lets the application-wide repository finish loading. Each test then
 * writes a disk copy and sets the last request time to choose a case: a fresh copy (no request),
 * an expired copy (request, save, observe), or a malformed section (reported to analytics).
 */
package ru.pelraro.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;

import ru.pelraro.AttachStorageManager;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.config.dto.ConfigurationType;
import ru.pelraro.mailbox.cmd.ThreadSchedulers;
import ru.pelraro.mailbox.content.Configuration;

@RunWith(RobolectricTestRunner.class)
@Config(application = ConfigurationRepositoryTest.StubHostsApplication.class)
public class ConfigurationRepositoryTest {

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000. It serves as the expected
     * out-of-date period and to age the last request time.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    private static MailServiceStub sStub;

    /** Points every host at the stub before the application's set-up steps run. */
    public static class StubHostsApplication extends MailApplication {
        @Override
        public void onCreate() {
            // commit writes synchronously, so the hosts are stored before super.onCreate starts
            // the application's set-up.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            // No "config": the load the start asks for fails and writes nothing to disk.
            sStub.setConfiguration("{\"config_v\": \"1\"}");
            // Runs last, so both the host preferences and the stub's answer are in place when the
            // start-up load begins.
            super.onCreate();
        }
    }

    private MailApplication mApp;

    @BeforeClass
    public static void startStub() throws Exception {
        sStub = new MailServiceStub().start();
    }

    @AfterClass
    public static void stopStub() {
        sStub.stop();
    }

    @Before
    public void letTheStartLoadEnd() throws Exception {
        mApp = (MailApplication) RuntimeEnvironment.getApplication();
        // Waits on the shared instance from from(mApp), so its start-up load cannot overlap a
        // test's stub changes or request counts.
        await(ConfigurationRepository.from(mApp));
    }

    @Test
    public void theBundledConfigurationIsMapped() throws Exception {
        Configuration config = ConfigurationRepository.from(mApp).getConfiguration();

        assertTrue(config.isMassOperationsEnabled());
        // These values come from the bundled asset, the same one SettingsParserTest reads
        // directly.
        assertEquals(Arrays.asList(0L, 500000L, 500001L), config.getMassOpFolders());
        assertEquals(Configuration.MassOperation.MARK_ALL_READ, config.getMassOpConfigWithUnread().getMainOperation());
        assertEquals(Arrays.asList(Configuration.MassOperation.SELECT_ALL, Configuration.MassOperation.DELETE_ALL),
                config.getMassOpConfigWithoutUnread().getOverflowOperations());
        // parseColor returns an int, so it is boxed to compare with the Integer getter.
        assertEquals(Integer.valueOf(Color.parseColor("#f0f0f0")), config.getMassOperationsToolbarColors().getBackgroundColor());
        assertEquals(Integer.valueOf(Color.parseColor("#168de2")), config.getMassOperationsToolbarColors().getButtonColor());
        // The expected date is parsed with the same dd.MM.yyyy pattern in the default time zone.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").parse("25.05.2018"), config.getLicenseAgreementDate());
        assertEquals("https://mail.example/privacy", config.getPrivacyPolicyUrl());
        // The asset's out-of-date period is one day.
        assertEquals(DAY, config.getOutDatePeriod());
    }

    @Test
    public void aFreshCopyOnDiskWinsOverTheAssetWithoutAskingTheServer() throws Exception {
        writeOnDisk(ConfigurationType.OMICRON, "{\"config\": {\"license_agreement\": {\"agreement_date\": \"01.02.2019\"},"
                + " \"mass_operations\": {\"colors\": {\"plate_bg\": \"#111111\"}}}}");
        // One minute ago is well inside the asset's one-day period, so the disk copy counts as
        // fresh.
        ConfigurationRepository.setLastRequestTime(mApp, System.currentTimeMillis() - 60_000);
        // The request count is taken before construction, to prove afterwards that no request was
        // made.
        int requests = sStub.getRequestLog().size();

        // A new instance, not from(), so the repository reads the disk copy just written.
        ConfigurationRepository repository = new ConfigurationRepository(mApp, new ConfigFactory(mApp));
        Configuration config = repository.getConfiguration();

        // The future is already done right after construction, so no server load is pending.
        assertTrue(repository.getConfigurationFuture().isDone());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").parse("01.02.2019"), config.getLicenseAgreementDate());
        assertEquals(Integer.valueOf(Color.parseColor("#111111")), config.getMassOperationsToolbarColors().getBackgroundColor());
        // What the copy leaves out comes from the asset.
        assertEquals(Integer.valueOf(Color.parseColor("#168de2")), config.getMassOperationsToolbarColors().getButtonColor());
        assertTrue(config.isMassOperationsEnabled());
        // Unchanged request count: the fresh copy was used without contacting the stub.
        assertEquals(requests, sStub.getRequestLog().size());
    }

    @Test
    public void anExpiredCopyIsReplacedFromTheServerSavedAndObserved() throws Exception {
        writeOnDisk(ConfigurationType.OMICRON, "{\"config\": {\"license_agreement\": {\"agreement_date\": \"01.02.2019\"}}}");
        // Two days ago exceeds the one-day period, so the repository must ask the server.
        ConfigurationRepository.setLastRequestTime(mApp, System.currentTimeMillis() - 2 * DAY);
        String served = "{\"config_v\": \"7\", \"segment\": \"s1\", \"config\": {\"license_agreement\": {\"agreement_date\": \"03.04.2020\"},"
                + " \"mass_operations\": {\"enabled\": false, \"colors\": {\"plate_bg\": \"#222222\"}}}}";
        sStub.setConfiguration(served);

        ConfigurationRepository repository = new ConfigurationRepository(mApp, new ConfigFactory(mApp));
        final List<Configuration> observed = new ArrayList<>();
        // Updates are delivered on the main-thread scheduler, so they only arrive while the loop
        // below idles the main looper.
        repository.getConfigurationFuture().observe(ThreadSchedulers.mainThread(), new ConfigurationLoadCallback() {
            @Override
            public void onConfigurationUpdated(Configuration config) {
                observed.add(config);
            }
        });
        // Waits for both an observed update and a saved positive request time, since the save may
        // land after the callback. The limit is 400 × 25 ms, about 10 s.
        for (int i = 0; i < 400 && (observed.isEmpty() || ConfigurationRepository.getLastRequestTime(mApp) <= 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }

        // The message argument prints the whole request log if the omicron/get call is missing.
        assertTrue(sStub.getRequestLog().toString(), sStub.getRequestLog().toString().contains("omicron/get"));
        // Exactly one update was delivered for the one server load.
        assertEquals(1, observed.size());
        Configuration config = observed.get(0);
        // The observed object is the very configuration the repository now returns.
        assertSame(config, repository.getConfiguration());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").parse("03.04.2020"), config.getLicenseAgreementDate());
        assertFalse(config.isMassOperationsEnabled());
        assertEquals(Integer.valueOf(Color.parseColor("#222222")), config.getMassOperationsToolbarColors().getBackgroundColor());
        // The served copy has no button colour, so the asset's value fills the gap.
        assertEquals(Integer.valueOf(Color.parseColor("#168de2")), config.getMassOperationsToolbarColors().getButtonColor());
        assertEquals("s1", config.getSegment());
        // The whole served document, including config_v and segment, is saved to disk. Both sides
        // are re-serialized through JSONObject so that whitespace does not matter.
        assertEquals(new JSONObject(served).toString(), new JSONObject(readOnDisk(ConfigurationType.OMICRON)).toString());
        // The saved last request time equals the configuration's issue time.
        assertEquals(config.getIssueTime(), ConfigurationRepository.getLastRequestTime(mApp));
    }

    @Test
    public void aMalformedSectionIsReportedAndTheRestStillMaps() throws Exception {
        final List<Map<String, String>> events = new ArrayList<>();
        // Swaps in a tracker through the locator that keeps only the params of config parsing
        // error events.
        mApp.getLocator().register(AnalyticsTracker.class, new AnalyticsTracker() {
            @Override
            public void trackEvent(String eventName, Map<String, String> params) {
                if ("ConfigParsingError_Event".equals(eventName)) {
                    events.add(params);
                }
            }
        });
        // "colors" is a string where an object is expected, while the rest of the document is
        // valid.
        writeOnDisk(ConfigurationType.OMICRON, "{\"config\": {\"mass_operations\": {\"enabled\": false, \"colors\": \"red\"},"
                + " \"license_agreement\": {\"agreement_date\": \"01.02.2019\"}}}");
        // The current time keeps the disk copy fresh, so no server load replaces it.
        ConfigurationRepository.setLastRequestTime(mApp, System.currentTimeMillis());

        Configuration config = new ConfigurationRepository(mApp, new ConfigFactory(mApp)).getConfiguration();

        assertEquals(1, events.size());
        // The event names the failing field by its full dotted path.
        assertEquals("config.mass_operations.colors", events.get(0).get("field_full_name"));
        // The section's valid "enabled": false survives even though its colours were dropped.
        assertFalse(config.isMassOperationsEnabled());
        // The dropped colours fall back to the asset's.
        assertEquals(Integer.valueOf(Color.parseColor("#f0f0f0")), config.getMassOperationsToolbarColors().getBackgroundColor());
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").parse("01.02.2019"), config.getLicenseAgreementDate());
    }

    /** Lets the repository's server load (if any) end. */
    private static void await(ConfigurationRepository repository) throws InterruptedException {
        // Up to 400 rounds of idling the main looper plus 25 ms of real sleep, about 10 s, for the
        // background load to finish.
        for (int i = 0; i < 400 && !repository.getConfigurationFuture().isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Fails the test if the load did not finish within the limit.
        assertTrue(repository.getConfigurationFuture().isDone());
    }

    private void writeOnDisk(ConfigurationType type, String json) throws Exception {
        // Uses the same storage path and type file name the repository reads from.
        File file = new File(AttachStorageManager.from(mApp).getFilePath(type.getFileName()));
        // The directory may not exist yet in a fresh test environment.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private String readOnDisk(ConfigurationType type) throws Exception {
        File file = new File(AttachStorageManager.from(mApp).getFilePath(type.getFileName()));
        // Fails clearly when no file was saved instead of throwing on the read.
        assertTrue(file.isFile());
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
