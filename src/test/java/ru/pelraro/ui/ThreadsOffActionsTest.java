/*
 * Runs the same harness as the threads-on tests, but each account's stub options turn threads off,
 * so the actions apply to single letters. The first test deletes an open letter and undoes it. The
 * second chains spam, delete, mark all as read and flag in edit mode, then checks the stub's
 * store. Every test opens the screen through openMainScreen, which sets the shared mScreen and
 * mOpened. close destroys the activity and adds a fresh account, so no test sees another's
 * letters.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * The main screen of an account whose server has threads off (the first sync turns the setting
 * off after the list is created): a delete undone on the read screen, and the edit mode's actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class ThreadsOffActionsTest {

    /** Each test signs in with an account of its own: the app's caches outlive one test's application. */
    private static int sAccounts;
    /**
     * The login of the newest account; addAccount sets it together with the runmain.login
     * property.
     */
    private static String sLogin;
    private static MailServiceStub stub;

    private SlideStackActivity mScreen;
    private ActivityController<?> mOpened;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new MailServiceStub().start();
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        System.setProperty("runmain.password", "secret");
        addAccount();
    }

    /** The account each test signs in with: threads off on its server, three Inbox letters. */
    private static void addAccount() {
        // Logins run plain1, plain2, and so on, one per addAccount call.
        sLogin = "plain" + (++sAccounts) + "@example.com";
        System.setProperty("runmain.login", sLogin);
        // The stub's account options carry threads set to false.
        stub.addAccount(sLogin, "secret").options.put("threads", "false");
        // The dates are pushed back by 120 and 60, so Tickets keeps the latest date.
        stub.deliver(sLogin, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Shall we meet at noon?").date -= 120;
        stub.deliver(sLogin, MailStore.INBOX, "carol@example.net", "Quarterly report", "The report is attached.").date -= 60;
        stub.deliver(sLogin, MailStore.INBOX, "dave@example.com", "Tickets", "Two tickets for Saturday.");
    }

    @AfterClass
    public static void stopStub() {
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        stub.stop();
    }

    @After
    public void close() {
        if (mOpened != null) {
            mOpened.pause().stop().destroy();
        }
        // A fresh account after every test keeps one test's server changes from reaching the next
        // test.
        addAccount();
    }

    private void openMainScreen() throws Exception {
        assertTrue(AccountFolders.load(sLogin));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = null;
        // The splash screen starts the main screen. The loop polls for the started intent up to
        // 100 settle rounds.
        for (int i = 0; i < 100 && main == null; i++) {
            settle(1);
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        mOpened = Robolectric.buildActivity(SlideStackActivity.class, main).setup();
        mScreen = (SlideStackActivity) mOpened.get();
        // The first load is taken as done once Lunch on Friday shows.
        runUntil(() -> list().contains("Lunch on Friday"));
    }

    private List<String> list() {
        return texts(mScreen.findViewById(R.id.mail_fragment_frame), new ArrayList<>());
    }

    private MailStore.Message letter(String subject) {
        return stub.getStore().messagesIn(stub.getStore().getAccount(sLogin), MailStore.INBOX).stream()
                .filter(m -> m.subject.equals(subject)).findFirst().get();
    }

    /** Taps the letter's row in the list: in edit mode it is chosen, otherwise it opens beside the list. */
    private void tapRow(String subject) {
        // Unlike the threads-on helper, this one clicks every laid-out row showing the subject,
        // not just the first, and does nothing when none shows.
        RecyclerView rows = (RecyclerView) mScreen.findViewById(R.id.mail_fragment_frame).findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i), new ArrayList<>()).contains(subject)) {
                rows.getChildAt(i).findViewById(R.id.container).performClick();
            }
        }
    }

    /** The mass operations bar's Edit (in its overflow, or its button once all is read), then the letter's row, then the edit mode's action. */
    private void inEditMode(String subject, int action) throws Exception {
        // Keeps the last overflow item titled Edit. Null means Edit is not in the overflow.
        MenuBuilder overflow = (MenuBuilder) ((MassOperationsToolBar) mScreen.findViewById(R.id.mass_operations_toolbar)).getMenu();
        MenuItem edit = null;
        for (int i = 0; i < overflow.size(); i++) {
            edit = "Edit".contentEquals(overflow.getItem(i).getTitle()) ? overflow.getItem(i) : edit;
        }
        if (edit != null) {
            overflow.performItemAction(edit, 0);
        } else {
            // With every letter read, Edit is the bar's own button.
            shown(mScreen.getWindow().getDecorView(), "Edit").performClick();
        }
        // Edit comes first, so the tap chooses the row instead of opening its letter.
        tapRow(subject);
        assertTrue(shadowOf(mScreen).clickMenuItem(action));
        settle(2);
    }

    @Test
    public void aDeleteUndoneOnTheReadScreenIsListedAgain() throws Exception {
        openMainScreen();
        tapRow("Tickets");
        // The letter's content view showing up means the read screen is open.
        runUntil(() -> mScreen.findViewById(R.id.mailbox_mailmessage_content_flagged) != null);
        assertTrue(shadowOf(mScreen).clickMenuItem(R.id.toolbar_mailview_action_delete));
        // The wait ends when the row is gone and an Undo is on screen.
        runUntil(() -> !list().contains("Tickets") && shown(mScreen.getWindow().getDecorView(), "Undo") != null);

        shown(mScreen.getWindow().getDecorView(), "Undo").performClick();
        runUntil(() -> list().contains("Tickets"));
    }

    @Test
    public void editModesFlagDeleteSpamAndMarkAllAsReadReachTheServerForTheChosenLetters() throws Exception {
        MailStore.Message lunch = letter("Lunch on Friday");
        MailStore.Message report = letter("Quarterly report");
        MailStore.Message tickets = letter("Tickets");
        openMainScreen();

        // Lunch is spammed and the report deleted; each call enters edit mode anew.
        inEditMode("Lunch on Friday", R.id.toolbar_action_spam);
        inEditMode("Quarterly report", R.id.toolbar_action_delete);
        runUntil(() -> !list().contains("Quarterly report"));
        // Mark all as read is pressed after the spam and the delete, while only Tickets is still
        // listed.
        shown(mScreen.getWindow().getDecorView(), "Mark all as read").performClick();
        settle(2);
        inEditMode("Tickets", R.id.toolbar_sub_action_flag);
        // The refresh is not awaited here; the wait below polls the stub until every change has
        // arrived.
        mScreen.getMailsFragment().getMessagesController().onRefresh();

        runUntil(() -> lunch.folderId == MailStore.SPAM && report.folderId == MailStore.TRASH
                && tickets.flagged && !tickets.unread);
        // The two moved letters must stay unread and unflagged, so the mark and the flag reached
        // Tickets alone.
        assertTrue(lunch.unread && report.unread && !lunch.flagged && !report.flagged);
    }

    /**
     * Depth-first; a view that is not VISIBLE is skipped with all its children.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * The first visible TextView with exactly this text, depth-first, or null.
     */
    private static TextView shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // At most 600 rounds, with one last check so a condition met in the final round still
        // passes.
        for (int i = 0; i < 600 && !done.call(); i++) {
            settle(1);
        }
        assertTrue("timed out", done.call());
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // 500 ms of looper time, then 100 ms of real sleep, so background threads can post
            // back.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }
}
