/*
 * Checks the per-folder push switches against a local MailServiceStub. The stub's address and the
 * credentials go into runmain.* system properties for the configured RunMain application. Each
 * test starts at the splash screen and settles until the app moves on, then loads the account's
 * folders. open reaches the folder screen through the Settings row, and folderRow finds a folder's
 * checkable row by its title. One test switches Spam off, reads the value the stub received and
 * opens the screen again; the other turns the group off and checks that tapping a folder then
 * leaves its switch on.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.my.mail.AccountFolders;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;

import java.time.Duration;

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
 * Push filters per folder against the stand-in, signed in, from Settings' entry: the account's
 * folders are listed with their switch on; a folder switched off is sent to the server and stays
 * off on the next visit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class FoldersPushFilterFlowTest {

    private static final String LOGIN = "anna@example.com";
    /**
     * Started once for the whole class and shared by both tests.
     */
    private static MailServiceStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new MailServiceStub().start();
        stub.addAccount(LOGIN, "secret");
        // The runmain.* properties hand the stub's address and the account's credentials to the
        // application chosen in @Config.
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        System.setProperty("runmain.login", LOGIN);
        System.setProperty("runmain.password", "secret");
    }

    @AfterClass
    public static void stopStub() {
        // Only the credentials are cleared here; scheme and host stay set.
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        stub.stop();
    }

    @Test
    public void aFolderSwitchedOffIsSentAndStaysOff() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash screen starts the next activity once start-up is done; up to 100 settle
        // rounds are given for that.
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null; i++) {
            settle();
        }
        // The account's folders, as the main screen loads them.
        AccountFolders.load(LOGIN);

        CheckedTextView spam = folderRow(open(), "Spam");
        assertNotNull(spam);
        // Every folder's switch starts on.
        assertTrue(spam.isChecked());
        spam.performClick();
        settle();
        // The spam folder (950) is sent among the account's folders with pushes off.
        assertEquals("950", stub.getPushSettings().get("accounts[0].folders_disabled"));

        // A fresh open reads the state again, so the unchecked row shows the setting was kept.
        assertFalse(folderRow(open(), "Spam").isChecked());
    }

    @Test
    public void aFolderTappedWhileTheGroupIsOffKeepsItsSwitch() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null; i++) {
            settle();
        }
        AccountFolders.load(LOGIN);
        FoldersPushFilterActivity screen = open();
        // Child 0 of the list is the group row; tapping it turns the whole group off.
        View group = screen.getListView().getChildAt(0);
        group.performClick();
        CheckedTextView inbox = folderRow(screen, "Inbox");
        inbox.performClick();
        // With the group off, tapping a folder does not change its checked state.
        assertTrue(inbox.isChecked());
    }

    /** Settings' entry for the folders' notifications, and the screen it starts. */
    private static FoldersPushFilterActivity open() throws InterruptedException {
        // Earlier starts are dropped so the intent read below is the one the row click started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ListView rows = Robolectric.buildActivity(SettingsActivity.class).setup().get().getListView();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            Object row = rows.getAdapter().getItem(i);
            if (row instanceof Preference && "push_folders".equals(((Preference) row).getKey())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        // The click only records the intent; the folder screen is built from it by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FoldersPushFilterActivity activity = Robolectric.buildActivity(FoldersPushFilterActivity.class, intent).setup().get();
        settle();
        return activity;
    }

    /**
     * Searches only the rows the list has laid out as children and returns null when no title
     * matches.
     */
    private static CheckedTextView folderRow(FoldersPushFilterActivity activity, String name) {
        ListView list = activity.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof CheckedTextView && name.equals(((CheckedTextView) row).getText().toString())) {
                return (CheckedTextView) row;
            }
        }
        return null;
    }

    /**
     * Ten rounds of 500 ms fake main-looper time, each followed by a 100 ms sleep for background
     * threads: 5 s fake, about 1 s real.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }
}
