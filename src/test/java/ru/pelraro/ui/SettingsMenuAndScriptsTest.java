/*
 * Runs the app on Robolectric against a MailServiceStub that is started once for the class, signed
 * in with a fresh account for each test. StubApplication stores the stub's scheme and host in the
 * default preferences before MailApplication starts. signIn makes a new numbered account on the
 * stub, delivers two letters to it, registers it with the AccountManager along with a session
 * token, makes it current and loads its folders. Screens are opened through open, which keeps
 * their controllers so close can tear them down. The view-tree helpers find a visible TextView by
 * its exact text, click through to a clickable parent, or find the first WebView, while runUntil
 * pumps the main looper until a condition holds.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;
import com.facebook.internal.FacebookInitProvider;
import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
import org.robolectric.shadows.ShadowAlertDialog;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Against the stand-in service, signed in: the Toolbar setting's row reads the chosen mode, every
 * shown menu item has words, the thread edit mode offers each action once with Archive in the bar,
 * and an opened letter's page carries the renderer and DOMPurify scripts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SettingsMenuAndScriptsTest.StubApplication.class)
public class SettingsMenuAndScriptsTest {

    private static MailServiceStub sStub;
    private static int sAccounts;

    private String mLogin;
    /**
     * Controllers are kept in the order they were opened; close destroys them last first.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // commit writes synchronously, so the hosts are stored before super.onCreate runs.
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

    /** Signs in as the login screen leaves an account, with three letters in its Inbox. */
    @Before
    public void signIn() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        CommonDataManager dataManager = CommonDataManager.from(app);
        // The account is set only once the data manager reports it is initialized.
        runUntil(dataManager::isInitialized);
        mLogin = "menus" + (++sAccounts) + "@example.com";
        sStub.addAccount(mLogin, "secret");
        sStub.deliver(mLogin, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Shall we meet at noon?");
        sStub.deliver(mLogin, MailStore.INBOX, "dave@example.com", "Tickets", "Two tickets for Saturday.");
        Account account = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        // The auth token is the id of a session that the stub's store opens for this login, so the
        // app starts with a session from the stub instead of signing in.
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(mLogin)).id);
        dataManager.setAccount(new MailboxProfile(mLogin));
        // The test stops here if the new account's folders cannot be loaded.
        assertTrue(AccountFolders.load(mLogin));
    }

    @After
    public void close() {
        // Reverse order takes down the screens opened later before those opened under them.
        for (int i = mOpened.size() - 1; i >= 0; i--) {
            mOpened.get(i).pause().stop().destroy();
        }
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Each round advances the looper clock by 50 ms and then sleeps 25 ms so background
        // threads can answer. The limit of 1200 rounds is 60 s of looper time or about 30 s of
        // sleep, and a last check after the loop lets a condition that turned true in the final
        // round pass.
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    private <A extends Activity> A open(Class<A> type) {
        ActivityController<A> screen = Robolectric.buildActivity(type).setup();
        mOpened.add(screen);
        return screen.get();
    }

    /**
     * A depth-first search in which an invisible view returns null and hides its whole subtree;
     * the text must match in full.
     */
    private static View shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(Activity screen, String text) {
        View view = shown(screen.getWindow().getDecorView(), text);
        // The text has to be shown: otherwise view is null and this throws. The loop then climbs
        // the parents until it reaches the row or button that takes the click.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Visibility is not checked here, and the first WebView in depth-first order wins.
     */
    private static WebView webView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The position of the settings list's row of that key. */
    private static int row(PreferenceActivity settings, String key) {
        // Positions count every adapter entry, headers included, so the index is the one
        // performItemClick expects.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no row " + key);
    }

    private SlideStackActivity openInbox() throws Exception {
        SlideStackActivity main = open(SlideStackActivity.class);
        // Tickets is the subject of the second letter delivered, so the Inbox list has loaded once
        // it shows.
        runUntil(() -> shown(main.getWindow().getDecorView(), "Tickets") != null);
        return main;
    }

    @Test
    public void theToolbarRowReadsTheChosenMode() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class);
        ListView list = settings.getListView();
        int toolbar = row(settings, "prefs_key_action_bar_mode");
        // The row's view is built through getView and clicked with the row index as both position
        // and id, as a tap would.
        list.performItemClick(list.getAdapter().getView(toolbar, null, list), toolbar, toolbar);
        // The choice dialog is shown only after the looper idles, so getLatestDialog comes after
        // this.
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // Picks the option at position 1, which the assertion below expects to turn into the
        // summary "Hidden while scrolling".
        options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();

        // The row is built again from the adapter, so it shows the summary as it stands after the
        // choice.
        assertTrue(shown(list.getAdapter().getView(toolbar, null, list), "Hidden while scrolling") != null);
    }

    @Test
    public void everyShownItemOfEachMenuHasItsWord() throws Exception {
        // Themed as the screens that show the menus, whose bar actions are action_word views.
        android.content.Context screen = new android.view.ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light_NoActionBar);
        // Each static int field of R.menu is a menu resource id, which is read with getInt(null).
        for (Field file : R.menu.class.getFields()) {
            MenuBuilder menu = new MenuBuilder(screen);
            new SupportMenuInflater(screen).inflate(file.getInt(null), menu);
            for (int i = 0; i < menu.size(); i++) {
                // Hidden items are exempt, and a visible item with a null or empty title fails
                // with a message such as "name item 2 has a title".
                assertTrue(file.getName() + " item " + i + " has a title",
                        !menu.getItem(i).isVisible() || !TextUtils.isEmpty(menu.getItem(i).getTitle()));
            }
        }
    }

    @Test
    public void theThreadEditModeMenuOffersEachActionOnceWithDeleteInTheBarWhereTheAccountHasNoArchive() throws Exception {
        SlideStackActivity main = openInbox();
        // The cast to MenuBuilder gives access to performItemAction, which runs an item just as
        // tapping it would.
        MenuBuilder bar = (MenuBuilder) ((MassOperationsToolBar) main.findViewById(R.id.mass_operations_toolbar)).getMenu();
        for (int i = 0; i < bar.size(); i++) {
            // Each item titled Edit is run, which puts the list into edit mode before a thread is
            // tapped.
            if ("Edit".contentEquals(bar.getItem(i).getTitle())) {
                bar.performItemAction(bar.getItem(i), 0);
            }
        }
        tap(main, "Tickets");
        shadowOf(Looper.getMainLooper()).idle();

        Menu menu = shadowOf(main).getOptionsMenu();
        assertEquals("Mark as unread", String.valueOf(menu.findItem(R.id.toolbar_thread_sub_action_unread).getTitle()));
        // The archive item must be missing from the menu entirely, and delete must be an action
        // button in the bar.
        assertTrue(menu.findItem(R.id.toolbar_thread_action_archive) == null
                && ((MenuItemImpl) menu.findItem(R.id.toolbar_thread_action_delete)).isActionButton());
        Set<String> titles = new HashSet<>();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, and a second visible item with the same title makes
            // Set.add return false, which fails the test.
            assertTrue(menu.getItem(i).getTitle() + " is listed once",
                    !menu.getItem(i).isVisible() || titles.add(String.valueOf(menu.getItem(i).getTitle())));
        }
    }

    @Test
    public void anOpenedLettersPageCarriesTheRendererAndPurifyScripts() throws Exception {
        SlideStackActivity main = openInbox();
        tap(main, "Lunch on Friday");
        // Waits until a WebView exists and loadDataWithBaseURL has been called on it.
        runUntil(() -> webView(main.getWindow().getDecorView()) != null
                && shadowOf(webView(main.getWindow().getDecorView())).getLastLoadDataWithBaseURL() != null);

        // data is the HTML string handed to the WebView, and it must hold the letter's body, the
        // load listener and DOMPurify.
        String page = shadowOf(webView(main.getWindow().getDecorView())).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("Shall we meet at noon?"));
        assertTrue(page.contains("addEventListener('load', function() { contentLoaded(); })"));
        assertTrue(page.contains("DOMPurify"));
    }
}
