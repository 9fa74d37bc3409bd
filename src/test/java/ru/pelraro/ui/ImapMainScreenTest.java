package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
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
        Activity screen = signIn("ivan@imap.test");
        runUntil(() -> texts(screen.findViewById(R.id.mail_fragment_frame)).containsAll(List.of("Over IMAP", "Second IMAP letter")));
    }

    @Test
    public void aLetterOpenedAndFlaggedIsSeenAndFlaggedOnTheServerAfterAPull() throws Exception {
        com.icegreen.greenmail.user.GreenMailUser oleg = imap.setUser("oleg@imap.test", "oleg@imap.test", "ipass");
        GreenMailUtil.sendTextEmail("oleg@imap.test", "kate@example.org", "Meeting", "Body", imap.getSmtp().getServerSetup());
        SlideStackActivity screen = signIn("oleg@imap.test");
        open(screen, "Meeting");
        screen.findViewById(R.id.mailbox_mailmessage_content_flagged).performClick();
        // The pull once the row shows both marks stored and the list's own load has ended.
        runUntil(() -> {
            View row = find(screen.findViewById(R.id.mail_fragment_frame), "Meeting");
            while (row.findViewById(R.id.flag) == null) {
                row = (View) row.getParent();
            }
            return row.findViewById(R.id.flag).getVisibility() == View.VISIBLE && row.findViewById(R.id.unread_indicator)
                    .getVisibility() != View.VISIBLE && !screen.getMailsFragment().getDataProvider().isRefreshing();
        });
        screen.getMailsFragment().getMessagesController().onRefresh();
        com.icegreen.greenmail.store.StoredMessage letter = imap.getManagers().getImapHostManager().getInbox(oleg).getMessages().get(0);
        runUntil(() -> letter.isSet(jakarta.mail.Flags.Flag.SEEN) && letter.isSet(jakarta.mail.Flags.Flag.FLAGGED));
    }

    @Test
    public void aLettersFileOpensFromTheReadScreen() throws Exception {
        imap.setUser("petr@imap.test", "petr@imap.test", "ipass");
        jakarta.mail.internet.MimeMessage letter = GreenMailUtil.createTextEmail("petr@imap.test", "nina@example.org", "Report", "",
                imap.getSmtp().getServerSetup());
        jakarta.mail.internet.MimeMultipart parts = new jakarta.mail.internet.MimeMultipart();
        jakarta.mail.internet.MimeBodyPart file = new jakarta.mail.internet.MimeBodyPart();
        file.setText("Figures: 42");
        file.setFileName("report.txt");
        parts.addBodyPart(file);
        letter.setContent(parts);
        GreenMailUtil.sendMimeMessage(letter);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SlideStackActivity screen = signIn("petr@imap.test");
        open(screen, "Report");
        runUntil(() -> find(screen.getWindow().getDecorView(), "report.txt") != null);
        View row = find(screen.getWindow().getDecorView(), "report.txt");
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(gallery.getComponent().getClassName()).asSubclass(Activity.class), gallery).setup();
        Intent[] viewer = new Intent[1];
        runUntil(() -> viewer[0] != null || (viewer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals("Figures: 42", new String(java.nio.file.Files.readAllBytes(new java.io.File(viewer[0].getData().getPath()).toPath())));
    }

    /** Signs in at the login screen's IMAP form, then opens the main screen the launcher leads to. */
    private static SlideStackActivity signIn(String login) throws Exception {
        Activity form = Robolectric.buildActivity(MailLoginActivity.class, new Intent("ru.pelraro.auth.LOGIN")).setup().get();
        runUntil(() -> find(form.getWindow().getDecorView()) != null);
        ListView services = find(form.getWindow().getDecorView());
        for (int i = 0; i < services.getChildCount(); i++) {
            if (texts(services.getChildAt(i)).contains("Other mail (IMAP)")) {
                services.performItemClick(services.getChildAt(i), i, services.getItemIdAtPosition(i));
            }
        }
        runUntil(() -> form.findViewById(R.id.login) != null);
        ((EditText) form.findViewById(R.id.login)).setText(login);
        ((EditText) form.findViewById(R.id.password)).setText("ipass");
        form.findViewById(R.id.sign_in).performClick();
        runUntil(form::isFinishing);

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = null;
        for (int i = 0; i < 100 && main == null; i++) {
            settle();
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(SlideStackActivity.class, main).setup().get();
    }

    /** Taps the letter's row; it opens beside the list. */
    private static void open(SlideStackActivity screen, String subject) throws Exception {
        runUntil(() -> find(screen.findViewById(R.id.mail_fragment_frame), subject) != null);
        View row = find(screen.findViewById(R.id.mail_fragment_frame), subject);
        while (row.findViewById(R.id.container) == null) {
            row = (View) row.getParent();
        }
        row.findViewById(R.id.container).performClick();
        runUntil(() -> screen.findViewById(R.id.mailbox_mailmessage_content_flagged) != null);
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

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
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
