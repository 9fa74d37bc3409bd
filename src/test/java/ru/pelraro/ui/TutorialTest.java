/*
 * Runs the app under Robolectric against a started MailServiceStub. The application subclass hands
 * the stub a tutorial configuration and stores the stub's scheme and host in default preferences,
 * all before MailApplication's own onCreate. Before each test, signIn waits for CommonDataManager,
 * gives the stub an account with three Inbox letters, registers a matching Android account
 * carrying a stub session id as its token, and loads the account's folders. Each test then builds
 * SlideStackActivity or MailLoginActivity, drives the main looper with runUntil or idleFor, and
 * checks views, preferences or the selection. One stub serves the whole class and is started and
 * stopped once.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowChoreographer;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.tutorial.TutorialManager;
import ru.pelraro.fragments.tutorial.pulsarView.PulsarCircleView;
import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The tutorials. The main list's, against the stand-in service whose configuration turns the list
 * tutorial on: on a first start it pulses round the top row's avatar, and is not asked for again.
 * The intro pages, which come before the first phone sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TutorialTest.StubApplication.class)
public class TutorialTest {

    /**
     * Edit mode tutorial enabled with type "list" and min_launches_before_second_showing at 100.
     * SlideTutorialApplication builds its configuration by replacing the quoted "list" here, so
     * that quoted value must stay in this string.
     */
    private static final String LIST_TUTORIAL = "{\"config_v\":\"2\",\"config\":{\"edit_mode_tutorial\":{\"enabled\":true,"
            + "\"edit_mode_tutorial_type\":\"list\",\"min_launches_before_second_showing\":100}}}";
    /**
     * StubApplication.onCreate dereferences this, so startStub has to have run before any
     * application is created.
     */
    private static MailServiceStub sStub;
    /**
     * Stays null when a test fails before building its activity; close checks for that.
     */
    private ActivityController<?> mMain;

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // Set before super.onCreate, so the stub already holds the configuration while the
            // app's own start-up runs.
            sStub.setConfiguration(tutorialConfiguration());
            // commit writes synchronously, so the stub's scheme and host are stored before
            // super.onCreate runs.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            // Both providers are registered under their authorities before super.onCreate, so
            // start-up code that reaches those authorities finds them.
            Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.my.mail.FacebookInitProvider");
            super.onCreate();
        }

        /**
         * Overridden by SlideTutorialApplication; onCreate passes its value to the stub.
         */
        protected String tutorialConfiguration() {
            return LIST_TUTORIAL;
        }
    }

    /** The same, with the configuration turning the slide tutorial on instead. */
    public static class SlideTutorialApplication extends StubApplication {
        @Override
        protected String tutorialConfiguration() {
            // Only the tutorial type changes; the enabled flag and the launch count stay as in
            // LIST_TUTORIAL.
            return LIST_TUTORIAL.replace("\"list\"", "\"slide\"");
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        // The MailServiceStub that start returns is the one kept for every test in the class.
        sStub = new MailServiceStub().start();
    }

    @AfterClass
    public static void stopStub() {
        // Runs once, after the last test of the class.
        sStub.stop();
    }

    /** Signs in as the login screen leaves an account. */
    @Before
    public void signIn() throws Exception {
        // The pulse repeats until it is stopped: frames come as the looper's time goes on.
        ShadowChoreographer.setPaused(true);
        // The cast holds because the runner's application is StubApplication or its slide
        // subclass.
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        CommonDataManager dataManager = CommonDataManager.from(app);
        // The data manager must be initialised before setAccount is called on it below.
        runUntil(dataManager::isInitialized);
        String login = "pupil@example.com";
        // The login and the password match those given to the account manager further down.
        sStub.addAccount(login, "secret");
        // Three letters, so a fully loaded list has exactly the three rows the first test counts.
        for (String subject : new String[]{"Lunch on Friday", "Quarterly report", "Tickets"}) {
            sStub.deliver(login, MailStore.INBOX, "bob@example.org", subject, "Text.");
        }
        // The account uses the Authenticator's type, and its user data marks it as the DEFAULT
        // kind.
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        // The token stored under this key is the id of a session the stub store opened for the
        // account, so the app's requests reach the stub already signed in.
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(login)).id);
        // Makes the new login the data manager's current account before its folders are loaded.
        dataManager.setAccount(new MailboxProfile(login));
        // and with its folders, as the login screen leaves it before the main screen
        assertTrue(AccountFolders.load(login));
    }

    @After
    public void close() {
        if (mMain != null) {
            // Moves through the lifecycle in order: pause, then stop, then destroy.
            mMain.pause().stop().destroy();
        }
    }

    /**
     * Polls up to 1200 rounds, each advancing the main looper 50 ms of virtual time and sleeping
     * 25 ms so work on other threads can post back. In the worst case that is 1200 × 50 ms = 60 s
     * virtual and 1200 × 25 ms = 30 s real. The condition is checked once more after the loop, so
     * one that turns true in the last round still passes.
     */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // Runs the condition a final time; "timed out" is the failure message.
        assertTrue("timed out", done.call());
    }

    /**
     * Looks only at rows currently attached to the list and at their direct children. It returns
     * the adapter position of the first row with a PulsarCircleView child. Every child of the list
     * is cast to ViewGroup.
     */
    private static int pulsingRow(RecyclerView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof PulsarCircleView) {
                    return list.getChildAdapterPosition(row);
                }
            }
        }
        // This is also the result while the list has no children yet, so runUntil keeps waiting.
        return -1;
    }

    @Test
    public void aFirstStartPulsesRoundTheTopRowsAvatarOnce() throws Exception {
        // setup takes the activity through create, start and resume, so the list exists right
        // away.
        mMain = Robolectric.buildActivity(SlideStackActivity.class).setup();
        RecyclerView list = (RecyclerView) mMain.get().findViewById(R.id.recycler_view);

        // A load that lists only some of the letters shows the endless footer; when all are
        // listed it fades out, a child of the list until it has gone: the rows are counted then.
        runUntil(() -> pulsingRow(list) >= 0 && list.findViewById(R.id.pull_to_refresh_progress) == null);

        // The pulse is on the row at adapter position 0, the top row.
        assertEquals(0, pulsingRow(list));
        // Once the footer has gone, only the three delivered letters remain as children.
        assertEquals(3, list.getChildCount());
        // After the first showing, the tutorial status preference reads SHOWN_ONCE.
        assertEquals("SHOWN_ONCE", PreferenceManager.getDefaultSharedPreferences(mMain.get()).getString("tutorial_edit_menu_status_key", null));
        // With that status stored, the manager no longer asks for the tutorial.
        assertFalse(TutorialManager.getInstance(mMain.get()).shouldShowEditModeTutorial());
    }

    @Test
    @Config(application = SlideTutorialApplication.class)
    public void theSlideTutorialLiesOverTheListUntilATapOnTheTopRowsAvatarChoosesTheRow() throws Exception {
        mMain = Robolectric.buildActivity(SlideStackActivity.class).setup();
        SlideStackActivity main = (SlideStackActivity) mMain.get();
        // Waits until the tutorial view is attached, which happens only after the list has loaded.
        runUntil(() -> main.findViewById(R.id.tutorial_view) != null);
        // Gives the looper another second of posted work before visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View tutorial = main.findViewById(R.id.edit_mode_tutorial_frame);
        assertTrue(tutorial.isShown());

        // The top row's checkbox view is the target this test treats as the avatar.
        View avatar = ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildAt(0).findViewById(R.id.checkbox);
        int[] at = new int[2];
        avatar.getLocationInWindow(at);
        // The centre of the view in window coordinates; for example, a 40×40 view at (16, 200)
        // gives (36, 220).
        float x = at[0] + avatar.getWidth() / 2f;
        float y = at[1] + avatar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Dispatching through the decor view sends the event down the whole hierarchy, overlay
        // included, as a real touch would.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // An UP at the same point 50 ms after the DOWN makes the pair read as a tap.
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertFalse(tutorial.isShown());
        // The tap went through to the row beneath, so exactly one item is selected.
        assertEquals(1, main.getMailsFragment().getMessagesController().getMailsAdapter().getSelectedItemCount());
    }

    @Test
    @Config(application = SlideTutorialApplication.class)
    public void theSlideTutorialStaysThroughAScrollBesideTheAvatarAndATapThereClosesIt() throws Exception {
        mMain = Robolectric.buildActivity(SlideStackActivity.class).setup();
        SlideStackActivity main = (SlideStackActivity) mMain.get();
        runUntil(() -> main.findViewById(R.id.tutorial_view) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View tutorial = main.findViewById(R.id.edit_mode_tutorial_frame);
        View screen = main.getWindow().getDecorView();
        // The point sits at three quarters of the window's width and height.
        float x = screen.getWidth() * 0.75f;
        float y = screen.getHeight() * 0.75f;

        long now = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Drags straight up to half that height; on a window 1280 high that is from 960 to 480.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y / 2, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y / 2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A scroll is not a tap there, so the tutorial is still shown.
        assertTrue(tutorial.isShown());

        now = SystemClock.uptimeMillis();
        // A plain tap at the same point, unlike the drag, closes the tutorial.
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(tutorial.isShown());
    }

    /**
     * Searches depth first for the first shown TextView whose text equals the given text exactly,
     * and returns null if there is none. Because isShown takes ancestors into account, views
     * inside a hidden group never match.
     */
    private static View shown(View view, String text) {
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        // Only a ViewGroup has children to visit; for any other view the loop does not run.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The "Phone number" row must be shown and must sit directly in a ListView, otherwise the
     * parent lookup or the cast fails. The click passes the row's real position and an id of 0.
     */
    private static void choosePhoneSignIn(View screen) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        View row = shown(screen, "Phone number");
        ListView services = (ListView) row.getParent();
        services.performItemClick(row, services.getPositionForView(row), 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void theIntroPagesComeBeforeTheFirstPhoneSignInOnly() throws Exception {
        mMain = Robolectric.buildActivity(MailLoginActivity.class).setup();
        View screen = mMain.get().getWindow().getDecorView();

        // The first phone choice opens the intro pages.
        choosePhoneSignIn(screen);
        runUntil(() -> shown(screen, "Read and write mail wherever you are") != null);
        // Three Next taps, each followed by a second of looper time, move on through the intro
        // until the code screen appears.
        for (int page = 0; page < 3; page++) {
            shown(screen, "Next").performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        runUntil(() -> shown(screen, "Get code") != null);

        // Back leads to the service list again, so the phone row can be chosen a second time.
        mMain.get().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        choosePhoneSignIn(screen);
        // The second choice goes straight to the code screen, with no Next button, so the intro is
        // not shown again.
        assertTrue(shown(screen, "Get code") != null);
        assertTrue(shown(screen, "Next") == null);
    }
}
