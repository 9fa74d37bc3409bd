package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * The main screen signed in against the stand-in: the list shows the Inbox, the drawer its folders
 * with their unread counters, and choosing a folder there lists that folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class MainScreenTest {

    private static final String LOGIN = "anna@example.com";
    private static MailServiceStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new MailServiceStub().start();
        stub.addAccount(LOGIN, "secret");
        stub.deliver(LOGIN, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Shall we meet at noon?");
        stub.deliver(LOGIN, MailStore.INBOX, "carol@example.net", "Quarterly report", "The report is attached.");
        stub.deliver(LOGIN, MailStore.SENT, LOGIN, "Minutes sent", "As agreed.");
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        System.setProperty("runmain.login", LOGIN);
        System.setProperty("runmain.password", "secret");
    }

    @AfterClass
    public static void stopStub() {
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        stub.stop();
    }

    @Test
    public void theInboxIsListedAndAFolderChosenInTheDrawerIsListed() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = null;
        for (int i = 0; i < 100 && main == null; i++) {
            settle(1);
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        Activity screen = Robolectric.buildActivity(SlideStackActivity.class, main).setup().get();
        settle(20);
        List<String> list = texts(screen.findViewById(R.id.mail_fragment_frame));
        assertTrue(list.toString(), list.contains("Lunch on Friday") && list.contains("carol@example.net"));

        ((DrawerLayout) screen.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        settle(10);
        ListView folders = (ListView) screen.findViewById(R.id.folder_list);
        List<String> inbox = texts(folders.getChildAt(0));
        assertEquals("[Inbox, 2]", inbox.toString());
        for (int i = 0; i < folders.getChildCount(); i++) {
            if (texts(folders.getChildAt(i)).contains("Sent")) {
                folders.performItemClick(folders.getChildAt(i), i, folders.getItemIdAtPosition(i));
            }
        }
        settle(20);
        list = texts(screen.findViewById(R.id.mail_fragment_frame));
        assertTrue(list.toString(), list.contains("Minutes sent") && !list.contains("Lunch on Friday"));
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }
}
