/*
 * Exercises search under Robolectric against one MailServiceStub shared by the class, with a new
 * signed-in stub account for each test. Each test delivers letters, sends an ACTION_SEARCH intent
 * from the application and builds the screen it resolves to with follow. follow also builds the
 * read screen and the sender search that later taps start. Results are read as the subjects of the
 * list's laid-out rows, and queries are changed by typing into the visible query field and firing
 * its search editor action. Every screen built is kept in sOpened and destroyed after each test.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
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
import org.robolectric.annotation.Config;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * Search against the stand-in service, signed in: a query asked for on the main screen lists the
 * matching letter, an empty query changes nothing, the letter opens on the search's read screen,
 * and its sender's letters are searched from the sender's address there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SearchScreenTest.StubApplication.class)
public class SearchScreenTest {

    /**
     * Static because StubApplication.onCreate reads it as each test's application is created.
     */
    private static MailServiceStub sStub;
    private static int sAccounts;

    private String mLogin;

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // Committed before super.onCreate so the application's start-up reads the stub's
            // scheme and host.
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

    /** Signs in as the login screen leaves an account. */
    @Before
    public void signIn() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        CommonDataManager dataManager = CommonDataManager.from(app);
        // The account is set only once the data manager is initialised.
        runUntil(dataManager::isInitialized);
        mLogin = "searcher" + (++sAccounts) + "@example.com";
        sStub.addAccount(mLogin, "secret");
        Account account = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(mLogin)).id);
        dataManager.setAccount(new MailboxProfile(mLogin));
        // Waits until the mailbox context exists and carries a profile, after setAccount.
        runUntil(() -> dataManager.getMailboxContext() != null && dataManager.getMailboxContext().getProfile() != null);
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
     * Reads only the list's current children, the rows laid out now, in child order; a child
     * without a subject view is skipped.
     */
    private static List<String> rows(Activity search) {
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler_view);
        List<String> subjects = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView subject = (TextView) list.getChildAt(i).findViewById(R.id.subject);
            if (subject != null) {
                subjects.add(subject.getText().toString());
            }
        }
        return subjects;
    }

    /**
     * Keeps walking after a match and returns the last visible match in depth-first order: if a
     * view and one of its descendants both match, the descendant wins.
     */
    private static View lastShown(View view, String text) {
        View found = null;
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            found = view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View inChild = lastShown(((ViewGroup) view).getChildAt(i), text);
                found = inChild != null ? inChild : found;
            }
        }
        return found;
    }

    /**
     * Climbs to the nearest clickable ancestor and stops at the root, which it returns even when
     * not clickable, since the root's parent is not a View.
     */
    private static View clickable(View view) {
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Opens the screen the app asked for last, resolving an action as the system does. */
    private static Activity follow() throws Exception {
        // Fails the test when nothing was started.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        // The class name comes from resolveActivity, so explicit and implicit intents are both
        // handled.
        String name = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(name);
        // The newest screen goes to index 0, so get(0) is the one just built.
        sOpened.add(0, Robolectric.buildActivity(screen, new Intent(next).setClassName(RuntimeEnvironment.getApplication(), name)).setup());
        return sOpened.get(0).get();
    }

    /**
     * Static but cleared after every test, so it never holds a screen from an earlier test.
     */
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> sOpened = new java.util.ArrayList<>();

    /** The screens close, so a search still running calls back none of them in a later test. */
    @After
    public void close() {
        // Each screen goes through pause, stop and destroy, then the list is emptied.
        for (org.robolectric.android.controller.ActivityController<?> screen : sOpened) {
            screen.pause().stop().destroy();
        }
        sOpened.clear();
    }

    @Test
    public void aQueryListsTheLetterWhichOpensAndItsSendersLettersAreFoundFromThere() throws Exception {
        // Two letters from one sender and one from another: the query matches one subject, the
        // sender's search two.
        sStub.deliver(mLogin, MailStore.INBOX, "carol@example.net", "Quarterly report", "The report is attached.");
        sStub.deliver(mLogin, MailStore.INBOX, "carol@example.net", "Holiday photos", "From the lake.");
        sStub.deliver(mLogin, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Shall we meet at noon?");
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();

        // The main screen's search (Activity.onSearchRequested) goes to the app's default
        // searchable screen, which the system hands the typed text.
        String searchable = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable");
        // The manifest's default searchable must name SearchActivity, the screen the main screen's
        // search reaches.
        assertEquals(SearchActivity.class.getName(), searchable);
        // Sent from the application context, which needs FLAG_ACTIVITY_NEW_TASK; setPackage keeps
        // resolution inside the app.
        app.startActivity(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()).putExtra(SearchManager.QUERY, "report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity search = follow();
        runUntil(() -> rows(search).size() == 1);
        assertEquals("Quarterly report", rows(search).get(0));

        // The query field is found by the text the intent carried.
        AutoCompleteTextView query = (AutoCompleteTextView) lastShown(search.getWindow().getDecorView(), "report");
        query.setText("");
        // An empty query is submitted through the search editor action, as the keyboard's search
        // key does.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // After 2 s of looper time the list must still hold exactly the earlier result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("[Quarterly report]", rows(search).toString());

        clickable(lastShown(search.getWindow().getDecorView(), "Quarterly report")).performClick();
        Activity read = follow();
        // A result opened from search must land on ReadSearchActivity.
        assertEquals(ReadSearchActivity.class, read.getClass());
        runUntil(() -> lastShown(read.getWindow().getDecorView(), "carol@example.net") != null);

        View sender = lastShown(read.getWindow().getDecorView(), "carol@example.net");
        // Climbs to the long-clickable ancestor of the sender's address.
        while (!sender.isLongClickable()) {
            sender = (View) sender.getParent();
        }
        sender.performLongClick();
        // The long click opens a popup; the shadow application keeps the latest one.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        clickable(lastShown(popup.getContentView(), "Find letters")).performClick();
        Activity fromSender = follow();
        // The sender search must list exactly the two letters from that sender.
        runUntil(() -> rows(fromSender).size() == 2);
        assertTrue(rows(fromSender).contains("Quarterly report"));
        assertTrue(rows(fromSender).contains("Holiday photos"));
    }

    @Test
    public void aQueryWithACapitalOrOfTwoWordsListsItsLetters() throws Exception {
        sStub.deliver(mLogin, MailStore.INBOX, "erin@example.com", "Trip plans", "Where shall we go?");
        sStub.deliver(mLogin, MailStore.INBOX, "carol@example.net", "Quarterly report", "The report is attached.");
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        // A capitalised query must find the matching subject.
        app.startActivity(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()).putExtra(SearchManager.QUERY, "Trip").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity search = follow();
        runUntil(() -> rows(search).size() == 1);
        assertEquals("[Trip plans]", rows(search).toString());

        AutoCompleteTextView query = (AutoCompleteTextView) lastShown(search.getWindow().getDecorView(), "Trip");
        // A lower-case two-word query must still match the capitalised subject.
        query.setText("quarterly report");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        runUntil(() -> rows(search).contains("Quarterly report"));
        // Only the second query's letter may remain; the earlier result must be gone.
        assertEquals("[Quarterly report]", rows(search).toString());
    }

    /** Draws the list; whether its decoration drew the empty view ("Nothing found") on it. */
    private static boolean nothingFoundDrawn(Activity search) {
        // Drawing onto a 480 by 800 bitmap runs the list's decorations, which set the tag read
        // next.
        RecyclerView list = (RecyclerView) search.findViewById(R.id.recycler_view);
        list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        // A null tag, left by a decoration that never ran, would throw when unboxed.
        return (Boolean) list.getTag(R.id.mails_recycler_tag_key);
    }

    @Test
    public void nothingFoundIsDrawnOverASearchWithoutResultsOnly() throws Exception {
        sStub.deliver(mLogin, MailStore.INBOX, "carol@example.net", "Quarterly report", "The report is attached.");
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        app.startActivity(new Intent(Intent.ACTION_SEARCH).setPackage(app.getPackageName()).putExtra(SearchManager.QUERY, "report").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity search = follow();
        runUntil(() -> rows(search).size() == 1);
        // With one result on the list, nothing-found must not be drawn.
        assertFalse(nothingFoundDrawn(search));

        AutoCompleteTextView query = (AutoCompleteTextView) lastShown(search.getWindow().getDecorView(), "report");
        // A query expected to match no letter: the rows empty first, then the empty view must be
        // drawn.
        query.setText("zzqx");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        runUntil(() -> rows(search).isEmpty());
        assertTrue(nothingFoundDrawn(search));
    }
}
