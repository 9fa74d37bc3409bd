/*
 * Opens the settings screens from a signed-in start against a local MailServiceStub. openSettings
 * starts the app from the splash screen, settles, then builds SettingsActivity. clickRow taps a
 * preference row by key, and follow builds whichever activity the last tap started. Several flows
 * start an intermediate activity first, so follow is called twice. The tests then check results at
 * the stub (name, phone, beta state), in loaded page URLs or in the app's own state. The stub and
 * its store are shared by every test, and the beta test puts the stub's configuration back when it
 * is done.
 */
package ru.pelraro.fragments.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.my.mail.R;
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
import org.robolectric.shadows.ShadowToast;

import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.mailapp.AttachMoneyActivity;
import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * The settings screens from the start, signed in at the stand-in mail service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class SettingsScreensTest {

    private static final String LOGIN = "anna@example.com";
    /**
     * Shared by all tests; changes made to its accounts persist from one test to the next.
     */
    private static MailServiceStub sStub;

    @BeforeClass
    public static void startStub() throws Exception {
        sStub = new MailServiceStub().start();
        sStub.addAccount(LOGIN, "secret");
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

    /**
     * Each round advances the main looper by 500 ms of fake time and sleeps 100 ms so background
     * threads can answer.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    /** The main screen, then Settings. */
    private static Activity openSettings() throws Exception {
        // The app's account type is registered with the shadow AccountManager so accounts of that
        // type can be added and read.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator("com.my.mail");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Thirty rounds give start-up and sign-in 15 s of fake time.
        settle(30);
        // Activities started during start-up are dropped so follow() sees only what the test's own
        // taps start.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settle(5);
        return settings;
    }

    /**
     * Builds whatever activity class the next started intent names, with that intent, and lets it
     * settle.
     */
    private static Activity follow() throws Exception {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("an activity is started", next);
        Activity activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        settle(10);
        return activity;
    }

    /**
     * Taps the first row whose preference has the given key; if none matches it fails with "no
     * row" and the key.
     */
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

    @Test
    public void everyRowHasATitleAndTheFoldersEntryOpensTheFoldersOfTheAccount() throws Exception {
        Activity settings = openSettings();
        ListView list = ((PreferenceActivity) settings).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every row is cast to Preference, so a row of any other kind fails the test with a
            // cast error.
            Preference preference = (Preference) list.getAdapter().getItem(i);
            assertTrue(preference.getKey(), preference.getTitle() != null && preference.getTitle().length() > 0);
        }
        clickRow(settings, "folders");
        Activity chooser = follow();
        // The folders row first opens a chooser that finishes at once and starts the folders
        // screen for the account.
        assertTrue(chooser.isFinishing());
        Activity folders = follow();
        assertEquals("ru.pelraro.mailapp.FoldersSettingsActivity", folders.getClass().getName());
        assertEquals(LOGIN, folders.getIntent().getStringExtra("account_login"));
    }

    @Test
    public void myDocumentsOpensItsPageAtTheStandIn() throws Exception {
        clickRow(openSettings(), "my_documents");
        follow();
        Activity page = follow();
        assertEquals("ru.pelraro.mailapp.AuthorizedWebViewActivity", page.getClass().getName());
        // The WebView is the first child of the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        // The loaded URL must start with the stub's scheme and host, the documents path and a
        // query.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl()
                .startsWith(sStub.getScheme() + "://" + sStub.getHost() + "/payments/documents?"));
    }

    @Test
    public void aMoneyTransferFormLoadsItsPageSignedInAsTheAccount() throws Exception {
        openSettings();
        // The form gets the account and a transfer URL; the page must load that URL with a query
        // appended.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AttachMoneyActivity.class)
                .putExtra("account_login", LOGIN).putExtra(AttachMoneyActivity.EXTRA_MONEY_RESULT, "https://money.example/transfer");
        Activity page = Robolectric.buildActivity(AttachMoneyActivity.class, intent).setup().get();
        settle(5);
        WebView web = (WebView) ((ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().startsWith("https://money.example/transfer?"));
    }

    @Test
    public void aNewFirstNameReachesTheServer() throws Exception {
        clickRow(openSettings(), "name_and_avatar");
        Activity names = follow();
        ListView accounts = (ListView) names.findViewById(R.id.accounts_list);
        ((ViewGroup) ((ViewGroup) accounts.getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
        settle(3);
        // The dialog is looked up by the tag the screen shows it under.
        DialogFragment dialog = (DialogFragment) ((FragmentActivity) names).getSupportFragmentManager().findFragmentByTag("tag_change_name_dialog");
        ((EditText) dialog.getDialog().findViewById(R.id.text)).setText("Annabel");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(10);
        assertEquals("Annabel", sStub.getStore().getAccount(LOGIN).firstName);
    }

    @Test
    public void thePhoneIsChangedWithTheCodesTheStandInSentAfterAWrongOne() throws Exception {
        sStub.getStore().getAccount(LOGIN).phone = "79001234567";
        Activity settings = openSettings();
        // The device's stored verified number matches the stub's, so the change starts from the
        // same phone on both sides.
        AccountManager.get(settings).setUserData(new Account(LOGIN, "com.my.mail"), "account_verified_phone_number", "79001234567");
        clickRow(settings, "change_phone_number");
        follow();
        Activity phone = follow();
        phone.findViewById(R.id.change_phone_button).performClick();
        settle(6);
        ((EditText) phone.findViewById(R.id.code_text)).setText(sStub.getConfirmationCode(LOGIN));
        settle(6);
        ((EditText) phone.findViewById(R.id.phone)).setText("+7 900 765-43-21");
        phone.findViewById(R.id.change_phone_button).performClick();
        settle(6);
        String code = sStub.getConfirmationCode(LOGIN);
        ((EditText) phone.findViewById(R.id.code_text)).setText(code.equals("000000") ? "111111" : "000000");
        settle(6);
        // The wrong code leaves the stub's number unchanged.
        assertEquals("79001234567", sStub.getStore().getAccount(LOGIN).phone);
        ((EditText) phone.findViewById(R.id.code_text)).setText(code);
        settle(6);
        // The formatted "+7 900 765-43-21" ends up stored at the stub as the digits "79007654321".
        assertEquals("79007654321", sStub.getStore().getAccount(LOGIN).phone);
        assertEquals("79007654321", ru.pelraro.mailapp.AccountPhoneSettingsActivity.getPhone(phone, LOGIN));
        assertEquals(phone.getString(R.string.phone_changed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBetaBuildTheServerNamesIsKept() throws Exception {
        // The expiry is 86400 s, one day, after the current Unix time in seconds.
        sStub.setBetaState(25916, System.currentTimeMillis() / 1000 + 86400);
        sStub.setConfiguration("{\"config_v\":\"2\",\"config\":{\"beta_channel_enabled\":true}}");
        try {
            Activity settings = openSettings();
            ru.pelraro.util.BetaStateProvider beta = ru.pelraro.utils.Locator.from(settings).locate(ru.pelraro.util.BetaStateProvider.class);
            // The state comes with the server's answers, which a busy machine gives later.
            for (int i = 0; i < 600 && !beta.isBetaVersion(settings); i++) {
                settle(1);
            }
            assertTrue(beta.isBetaVersion(settings));
        } finally {
            // The stub is shared, so its configuration is put back even when the test fails.
            sStub.setConfiguration("{\"config_v\":\"1\",\"config\":{}}");
        }
    }

    @Test
    public void aPinIsSetOnlyWhenItIsRepeated() throws Exception {
        clickRow(openSettings(), "pin_protection");
        Activity protection = follow();
        clickRow(protection, "app_protection_pin_enabled");
        Activity set = follow();
        for (String pin : new String[]{"1234", "5678"}) {
            typePin(set, pin);
        }
        // Two different PINs in a row do not turn protection on.
        assertTrue(!ProtectionSettingsActivity.isPinEnabled(set));
        typePin(set, "1234");
        typePin(set, "1234");
        // Seventy rounds give 35 s of fake time for the PIN to be saved.
        settle(70);
        assertTrue(ProtectionSettingsActivity.isPinEnabled(set));
    }

    private static void typePin(Activity activity, String pin) throws InterruptedException {
        int[] digits = {R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
                R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9};
        for (char c : pin.toCharArray()) {
            // c - '0' turns the digit character into an index, so '7' presses button7; the PIN
            // must hold only the digits 0 to 9.
            activity.findViewById(digits[c - '0']).performClick();
            settle(1);
        }
        settle(3);
    }
}
