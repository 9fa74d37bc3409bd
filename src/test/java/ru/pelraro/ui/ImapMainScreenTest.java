package ru.pelraro.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * The main screen of an account signed in at its IMAP provider (GreenMail on loopback, named in the
 * stand-in's configuration).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class ImapMainScreenTest {

    private static MailServiceStub stub;
    private static GreenMail imap;

    @BeforeClass
    public static void startServers() throws Exception {
        stub = new MailServiceStub().start();
        imap = new GreenMail(new ServerSetup[]{new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "smtp")});
        imap.start();
        stub.addImapProvider("imap.test", "127.0.0.1", imap.getImap().getPort(), imap.getSmtp().getPort());
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        System.clearProperty("runmain.login");
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        imap.stop();
    }

    @Test
    public void anImapAccountListsItsInboxOnTheMainScreen() throws Exception {
        imap.setUser("ivan@imap.test", "ivan@imap.test", "ipass");
        GreenMailUtil.sendTextEmail("ivan@imap.test", "kate@example.org", "Over IMAP", "Body", imap.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("ivan@imap.test", "leo@example.org", "Second IMAP letter", "Body", imap.getSmtp().getServerSetup());
        Activity login = Robolectric.buildActivity(MailLoginActivity.class, new Intent("ru.pelraro.auth.LOGIN")).setup().get();
        runUntil(() -> find(login.getWindow().getDecorView()) != null);
        ListView services = find(login.getWindow().getDecorView());
        for (int i = 0; i < services.getChildCount(); i++) {
            if (texts(services.getChildAt(i)).contains("Other mail (IMAP)")) {
                services.performItemClick(services.getChildAt(i), i, services.getItemIdAtPosition(i));
            }
        }
        runUntil(() -> login.findViewById(R.id.login) != null);
        ((EditText) login.findViewById(R.id.login)).setText("ivan@imap.test");
        ((EditText) login.findViewById(R.id.password)).setText("ipass");
        login.findViewById(R.id.sign_in).performClick();
        runUntil(login::isFinishing);

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = null;
        for (int i = 0; i < 100 && main == null; i++) {
            settle();
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity screen = Robolectric.buildActivity(SlideStackActivity.class, main).setup().get();
        runUntil(() -> texts(screen.findViewById(R.id.mail_fragment_frame)).containsAll(List.of("Over IMAP", "Second IMAP letter")));
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            settle();
        }
        assertTrue("timed out", done.call());
    }

    private static void settle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(100);
    }

    private static ListView find(View view) {
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
