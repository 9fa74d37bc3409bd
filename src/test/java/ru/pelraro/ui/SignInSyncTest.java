/*
 * Checks which stub API calls follow a sign-in and an app start. The application subclass picked
 * by each test's @Config sets the account state before RunMainApplication starts: SignedIn, the
 * default, adds a fresh stub account and names it in runmain.login, NotSignedIn adds a named
 * account but clears the login, and RefreshedSixDaysAgo also backdates the stored refresh date.
 * sAccounts numbers the logins, and login() rebuilds the current one. Tests count entries in the
 * stub's request log before and after a start, because the log runs on across tests.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;

import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.RefreshUserDataSettings;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * A sign-in on the login screen runs the new account's settings sync; the accounts' profile
 * refresh starts with the app, at most once in seven days. Each test has an account of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SignInSyncTest.SignedIn.class)
public class SignInSyncTest {

    private static MailServiceStub sStub;
    private static int sAccounts;

    /** Started with no account; the stand-in holds a new one to sign in with. */
    public static class NotSignedIn extends RunMain.RunMainApplication {
        @Override
        public void onCreate() {
            // Incremented before login() is called, so the account added matches the name that
            // login() returns.
            sAccounts++;
            MailStore.Account account = sStub.addAccount(login(), "secret");
            account.firstName = "Anna";
            account.lastName = "Karenina";
            // Removes any login left by an earlier SignedIn start before super.onCreate runs.
            System.clearProperty("runmain.login");
            super.onCreate();
        }
    }

    /** Started signed in with a new account of the stand-in. */
    public static class SignedIn extends RunMain.RunMainApplication {
        @Override
        public void onCreate() {
            System.setProperty("runmain.login", "sync" + (++sAccounts) + "@example.com");
            sStub.addAccount(login(), "secret");
            super.onCreate();
        }
    }

    /** As SignedIn, its profiles last refreshed six days ago (an earlier run of the app). */
    public static class RefreshedSixDaysAgo extends SignedIn {
        @Override
        public void onCreate() {
            // Stores a refresh date six days before now, committed synchronously before
            // super.onCreate runs.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putLong("user_data_refresh_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6)).commit();
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        sStub = new MailServiceStub().start();
        System.setProperty("runmain.scheme", sStub.getScheme());
        System.setProperty("runmain.host", sStub.getHost());
        System.setProperty("runmain.password", "secret");
    }

    @AfterClass
    public static void stopStub() {
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        sStub.stop();
    }

    private static String login() {
        return "sync" + sAccounts + "@example.com";
    }

    private static int requests(String request) {
        // Counts log entries that match exactly, such as "POST /api/v1/user", and returns 0 when
        // there are none.
        return Collections.frequency(sStub.getRequestLog(), request);
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // At most 120 settles: 60 s of looper time and 12 s of sleep.
        for (int i = 0; i < 120 && !done.call(); i++) {
            settle(1);
        }
        assertTrue("timed out", done.call());
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    /** The launcher; with an account, the main screen it opens. */
    private static Intent startApp() throws Exception {
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator(Authenticator.ACCOUNT_TYPE);
        // The splash is set up but not kept, so nothing destroys it afterwards.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent[] next = new Intent[1];
        // Polls for up to 60 rounds and returns null if the splash starts nothing in that time.
        for (int i = 0; i < 60 && next[0] == null; i++) {
            settle(1);
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next[0];
    }

    private static View find(View view, Class<?> type) {
        // The loop stops as soon as view matches, so a view of the type is returned over any of
        // its children; otherwise the first match depth-first is returned.
        for (int i = 0; !type.isInstance(view) && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return type.isInstance(view) ? view : null;
    }

    private static Object drawerName(View view) {
        // The first account-name tag found depth-first, or null if there is none.
        Object name = view.getTag(R.id.tag_account_name);
        for (int i = 0; name == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            name = drawerName(((ViewGroup) view).getChildAt(i));
        }
        return name;
    }

    @Test
    @Config(application = NotSignedIn.class)
    public void aSignInOnTheLoginScreenRunsTheAccountsSettingsSyncAndTheDrawerNamesIt() throws Exception {
        startApp();
        // Baselines taken before signing in, because the request log holds the calls of earlier
        // tests.
        int user = requests("POST /api/v1/user");
        int userData = requests("POST /api/v1/user/data");
        int filters = requests("POST /api/v1/filters");
        // The splash asked for a new account: the app's authenticator answers with its login screen.
        Bundle answer = new Authenticator(RuntimeEnvironment.getApplication()).addAccount(null, Authenticator.ACCOUNT_TYPE,
                Authenticator.AUTH_TOKEN_TYPE, null, new Bundle());
        // The answer's KEY_INTENT opens the app's login screen.
        Activity screen = Robolectric.buildActivity(MailLoginActivity.class, (Intent) answer.getParcelable(AccountManager.KEY_INTENT))
                .setup().get();
        settle(2);
        AdapterView<?> services = (AdapterView<?>) find(screen.getWindow().getDecorView(), AdapterView.class);
        // Picks the first entry in the login screen's list of services.
        services.performItemClick(services.getChildAt(0), 0, services.getItemIdAtPosition(0));
        runUntil(() -> screen.findViewById(R.id.login) != null);
        ((EditText) screen.findViewById(R.id.login)).setText(login());
        screen.findViewById(R.id.proceed_to_pass).performClick();
        runUntil(() -> screen.findViewById(R.id.password) != null && screen.findViewById(R.id.password).isShown());
        ((EditText) screen.findViewById(R.id.password)).setText("secret");
        screen.findViewById(R.id.sign_in).performClick();

        // Waits until each of the three requests has run again after the sign-in.
        runUntil(() -> requests("POST /api/v1/filters") > filters && requests("POST /api/v1/user/data") > userData
                && requests("POST /api/v1/user") > user);
        // The second start now has an account, so the splash opens the main screen.
        Intent main = startApp();
        Activity mainScreen = Robolectric.buildActivity(Class.forName(main.getComponent().getClassName()).asSubclass(Activity.class), main)
                .setup().get();
        ((DrawerLayout) mainScreen.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        settle(5);
        // The drawer shows the names given to the stub account in NotSignedIn.
        assertEquals("Anna Karenina", drawerName(mainScreen.findViewById(R.id.drawer_layout)));
    }

    @Test
    public void theProfileRefreshRunsAtTheStartBesideTheSettingsSync() throws Exception {
        int user = requests("POST /api/v1/user");
        int userData = requests("POST /api/v1/user/data");
        startApp();
        RefreshUserDataSettings settings = RefreshUserDataSettings.from(RuntimeEnvironment.getApplication());
        // A refresh date above zero shows that the profile refresh has run.
        runUntil(() -> settings.getUserRefreshDate().getTime() > 0);
        settle(4);
        // The session's first settings sync asks once, the profile refresh once.
        assertEquals(user + 2, requests("POST /api/v1/user"));
        assertEquals(userData + 2, requests("POST /api/v1/user/data"));
    }

    @Test
    @Config(application = RefreshedSixDaysAgo.class)
    public void aStartWithinSevenDaysOfTheLastRefreshLeavesItOut() throws Exception {
        RefreshUserDataSettings settings = RefreshUserDataSettings.from(RuntimeEnvironment.getApplication());
        // The date that RefreshedSixDaysAgo stored before the start.
        long refreshed = settings.getUserRefreshDate().getTime();
        int user = requests("POST /api/v1/user");
        int filters = requests("POST /api/v1/filters");
        startApp();
        // The filters request marks the start's settings sync.
        runUntil(() -> requests("POST /api/v1/filters") > filters);
        settle(6);
        // Only the settings sync asks for the user here, once against the two of a start that
        // refreshes, and the stored date stays as it was.
        assertEquals(user + 1, requests("POST /api/v1/user"));
        assertEquals(refreshed, settings.getUserRefreshDate().getTime());
    }
}
