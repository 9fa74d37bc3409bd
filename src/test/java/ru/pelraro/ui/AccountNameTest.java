/*
 * Signs in through the splash screen against a MailServiceStub server and checks two things.
 * First, the first and last name stored on the server account appear in the drawer and on the
 * name-and-avatar settings screen. Second, the first settings sync of a session sends its requests
 * only once. One server serves the whole class, and its address and credentials go into system
 * properties before any activity is built. openMainScreen drives the splash until it starts
 * another activity, then builds that one. settle lets both UI and background work progress between
 * steps.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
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
import java.util.Collections;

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

import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * Signed in at the stand-in (the start command's sign-in): the account's name as the stand-in
 * holds it, and the settings sync a session starts with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class AccountNameTest {

    /** Each test signs in with an account of its own: the app's caches outlive one test's application. */
    private static int sAccounts;
    /**
     * Shared by both tests; started in startStub and stopped in stopStub.
     */
    private static MailServiceStub sStub;

    /**
     * Kept as fields so the session test can move both screens through the background-and-back
     * lifecycle.
     */
    private ActivityController<SplashScreenActivity> mSplash;
    /**
     * Wildcard type, because the main screen's class is only known from the intent the splash
     * starts.
     */
    private ActivityController<?> mMain;

    @BeforeClass
    public static void startStub() throws Exception {
        // The server must be running before its scheme and host can be read. The first account is
        // added last, so its login property is in place before the first test.
        sStub = new MailServiceStub().start();
        System.setProperty("runmain.scheme", sStub.getScheme());
        System.setProperty("runmain.host", sStub.getHost());
        System.setProperty("runmain.password", "secret");
        addAccount();
    }

    private static void addAccount() {
        String login = "name" + (++sAccounts) + "@example.com";
        System.setProperty("runmain.login", login);
        MailStore.Account account = sStub.addAccount(login, "secret");
        // The names are set on the account object the store returned, which is what the server
        // reports for this login.
        account.firstName = "Anna";
        account.lastName = "Karenina";
    }

    /** The next test signs in with a new account. */
    @After
    public void nextAccount() {
        // Also runs after the last test, so the class ends with one unused account on the server.
        addAccount();
    }

    @AfterClass
    public static void stopStub() {
        // Only login and password are cleared; the scheme and host properties stay set.
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        sStub.stop();
    }

    /**
     * Each round idles the main looper for 500 ms of virtual time, then sleeps 100 ms of real time
     * so threads calling the server can finish. For example, settle(10) covers 5 s virtual and
     * about 1 s real.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    /** The launcher, then the main screen it opens. */
    private Activity openMainScreen() throws Exception {
        // Without a registered authenticator for this type, the shadow AccountManager would not
        // take the account the splash signs in.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.my.mail");
        mSplash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = null;
        // Polls for up to 60 rounds and stops as soon as the splash has started an activity; on
        // timeout main stays null and the assert fails.
        for (int i = 0; i < 60 && main == null; i++) {
            settle(1);
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertNotNull("the main screen is opened", main);
        // Built with the captured intent, so the main screen gets the same extras the splash
        // passed.
        mMain = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main).setup();
        settle(10);
        return (Activity) mMain.get();
    }

    /**
     * Counts exact entries in the server's request log; a different method or path counts as zero.
     */
    private static int requests(String request) {
        return Collections.frequency(sStub.getRequestLog(), request);
    }

    /** The account row's name in the drawer (the tag its row is named by). */
    private static Object drawerName(View view) {
        Object name = view.getTag(R.id.tag_account_name);
        for (int i = 0; name == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            name = drawerName(((ViewGroup) view).getChildAt(i));
        }
        return name;
    }

    @Test
    public void theStandInsNameShowsInTheDrawerAndOnNameAndAvatar() throws Exception {
        Activity main = openMainScreen();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The drawer opens without animation, so the wait only has to let the account rows bind.
        settle(5);
        assertEquals("Anna Karenina", drawerName(main.findViewById(R.id.drawer_layout)));

        // Drops intents queued while opening the main screen, so the next started activity read
        // below is the one the preference click launches.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(3);
        ListView rows = settings.getListView();
        // Clicks every row keyed name_and_avatar; if there is none, nothing starts and next stays
        // null.
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if ("name_and_avatar".equals(((Preference) rows.getAdapter().getItem(i)).getKey())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity names = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        settle(5);
        // Reads the second child of the first list row and takes that group's second and third
        // children as first and last name, so it depends on the row layout's child order.
        ViewGroup row = (ViewGroup) ((ViewGroup) ((ListView) names.findViewById(R.id.accounts_list)).getChildAt(0)).getChildAt(1);
        assertEquals("Anna", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("Karenina", ((TextView) row.getChildAt(2)).getText().toString());
    }

    @Test
    public void theFirstSettingsSyncRunsOnceASession() throws Exception {
        // Counts are taken before opening the main screen, so requests from the earlier test in
        // this class do not change the expected deltas.
        int filters = requests("POST /api/v1/filters");
        int userData = requests("POST /api/v1/user/data");
        openMainScreen();
        // Exactly one filters request for this session's start.
        assertEquals(filters + 1, requests("POST /api/v1/filters"));
        // The sync's request, and the start's profile refresh's.
        assertEquals(userData + 2, requests("POST /api/v1/user/data"));

        // The app goes to the background and comes back: the same session, no second sync or refresh.
        mSplash.pause().stop().destroy();
        // The splash is destroyed and the main screen is only stopped and restarted. This leaves
        // and returns to the app without a new application, which is the case where no new session
        // should begin.
        mMain.pause().stop();
        settle(2);
        mMain.start().resume();
        settle(10);
        // Unchanged counts show that the resume sent no second sync or profile refresh.
        assertEquals(filters + 1, requests("POST /api/v1/filters"));
        assertEquals(userData + 2, requests("POST /api/v1/user/data"));
    }
}
