/*
 * Robolectric tests that drive the main mail list of an account with threads turned off. Each test
 * gets a fresh login on a MailServiceStub that is started once for the class. startStub creates
 * the first account, and close creates the next one after tearing the screen down, so addAccount
 * runs once before every test. openMainScreen runs the splash screen, catches the intent it starts
 * and builds SlideStackActivity from it. The helpers find views by walking the view tree for text,
 * and they move time forward by idling the main looper in 500 ms steps, each followed by a short
 * real sleep so work on other threads can finish.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.lang.reflect.Field;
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
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.contact.Contact;

/**
 * The main screen with threads off, signed in against the stand-in: a pull to refresh after
 * scrolling to the end, a change synced after a flag, spam from the read screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class ListRefreshTest {

    /** Each test signs in with an account of its own: the app's caches outlive one test's application. */
    private static int sAccounts;
    /**
     * Login of the current test's account; addAccount sets it, and openMainScreen, inbox and the
     * stub calls read it.
     */
    private static String sLogin;
    private static MailServiceStub stub;

    /**
     * The SlideStackActivity that openMainScreen built; every view lookup goes through it.
     */
    private Activity mScreen;
    /**
     * Stays null until openMainScreen runs, so close only tears down a screen that was actually
     * built.
     */
    private ActivityController<?> mOpened;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new MailServiceStub().start();
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        // Only runmain.login changes between tests (in addAccount); the password matches the one
        // each stub account is created with.
        System.setProperty("runmain.password", "secret");
        addAccount();
    }

    /** The account the next test signs in with: threads off, two Inbox letters. */
    private static void addAccount() {
        // Pre-increment, so the first login is numbered 1 and every later call yields a login not
        // used before.
        sLogin = "refresh" + (++sAccounts) + "@example.com";
        System.setProperty("runmain.login", sLogin);
        stub.addAccount(sLogin, "secret").options.put("threads", "false");
        // Both letters are moved back from the date deliver gave them, by 20000 and 19000, so
        // Lunch on Friday ends up older than Tickets.
        stub.deliver(sLogin, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Shall we meet at noon?").date -= 20000;
        stub.deliver(sLogin, MailStore.INBOX, "dave@example.com", "Tickets", "Two tickets for Saturday.").date -= 19000;
    }

    @AfterClass
    public static void stopStub() {
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        stub.stop();
    }

    @After
    public void close() {
        // The lifecycle is run in order (pause, stop, destroy) so the screen stops its work before
        // the next test builds its own.
        if (mOpened != null) {
            mOpened.pause().stop().destroy();
        }
        // Creating the next account here means a test that failed midway still leaves a fresh
        // login for the one after it.
        addAccount();
    }

    private void openMainScreen() throws Exception {
        // A false result fails the test here, instead of later as a list that never fills.
        assertTrue(AccountFolders.load(sLogin));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = null;
        // Polls up to 100 rounds of settle(1) for the activity the splash screen starts;
        // getNextStartedActivity yields null until it has started one.
        for (int i = 0; i < 100 && main == null; i++) {
            settle(1);
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // setup takes the activity through create, start and resume with the caught intent.
        mOpened = Robolectric.buildActivity(SlideStackActivity.class, main).setup();
        mScreen = (Activity) mOpened.get();
        runUntil(() -> !texts(recycler()).isEmpty());
    }

    @Test
    public void aPullToRefreshAfterScrollingToTheEndKeepsEveryLetterListed() throws Exception {
        // In seconds, the same unit as the dates given below.
        long now = System.currentTimeMillis() / 1000;
        // 68 notes dated now-10000+i*60, from now-9940 for Note 1 to now-5920 for Note 68; with
        // the two addAccount letters the Inbox holds 70 letters.
        for (int i = 1; i <= 68; i++) {
            stub.deliver(sLogin, MailStore.INBOX, "sender" + i + "@example.org", "Note " + i, "Text " + i).date = now - 10000 + i * 60;
        }
        openMainScreen();
        // Pages the list in until all 70 letters are rows.
        scrollToTheEnd(70);

        // Back at the top, where the letter delivered next will show after the refresh.
        recycler().scrollToPosition(0);
        stub.deliver(sLogin, MailStore.INBOX, "fresh@example.org", "Brand new", "Just arrived.");
        pull();
        runUntil(() -> texts(recycler()).contains("Brand new"));
        // Extra rounds let any later reload after the refresh finish before the rows are counted.
        settle(4);
        // 71 is the 70 letters paged in so far plus Brand new; a refresh that kept only the first
        // page would fail here.
        assertTrue(rows() + " rows", rows() >= 71);
        scrollToTheEnd(71);
        // Lunch on Friday is the oldest letter, so it reappearing at the end proves the tail of
        // the list survived the refresh.
        runUntil(() -> texts(recycler()).contains("Lunch on Friday"));
    }

    @Test
    public void aFlagSyncedWithThreadsOffFailsNoThreadLoad() throws Exception {
        // The stub's own message object; the test later reads its flagged field to see the server
        // state.
        MailStore.Message lunch = inbox("Lunch on Friday");
        openMainScreen();
        openLetter("Lunch on Friday");
        mScreen.findViewById(R.id.mailbox_mailmessage_content_flagged).performClick();
        settle(4);
        pull();
        // The pull sends the queued flag to the server; the wait ends once the stub's message
        // records it.
        runUntil(() -> lunch.flagged);
        settle(6);
        // Every captured log line is checked, and one that mentions both ThreadLoadCommand and
        // failed fails the test with that line as its message.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertTrue(item.msg, !(item.msg.contains("ThreadLoadCommand") && item.msg.contains("failed")));
        }
    }

    @Test
    public void spamFromTheReadScreenNamesASenderOfTheAddressBook() throws Exception {
        MailStore.Message tickets = inbox("Tickets");
        // Stored under the signed-in login, so the read screen can find this sender in that
        // account's address book.
        MailContentProvider.getDao(RuntimeEnvironment.getApplication(), Contact.class)
                .create(new Contact("dave@example.com", "Dave", sLogin));
        openMainScreen();
        openLetter("Tickets");
        assertTrue(shadowOf(mScreen).clickMenuItem(R.id.toolbar_mailview_action_spam));
        // The fragment tagged MarkSpam can exist before its dialog does, so the wait checks both.
        runUntil(() -> spamDialog() != null && spamDialog().getDialog() != null);
        assertTrue(texts(spamDialog().getDialog().getWindow().getDecorView()).toString(),
                texts(spamDialog().getDialog().getWindow().getDecorView()).contains("Messages from dave@example.com will move to Spam"));
        // The positive button is found on either AlertDialog class, whichever one the fragment
        // built.
        android.app.Dialog confirm = spamDialog().getDialog();
        (confirm instanceof android.support.v7.app.AlertDialog ? ((android.support.v7.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE)
                : ((android.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE)).performClick();
        settle(4);
        pull();
        // Confirming spam takes effect on the server only after the refresh; the stub's message
        // must end up in the Spam folder.
        runUntil(() -> tickets.folderId == MailStore.SPAM);
    }

    private DialogFragment spamDialog() {
        // Returns null while no fragment tagged MarkSpam is attached.
        return (DialogFragment) ((FragmentActivity) mScreen).getSupportFragmentManager().findFragmentByTag("MarkSpam");
    }

    private static MailStore.Message inbox(String subject) {
        // get() throws if no Inbox letter has exactly that subject.
        return stub.getStore().messagesIn(stub.getStore().getAccount(sLogin), MailStore.INBOX).stream()
                .filter(m -> m.subject.equals(subject)).findFirst().get();
    }

    private RecyclerView recycler() {
        // Looked up inside mail_fragment_frame, so only the letter list's recycler is returned and
        // no other recycler on the screen.
        return (RecyclerView) mScreen.findViewById(R.id.mail_fragment_frame).findViewById(R.id.recycler_view);
    }

    private int rows() {
        // Counts adapter items, not the rows that are laid out, so letters scrolled out of view
        // still count.
        return recycler().getAdapter().getItemCount();
    }

    /** Taps the letter's row in the list; it opens beside the list. */
    private void openLetter(String subject) throws Exception {
        // Only rows that are laid out are searched, and every one of them showing the subject is
        // clicked.
        for (int i = 0; i < recycler().getChildCount(); i++) {
            if (texts(recycler().getChildAt(i)).contains(subject)) {
                recycler().getChildAt(i).findViewById(R.id.container).performClick();
            }
        }
        // The flag control appears once the letter's screen is built.
        runUntil(() -> mScreen.findViewById(R.id.mailbox_mailmessage_content_flagged) != null);
        settle(4);
    }

    /** As a finger scrolling to the end until the list holds that many rows: its decoration asks for more. */
    private void scrollToTheEnd(int rows) throws Exception {
        // Up to 20 rounds, each scrolling to the current last row and drawing it.
        for (int i = 0; i < 20 && rows() < rows; i++) {
            recycler().scrollToPosition(rows() - 1);
            settle(2);
            // Drawing onto a 480x800 bitmap makes the list's item decorations run, which is where
            // the next page is asked for.
            recycler().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            settle(4);
        }
        // The message gives the row count that was actually reached.
        assertTrue(rows() + " rows", rows() >= rows);
        recycler().scrollToPosition(rows() - 1);
        settle(2);
    }

    private void pull() throws Exception {
        SwipeRefreshLayout pull = find(mScreen.getWindow().getDecorView(), SwipeRefreshLayout.class);
        // The listener is read from the private mListener field, because setRefreshing(true) shows
        // the spinner but does not call the listener itself.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is set first and the listener called after, in the same order as a real
        // swipe.
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 600 rounds of settle(1), about 300 s of looper time and at least 60 s of real
        // sleep, then one final check.
        for (int i = 0; i < 600 && !done.call(); i++) {
            settle(1);
        }
        assertTrue("timed out", done.call());
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // Runs the main looper's tasks that fall due within the next 500 ms; the real sleep
            // then lets background threads progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    private static <V> V find(View view, Class<V> type) {
        // Depth-first in child order, returning the first match, which can be the view itself, or
        // null when nothing matches.
        if (type.isInstance(view)) {
            return (V) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Empty texts are skipped; a parent's text comes before its children's, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
