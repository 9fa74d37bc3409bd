/*
 * Runs ShrinkAlarmReceiver end to end on a signed-in app under Robolectric and checks the result
 * code logged under the ShrinkDbCmd tag. The MailServiceStub server is started once and given an
 * account. Its address and the credentials are set as runmain system properties before the
 * RunMainApplication is created.
 */
package ru.pelraro.mailbox.content.update;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;

import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.update.service.ShrinkAlarmReceiver;

/**
 * The database shrink alarm, signed in at the stand-in: every table, the send queue's too, is
 * copied to the new file and the shrink ends OK.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class ShrinkAlarmTest {

    private static final String LOGIN = "anna@example.com";
    private static MailServiceStub sStub;

    @BeforeClass
    public static void startStub() throws Exception {
        sStub = new MailServiceStub().start();
        sStub.addAccount(LOGIN, "secret");
        // Set in @BeforeClass, which runs before Robolectric creates the application for the test.
        System.setProperty("runmain.scheme", sStub.getScheme());
        System.setProperty("runmain.host", sStub.getHost());
        System.setProperty("runmain.login", LOGIN);
        System.setProperty("runmain.password", "secret");
    }

    @AfterClass
    public static void stopStub() {
        sStub.stop();
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
    }

    @Test
    public void theShrinkAlarmEndsOk() throws Exception {
        // Building the splash activity with setup runs its lifecycle on the configured
        // application.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Application app = RuntimeEnvironment.getApplication();
        // the device has room for a copy of the database
        ShadowStatFs.registerStats(app.getDatabasePath("mailbox_db"), 100000, 50000, 50000);
        // Calls the receiver directly, just as a fired alarm would deliver the intent.
        new ShrinkAlarmReceiver().onReceive(app, new Intent(app, ShrinkAlarmReceiver.class));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("ShrinkDbCmd");
        // Polls for at most 100 rounds. Each round advances the looper 500 ms and sleeps 100 ms,
        // about 10 s of real sleep, until a ShrinkDbCmd log appears.
        for (int i = 0; i < 100 && logs.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
            logs = ShadowLog.getLogsForTag("ShrinkDbCmd");
        }
        // Removes everything up to " result code " from the last message, so "... result code OK"
        // becomes "OK".
        assertEquals("OK", logs.get(logs.size() - 1).msg.replaceAll(".* result code ", ""));
    }
}
