/*
 * Runs Robolectric tests of the main, thread and read screens against a MailServiceStub. They open
 * a thread and one of its messages, delete a thread and undo the delete, and move or delete
 * letters chosen in the mass operations bar's edit mode. Each test signs in a new account as the
 * read-mark tests do. Screens built through open are recorded in mOpened and torn down in reverse
 * order by close. follow turns the last intent the app started into a built activity, and runUntil
 * advances the main looper until a condition holds. Server state is read from the
 * MailStore.Message objects that deliver returns.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.facebook.internal.FacebookInitProvider;
import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The main screen against the stand-in service: a thread of the inbox opens on the thread screen
 * with its messages, one of which opens on the read screen; two letters go to spam through the
 * mass operations bar's edit mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThreadViewTest.StubApplication.class)
public class ThreadViewTest {

    /**
     * Started once per class in startStub and read by StubApplication.onCreate, so it must be
     * running before the app is created.
     */
    private static MailServiceStub sStub;
    private static int sAccounts;

    private String mLogin;
    /**
     * Controllers in the order they were opened. close tears them down from last to first, and the
     * delete test takes index 0 as the main screen.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // commit stores the stub's scheme and host synchronously, before super.onCreate runs.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.my.mail.FacebookInitProvider");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        sStub = new MailServiceStub().start();
    }

    @AfterClass
    public static void stopStub() {
        sStub.stop();
    }

    /** Signs in as the login screen leaves an account and loads its folders. */
    @Before
    public void signIn() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        CommonDataManager dataManager = CommonDataManager.from(app);
        // The account is set only after the data manager reports that it is initialized.
        runUntil(dataManager::isInitialized);
        mLogin = "threads" + (++sAccounts) + "@example.com";
        sStub.addAccount(mLogin, "secret");
        Account account = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        // The token is a session the stub opens for the account, so requests pass without the
        // login screen.
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(mLogin)).id);
        dataManager.setAccount(new MailboxProfile(mLogin));
        assertTrue(AccountFolders.load(mLogin));
    }

    /** Closes the screens this test opened, so nothing of them runs into the next test. */
    @After
    public void close() {
        // Last opened closes first, for example the read screen, then the thread screen, then the
        // main screen.
        for (int i = mOpened.size() - 1; i >= 0; i--) {
            mOpened.get(i).pause().stop().destroy();
        }
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Builds the activity through setup and records its controller, so close can destroy it after
     * the test.
     */
    private <A extends Activity> A open(Class<A> type, Intent intent) throws Exception {
        ActivityController<A> screen = Robolectric.buildActivity(type, intent).setup();
        mOpened.add(screen);
        return screen.get();
    }

    /** The screen the app asked the system to start last, resolved as the system resolves it. */
    @SuppressWarnings("unchecked")
    private Activity follow() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails here with a clear message when the app started nothing, instead of failing later
        // on a null intent.
        assertNotNull(next);
        // An implicit intent gets the class the package manager resolves it to.
        if (next.getComponent() == null) {
            android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(next, 0).activityInfo;
            next = new Intent(next).setClassName(info.packageName, info.name);
        }
        return open((Class<Activity>) Class.forName(next.getComponent().getClassName()), next);
    }

    private static TextView shown(Activity screen, String text) {
        return shown(screen.getWindow().getDecorView(), text);
    }

    private static TextView shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Returns the matching TextView itself; tap climbs from it to the clickable row.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the row showing the text. */
    private static void tap(Activity screen, String text) {
        View view = shown(screen, text);
        // Climbs to the nearest clickable ancestor, because the row, not its text, handles the
        // tap.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static String body(Activity read) {
        WebView web = find(read.getWindow().getDecorView());
        // The data last passed to loadDataWithBaseURL on the first WebView found; null while no
        // WebView exists or none has loaded yet.
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private static WebView find(View view) {
        // Depth-first and without a visibility check, so the first WebView in child order is
        // returned.
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void aThreadOpensWithItsMessagesAndATappedOneOnTheReadScreen() throws Exception {
        sStub.deliver(mLogin, MailStore.INBOX, "erin@example.com", "Trip plans", "Where shall we go?");
        sStub.deliver(mLogin, MailStore.INBOX, "frank@example.com", "Re: Trip plans", "The mountains.");
        sStub.deliver(mLogin, MailStore.INBOX, "erin@example.com", "Re: Trip plans", "Mountains it is.");
        SlideStackActivity main = open(SlideStackActivity.class, null);
        runUntil(() -> shown(main, "Trip plans") != null);

        tap(main, "Trip plans");
        Activity thread = follow();
        // The thread row opens the thread screen, not the read screen.
        assertEquals(ThreadMessagesActivity.class, thread.getClass());
        runUntil(() -> shown(thread, "Where shall we go?") != null && shown(thread, "The mountains.") != null
                && shown(thread, "Mountains it is.") != null);

        // Taps the message row by its sender's address.
        tap(thread, "frank@example.com");
        Activity read = follow();
        assertEquals(ReadThreadMailsActivity.class, read.getClass());
        // Waits until the read screen has loaded a body into its WebView.
        runUntil(() -> body(read) != null);
        assertTrue(body(read).contains("The mountains."));
    }

    @Test
    public void theThreadScreensDeleteOffersUndoOnTheMainScreenWhichBringsTheThreadBack() throws Exception {
        MailStore.Message trip = sStub.deliver(mLogin, MailStore.INBOX, "erin@example.com", "Trip plans", "Where shall we go?");
        sStub.deliver(mLogin, MailStore.INBOX, "frank@example.com", "Re: Trip plans", "The mountains.");
        SlideStackActivity main = open(SlideStackActivity.class, null);
        runUntil(() -> shown(main, "Trip plans") != null);
        tap(main, "Trip plans");
        Activity thread = follow();
        runUntil(() -> shown(thread, "The mountains.") != null);

        // Delete is tapped by its visible text on the thread screen.
        tap(thread, "Delete");
        runUntil(thread::isFinishing);
        // As the system would with CLEAR_TOP, the main screen gets the intent the thread screen started.
        mOpened.get(0).pause().newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).resume();
        // The thread leaves the list, and the main screen shows the move message with its Undo.
        runUntil(() -> shown(main, "1 thread moved to Trash") != null && shown(main, "Trip plans") == null);
        tap(main, "Undo");
        runUntil(() -> shown(main, "Trip plans") != null);
        // Advances the main looper's clock by six seconds, running work posted for that span,
        // before the refresh that checks the server.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        main.getMailsFragment().getMessagesController().onRefresh();
        runUntil(() -> !main.getMailsFragment().getDataProvider().isRefreshing());
        // After undo and a refresh, the thread is listed again and the server has it back in the
        // Inbox.
        assertTrue(shown(main, "Trip plans") != null && trip.folderId == MailStore.INBOX);
    }

    /** Opens the main screen on the Inbox and chooses the rows with the subjects in the mass operations bar's edit mode. */
    private SlideStackActivity chooseInEditMode(String... subjects) throws Exception {
        SlideStackActivity main = open(SlideStackActivity.class, null);
        // Waits for the last subject and the "Mark all as read" control, so the list and the bar
        // are both in place before edit mode.
        runUntil(() -> shown(main, subjects[subjects.length - 1]) != null && shown(main, "Mark all as read") != null);
        MenuBuilder overflow = (MenuBuilder) ((MassOperationsToolBar) main.findViewById(R.id.mass_operations_toolbar)).getMenu();
        MenuItem edit = null;
        for (int i = 0; i < overflow.size(); i++) {
            // Keeps the last item titled "Edit". If none matches, edit stays null.
            edit = "Edit".contentEquals(overflow.getItem(i).getTitle()) ? overflow.getItem(i) : edit;
        }
        overflow.performItemAction(edit, 0);
        // In edit mode, tapping a row chooses it instead of opening it.
        for (String subject : subjects) {
            tap(main, subject);
        }
        return main;
    }

    @Test
    public void twoLettersMarkedInTheMassOperationsBarsEditModeGoToSpam() throws Exception {
        MailStore.Message lunch = sStub.deliver(mLogin, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Noon?");
        MailStore.Message report = sStub.deliver(mLogin, MailStore.INBOX, "carol@example.net", "Quarterly report", "Attached.");
        MailStore.Message tickets = sStub.deliver(mLogin, MailStore.INBOX, "dave@example.com", "Tickets", "Two tickets.");
        SlideStackActivity main = chooseInEditMode("Lunch on Friday", "Tickets");
        assertTrue(shadowOf(main).clickMenuItem(R.id.toolbar_thread_action_spam));
        // Runs the work the spam action posted before the refresh that sends it.
        shadowOf(Looper.getMainLooper()).idle();
        main.getMailsFragment().getMessagesController().onRefresh();
        runUntil(() -> lunch.folderId == MailStore.SPAM && tickets.folderId == MailStore.SPAM);

        // The letter that was not chosen stays in the Inbox.
        assertEquals(MailStore.INBOX, report.folderId);

        // Mark all as read then marks the letters left in the list.
        // The rows leave at once; the refresh still running would not send the next mark.
        runUntil(() -> shown(main, "Lunch on Friday") == null && shown(main, "Tickets") == null
                && !main.getMailsFragment().getDataProvider().isRefreshing());
        tap(main, "Mark all as read");
        shadowOf(Looper.getMainLooper()).idle();
        main.getMailsFragment().getMessagesController().onRefresh();
        runUntil(() -> !report.unread);
        // Letters moved to Spam are not in the list any more, so they stay unread on the server.
        assertTrue(lunch.unread && tickets.unread);
    }

    @Test
    public void twoLettersDeletedInEditModeGoToTheTrash() throws Exception {
        MailStore.Message lunch = sStub.deliver(mLogin, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Noon?");
        MailStore.Message report = sStub.deliver(mLogin, MailStore.INBOX, "carol@example.net", "Quarterly report", "Attached.");
        MailStore.Message tickets = sStub.deliver(mLogin, MailStore.INBOX, "dave@example.com", "Tickets", "Two tickets.");
        SlideStackActivity main = chooseInEditMode("Lunch on Friday", "Tickets");
        assertTrue(shadowOf(main).clickMenuItem(R.id.toolbar_thread_action_delete));
        // Runs the work the delete action posted before the refresh sends it.
        shadowOf(Looper.getMainLooper()).idle();
        main.getMailsFragment().getMessagesController().onRefresh();
        runUntil(() -> lunch.folderId == MailStore.TRASH && tickets.folderId == MailStore.TRASH);
        // Only the chosen letters move; the other one stays in the Inbox.
        assertEquals(MailStore.INBOX, report.folderId);
    }
}
