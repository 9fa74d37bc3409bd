/*
 * Drives settings switches and the PIN lock through real screens, with RunMain.RunMainApplication
 * configured from runmain.* system properties that point at one stub account holding one letter.
 * start registers the authenticator, opens the splash and then opens whichever activity it
 * started, and every screen passes through open, which records it, sets it up and settles the
 * looper. startAgainWithPin turns on PIN 1234 through Settings, closes everything and sets the
 * PIN's last-entered time to zero so the next splash asks for it. The tests then drive the prompt
 * with a wrong and a right PIN, use its forgot-PIN sign-out, and check that its keys fit on a
 * phone-sized screen.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
import org.robolectric.shadows.ShadowActivity;

import ru.pelraro.PinValidationService;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.settings.pin.PinValidateActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.utils.Locator;

/**
 * Settings' switches and the PIN at a start, from the start signed in at the stand-in mail service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class SettingsSwitchesAndPinTest {

    /**
     * The account is made once in startStub and shared by every test in the class.
     */
    private static final String LOGIN = "anna@example.com";
    private static MailServiceStub sStub;
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @BeforeClass
    public static void startStub() throws Exception {
        sStub = new MailServiceStub().start();
        sStub.addAccount(LOGIN, "secret");
        sStub.deliver(LOGIN, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Shall we meet at noon?");
        // These properties carry the stub's address and credentials and are set before any test's
        // application is created.
        System.setProperty("runmain.scheme", sStub.getScheme());
        System.setProperty("runmain.host", sStub.getHost());
        System.setProperty("runmain.login", LOGIN);
        System.setProperty("runmain.password", "secret");
    }

    @AfterClass
    public static void stopStub() {
        sStub.stop();
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
    }

    /** Closes the screens this test opened, so nothing of them runs into the next test. */
    @After
    public void close() {
        for (int i = mOpened.size() - 1; i >= 0; i--) {
            // Screens that startAgainWithPin already closed stay in the list, so this check keeps
            // them from being destroyed a second time.
            if (!mOpened.get(i).get().isDestroyed()) {
                mOpened.get(i).pause().stop().destroy();
            }
        }
    }

    /**
     * Each round advances the looper by 500 ms and sleeps 100 ms, so settle(10) is 5 s of looper
     * time and 1 s of real wait.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    private <A extends Activity> ActivityController<A> open(Class<A> screen, Intent intent) throws InterruptedException {
        // A screen that another one started is opened with that intent, so it gets the intent's
        // action and extras.
        ActivityController<A> controller = intent == null ? Robolectric.buildActivity(screen) : Robolectric.buildActivity(screen, intent);
        mOpened.add(controller);
        controller.setup();
        settle(10);
        return controller;
    }

    /** The app's start: the splash, then the screen it started. */
    private ActivityController<?> start() throws Exception {
        // The shadow AccountManager gets an authenticator of type com.my.mail before the splash
        // looks at accounts.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.my.mail");
        open(SplashScreenActivity.class, null);
        settle(20);
        return openStarted();
    }

    private ActivityController<?> openStarted() throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // screen started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity is started", next);
        // The target class is taken from the intent's component, and asSubclass throws if it is
        // not an Activity.
        return open(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
    }

    private static void clickRow(Activity settings, String key) {
        ListView list = ((PreferenceActivity) settings).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private static void typePin(Activity activity, String pin) throws InterruptedException {
        int[] digits = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : pin.toCharArray()) {
            // A digit maps to its button: '7' - '0' is 7, which is button7. Any other character
            // indexes outside 0 to 9 and throws.
            activity.findViewById(digits[c - '0']).performClick();
            settle(1);
        }
        // The extra settle after the last digit gives the screen time to act on a complete PIN.
        settle(3);
    }

    private static View findShown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the CharSequence directly, with no toString.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findShown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void notificationsOffSaySoAndSnippetsOffLeaveTheListWithoutThem() throws Exception {
        // The account's folders first, as the login screen leaves a new account.
        AccountFolders.load(LOGIN);
        // The letter's snippet must be shown on the main screen before the switches are changed.
        ActivityController<?> main = start();
        View list = main.get().getWindow().getDecorView();
        assertNotNull(findShown(list, "Shall we meet at noon?"));
        // Main is paused, Settings is opened and only then main is stopped, which is the order of
        // a real switch between screens.
        main.pause();
        ActivityController<SettingsActivity> settings = open(SettingsActivity.class, null);
        main.stop();
        // Each click flips a switch, so this expects push and snippets to start on.
        clickRow(settings.get(), "push");
        clickRow(settings.get(), "prefs_key_appearance_snippets");
        settle(3);
        assertEquals(settings.get().getString(R.string.prefs_push_summary_off), settings.get().findPreference("push").getSummary());
        assertTrue(!BaseSettingsActivity.isSnippetsEnabled(settings.get()));
        settings.pause();
        // Bringing main back through restart and resume lets it rebuild the list; list is still
        // its decor view.
        main.restart().resume();
        settle(10);
        // With snippets off, the body text is gone from the list while the subject stays.
        assertNull(findShown(list, "Shall we meet at noon?"));
        assertNotNull(findShown(list, "Lunch on Friday"));
    }

    /** The PIN 1234 set in Settings, then a start long after it was last entered: the splash asks for it. */
    private ActivityController<SplashScreenActivity> startAgainWithPin() throws Exception {
        start();
        // The PIN row starts another settings screen, which openStarted picks up on the next line.
        clickRow(open(SettingsActivity.class, null).get(), "pin_protection");
        clickRow(openStarted().get(), "app_protection_pin_enabled");
        // The screen that sets the PIN, started by the enable switch; the same PIN is typed on it
        // twice.
        Activity set = openStarted().get();
        typePin(set, "1234");
        typePin(set, "1234");
        // 70 rounds give 35 s of looper time for the PIN to be saved.
        settle(70);
        // Every screen opened so far is destroyed, so the splash below starts alone.
        close();
        // A last-entered time of 0 lies long before now, which makes the PIN due again.
        PinValidationService.saveLastEnteredTime(set, 0);
        Locator.from(set).locate(PinValidationService.class).checkPinExpired();
        // Pending starts from the earlier screens are dropped, so only what the new splash starts
        // can be seen.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        ActivityController<SplashScreenActivity> splash = open(SplashScreenActivity.class, null);
        settle(20);
        return splash;
    }

    @Test
    public void atTheNextStartAWrongPinIsRefusedAndTheRightOneOpensTheMainScreen() throws Exception {
        ActivityController<SplashScreenActivity> splash = startAgainWithPin();
        // The splash must ask for the PIN with a request for a result, and only once, as the next
        // line checks.
        ShadowActivity.IntentForResult asked = shadowOf(splash.get()).getNextStartedActivityForResult();
        assertEquals(PinValidateActivity.class.getName(), asked.intent.getComponent().getClassName());
        assertNull(shadowOf(splash.get()).getNextStartedActivityForResult());
        splash.pause();
        // The prompt is opened with the splash's own request intent.
        Activity pin = open(PinValidateActivity.class, asked.intent).get();
        splash.stop();
        typePin(pin, "9999");
        // The wrong PIN 9999 leaves the prompt open.
        assertTrue(!pin.isFinishing());
        typePin(pin, "1234");
        settle(10);
        assertTrue(pin.isFinishing());
        splash.restart();
        // Robolectric does not hand a finished activity's result back by itself, so it is
        // delivered to the splash here under the same request intent.
        shadowOf(splash.get()).receiveResult(asked.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        splash.resume();
        settle(20);
        assertTrue(splash.get().isFinishing());
        // With the right PIN, the splash finishes and starts SlideStackActivity.
        assertEquals(SlideStackActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void thePromptsForgotPinSignOutSignsEveryAccountOutForTheSignIn() throws Exception {
        ActivityController<SplashScreenActivity> splash = startAgainWithPin();
        ShadowActivity.IntentForResult asked = shadowOf(splash.get()).getNextStartedActivityForResult();
        // Drops earlier starts, so the checks below see only those made after the sign-out.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity pin = open(PinValidateActivity.class, asked.intent).get();
        pin.findViewById(R.id.forgot_pin_button).performClick();
        // The settle lets the dialog fragment be added before it is looked up by its tag and its
        // positive button is clicked.
        settle(2);
        ((android.support.v7.app.AlertDialog) ((android.support.v4.app.DialogFragment) ((android.support.v4.app.FragmentActivity) pin)
                .getSupportFragmentManager().findFragmentByTag("exit_all_dialog_tag")).getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        settle(2);
        assertTrue(pin.isFinishing());
        shadowOf(splash.get()).receiveResult(asked.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        // Polls for up to 60 rounds until the AccountManager holds no account of the app's type.
        for (int i = 0; i < 60 && AccountManager.get(pin).getAccountsByType(ru.pelraro.auth.Authenticator.ACCOUNT_TYPE).length > 0; i++) {
            settle(1);
        }
        assertEquals(0, AccountManager.get(pin).getAccountsByType(ru.pelraro.auth.Authenticator.ACCOUNT_TYPE).length);
        assertTrue(ru.pelraro.mailbox.content.impl.CommonDataManager.from(pin).getAccounts().isEmpty());
        // The sign-in is asked for (through the AccountManager, which starts nothing here), and the PIN no more.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Exactly one start is expected, carrying ACTION_LOGOUT, and nothing after it.
        assertEquals("ru.pelraro.mailapp.ACTION_LOGOUT", next.getAction());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // A splash opened with the logout intent starts no further screen, and no PIN prompt.
        open(SplashScreenActivity.class, next);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void thePinPromptsKeysAllLieOnAPhoneScreen() throws Exception {
        Activity pin = open(PinValidateActivity.class, shadowOf(startAgainWithPin().get()).getNextStartedActivityForResult().intent).get();
        for (int key : new int[]{R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5,
                R.id.button6, R.id.button7, R.id.button8, R.id.button9, R.id.delete_button, R.id.forgot_pin_button}) {
            View view = pin.findViewById(key);
            Rect shown = new Rect();
            // A key lies whole on the screen when it has a visible rectangle whose height equals
            // its own height and is at least its minimum height.
            assertTrue(pin.getResources().getResourceEntryName(key) + " lies whole on the screen",
                    view.getGlobalVisibleRect(shown) && shown.height() == view.getHeight() && shown.height() >= view.getMinimumHeight());
        }
    }
}
