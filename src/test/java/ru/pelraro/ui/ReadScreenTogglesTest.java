/*
 * Runs the main list screen, SlideStackActivity, under Robolectric against one MailServiceStub
 * shared by the class, with a new stub account signed in and its folders loaded before each test.
 * Tests open the list, tap a row, and then either toggle the read screen's flag and read buttons
 * or open a letter from a thread screen. Each change is checked on the screen and in the list row,
 * then on the stub's MailStore.Message after a list refresh. follow builds whatever screen the app
 * last asked the system to start, and close destroys those screens and then the main one.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import com.facebook.internal.FacebookInitProvider;
import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;
import java.time.Duration;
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
 * The read screen against the stand-in service: each tap of its flag and read buttons reaches the
 * server with the next sync and the header and the list row follow; a letter opened from a list
 * becomes read there and on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReadScreenTogglesTest.StubApplication.class)
public class ReadScreenTogglesTest {

    /**
     * Static because StubApplication.onCreate reads it when each test's application is created.
     */
    private static MailServiceStub sStub;
    private static int sAccounts;

    private String mLogin;
    /**
     * Set by openFromList; null in a test that never opened the list.
     */
    private ActivityController<SlideStackActivity> mScreen;
    /**
     * Screens built by follow; close destroys them before the main screen.
     */
    private final java.util.List<ActivityController<?>> mOthers = new java.util.ArrayList<>();

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // Committed before super.onCreate so the application's own start-up already reads the
            // stub's address.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            // Both providers are registered before the application's start-up runs.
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
        // The account is set only after the data manager is initialised.
        runUntil(dataManager::isInitialized);
        mLogin = "toggles" + (++sAccounts) + "@example.com";
        sStub.addAccount(mLogin, "secret");
        Account account = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        // The token is a session the stub's store opened for this account, so no login screen is
        // needed.
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(mLogin)).id);
        dataManager.setAccount(new MailboxProfile(mLogin));
        // The test stops here unless AccountFolders.load returns true for this login.
        assertTrue(AccountFolders.load(mLogin));
    }

    @After
    public void close() {
        // Followed screens go first, then the main screen, each through pause, stop and destroy.
        for (ActivityController<?> screen : mOthers) {
            screen.pause().stop().destroy();
        }
        if (mScreen != null) {
            mScreen.pause().stop().destroy();
        }
    }

    /**
     * At most 1200 rounds: about 60 s of looper time and 30 s of real time; the final call decides
     * the outcome.
     */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Depth-first; returns the first visible TextView whose whole text equals the given one, and a
     * hidden view hides its subtree.
     */
    private static TextView shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // The loop condition also tests for a ViewGroup, so for a plain view the loop never runs.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The list's row showing the subject, or null. */
    private static View row(View list, String subject) {
        View view = shown(list, subject);
        while (view != null && view.findViewById(R.id.flag) == null) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * The row must be shown; an indicator counts as shown only when exactly VISIBLE, not INVISIBLE
     * or GONE.
     */
    private boolean rowShows(SlideStackActivity main, String subject, int indicator) {
        return row(main.getMailsFragment().getView(), subject).findViewById(indicator).getVisibility() == View.VISIBLE;
    }

    /** Opens the main screen and taps the row: a letter is shown beside the list, a thread opens on its screen. */
    private SlideStackActivity openFromList(String subject) throws Exception {
        // setup takes the main screen to resumed and visible.
        mScreen = Robolectric.buildActivity(SlideStackActivity.class).setup();
        SlideStackActivity main = mScreen.get();
        // Waits for the row and for the list to stop refreshing, so the tap lands on a list that
        // has finished loading.
        runUntil(() -> row(main.getMailsFragment().getView(), subject) != null && !main.getMailsFragment().getDataProvider().isRefreshing());
        View view = shown(main.getMailsFragment().getView(), subject);
        // Climbs to the first clickable ancestor, the row itself, since the subject's TextView
        // does not take the tap.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        return main;
    }

    /** A sync of the list, as its refresh does: local changes go to the server. */
    private static void sync(SlideStackActivity main, Callable<Boolean> reached) throws Exception {
        // onRefresh starts the same sync the list's refresh runs.
        main.getMailsFragment().getMessagesController().onRefresh();
        // The wait ends only when the expected server state is reached and the refresh is over, so
        // the next tap does not overlap the sync.
        runUntil(() -> reached.call() && !main.getMailsFragment().getDataProvider().isRefreshing());
    }

    @Test
    public void flagAndReadToggleEachTimeOnTheServerInTheHeaderAndInTheListRow() throws Exception {
        MailStore.Message lunch = sStub.deliver(mLogin, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Noon?");
        SlideStackActivity main = openFromList("Lunch on Friday");
        // With threads on the header is the thread's until the letter itself is stored.
        runUntil(() -> main.getMailViewFragment() != null && main.getMailViewFragment().getHeaderInfo().isComparableWithMailMessage());
        // Flag button first, then read button; each is paired with its row indicator, the flag
        // view for the flag and the unread indicator for the read button.
        for (int button : new int[]{R.id.mailbox_mailmessage_content_flagged, R.id.mailbox_mailmessage_content_readed}) {
            Checkable header = main.findViewById(button);
            // The check state of each button must match its indicator's visibility and the stub's
            // flagged or unread field.
            int indicator = button == R.id.mailbox_mailmessage_content_flagged ? R.id.flag : R.id.unread_indicator;
            // Three taps per button, so each state is reached and left on the server more than
            // once.
            for (int tap = 0; tap < 3; tap++) {
                // on is the state this tap should lead to, the opposite of the current check.
                boolean on = !header.isChecked();
                ((View) header).performClick();
                // Header and list row must agree before the sync starts.
                runUntil(() -> header.isChecked() == on && rowShows(main, "Lunch on Friday", indicator) == on);
                sync(main, () -> (indicator == R.id.flag ? lunch.flagged : lunch.unread) == on);
            }
        }
    }

    /** The screen the app asked the system to start last. */
    private android.app.Activity follow() throws Exception {
        // An intent without a component is resolved through the package manager and made explicit,
        // so it can be built by class name.
        android.content.Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next.getComponent() == null) {
            android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0).activityInfo;
            next = new android.content.Intent(next).setClassName(info.packageName, info.name);
        }
        // The intent must name a class that exists, or Class.forName throws.
        ActivityController<? extends android.app.Activity> screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Activity.class), next).setup();
        mOthers.add(screen);
        return screen.get();
    }

    @Test
    public void aLetterOpenedFromTheListIsReadOnTheServerAndInTheList() throws Exception {
        sStub.deliver(mLogin, MailStore.INBOX, "erin@example.com", "Trip plans", "Where shall we go?");
        // Two replies under one subject: only the first is opened, and the second must stay
        // unread.
        MailStore.Message frank = sStub.deliver(mLogin, MailStore.INBOX, "frank@example.com", "Re: Trip plans", "The mountains.");
        MailStore.Message erin = sStub.deliver(mLogin, MailStore.INBOX, "erin@example.com", "Re: Trip plans", "Mountains it is.");
        // The tap on the original letter's subject opens the thread, whose screen follow then
        // builds.
        SlideStackActivity main = openFromList("Trip plans");
        android.app.Activity thread = follow();
        // Waits until the thread screen shows a row with the first reply's text.
        runUntil(() -> row(thread.getWindow().getDecorView(), "The mountains.") != null);
        // The letters are stored before one is opened, as a user's tap comes after the thread's load.
        runUntil(() -> MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication())
                .queryForEq(ru.pelraro.mailbox.content.MailMessage.COL_NAME_ID, frank.id).size() == 1);
        View tapped = shown(thread.getWindow().getDecorView(), "The mountains.");
        // Climbs to the clickable ancestor of the reply's text, the row that takes the tap.
        while (!tapped.isClickable()) {
            tapped = (View) tapped.getParent();
        }
        tapped.performClick();
        // Building the read screen the tap asked for is what marks the letter read.
        follow();

        // The thread row's unread indicator must leave the VISIBLE state before the sync.
        runUntil(() -> row(thread.getWindow().getDecorView(), "The mountains.").findViewById(R.id.unread_indicator).getVisibility() != View.VISIBLE);
        // The sync ends once the opened reply is read on the stub; the other reply must still be
        // unread.
        sync(main, () -> !frank.unread);
        assertTrue(erin.unread);
    }
}
