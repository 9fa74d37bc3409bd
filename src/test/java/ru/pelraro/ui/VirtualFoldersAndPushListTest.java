/*
 * Runs RunMain's application under Robolectric against a MailServiceStub whose address, login and
 * password are passed as runmain.* system properties. Each test uses an account of its own:
 * startStub makes the first and close makes the next. openMainScreen starts the splash screen,
 * follows the intent it starts into SlideStackActivity, and waits for rows. State changes come
 * from taps in the app, from direct edits to MailStore messages, from pushes handed to
 * MailMessagingService, or from a notification action run through MailServiceImpl. The list and
 * drawer are read back as strings by texts, while settle and runUntil advance the main looper and
 * sleep so background work can finish.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
import ru.pelraro.util.push.MailMessagingService;

/**
 * The main screen's lists against the stand-in (threads on unless a test turns them off): the
 * virtual folders after a change made in the app or on the server, a letter opened from one, and
 * letters a push brings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class VirtualFoldersAndPushListTest {

    private static int sAccounts;
    private static String sLogin;
    /**
     * Shared by all tests; one test stops it for a while and restarts it in a finally block.
     */
    private static MailServiceStub stub;

    /**
     * The SlideStackActivity opened by openMainScreen.
     */
    private Activity mScreen;
    /**
     * The controller for that activity, destroyed in close.
     */
    private org.robolectric.android.controller.ActivityController<?> mOpened;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new MailServiceStub().start();
        // The stub's address and the password go in as system properties; addAccount sets the
        // login property.
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        System.setProperty("runmain.password", "secret");
        addAccount();
    }

    /** Each test signs in with an account of its own, holding two Inbox letters. */
    private static void addAccount() {
        // The counter is pre-incremented, so numbering starts at 1.
        sLogin = "lists" + (++sAccounts) + "@example.com";
        System.setProperty("runmain.login", sLogin);
        stub.addAccount(sLogin, "secret");
        // Lowers the stored dates by 120 and by 60, so Lunch on Friday is the older of the two
        // letters.
        stub.deliver(sLogin, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Shall we meet at noon?").date -= 120;
        stub.deliver(sLogin, MailStore.INBOX, "carol@example.net", "Quarterly report", "The report is attached.").date -= 60;
    }

    @AfterClass
    public static void stopStub() {
        // Removes the login and password properties that startStub and addAccount set.
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        stub.stop();
    }

    @After
    public void close() {
        if (mOpened != null) {
            mOpened.pause().stop().destroy();
        }
        // Creates the account the next test will use, so one account is made beyond those the
        // tests use.
        addAccount();
    }

    @Test
    public void aLetterFlaggedOnTheReadScreenIsListedInFlagged() throws Exception {
        openMainScreen();
        tapLetter("Quarterly report");
        // The flag control appears only once the read screen has opened for the tapped letter.
        runUntil(() -> mScreen.findViewById(R.id.mailbox_mailmessage_content_flagged) != null);
        // settle(4) runs 4 × 500 ms = 2 s of looper time.
        settle(4);
        mScreen.findViewById(R.id.mailbox_mailmessage_content_flagged).performClick();
        settle(4);

        chooseInTheDrawer("Flagged");
        runUntil(() -> list().contains("Quarterly report"));
        // Only the flagged letter is listed; the other Inbox letter is not.
        assertTrue(list().toString(), !list().contains("Lunch on Friday"));
    }

    @Test
    public void aStoredLetterFlaggedOnTheServerIsListedInFlagged() throws Exception {
        openMainScreen();
        // Opening Unread first gets both letters loaded in the app before the server-side flag
        // changes.
        chooseInTheDrawer("Unread");
        runUntil(() -> list().contains("Quarterly report"));
        MailStore.Message report = stub.getStore().messagesIn(stub.getStore().getAccount(sLogin), MailStore.INBOX).stream()
                .filter(m -> m.subject.equals("Quarterly report")).findFirst().get();
        // The flag is set in the store directly, so the app can learn of it only by reloading from
        // the stub.
        report.flagged = true;

        chooseInTheDrawer("Flagged");
        runUntil(() -> list().contains("Quarterly report"));
        assertTrue(list().toString(), !list().contains("Lunch on Friday"));

        report.flagged = false;
        ((SlideStackActivity) mScreen).getMailsFragment().getMessagesController().onRefresh();
        runUntil(() -> !list().contains("Quarterly report"));
    }

    @Test
    public void withThreadsOffALetterUnflaggedOnTheServerLeavesFlaggedAndStaysInTheInbox() throws Exception {
        // Threads are turned off for this account before the screen opens.
        stub.getStore().getAccount(sLogin).options.put("threads", "false");
        MailStore.Message lunch = stub.getStore().messagesIn(stub.getStore().getAccount(sLogin), MailStore.INBOX).stream()
                .filter(m -> m.subject.equals("Lunch on Friday")).findFirst().get();
        lunch.flagged = true;
        openMainScreen();
        chooseInTheDrawer("Flagged");
        runUntil(() -> list().contains("Lunch on Friday"));

        lunch.flagged = false;
        ((SlideStackActivity) mScreen).getMailsFragment().getMessagesController().onRefresh();
        runUntil(() -> !list().contains("Lunch on Friday"));
        // settle(10) gives 5 s of looper time for the refresh to finish before the stub goes away.
        settle(10);
        // With the stub stopped, the Inbox can show only what the app already holds, and both
        // letters must still be there.
        stub.stop();
        try {
            chooseInTheDrawer("Inbox");
            settle(20);
            assertTrue(list().toString(), list().contains("Lunch on Friday") && list().contains("Quarterly report"));
        } finally {
            // Restarted in finally, so the stub is running again for later tests even when the
            // assertion fails.
            stub.start();
        }
    }

    @Test
    public void withThreadsOffAPullWithNothingNewTellsTheListOfNoRow() throws Exception {
        stub.getStore().getAccount(sLogin).options.put("threads", "false");
        openMainScreen();
        runUntil(() -> list().contains("Lunch on Friday") && list().contains("Quarterly report"));
        // 20 rounds, 10 s of looper time, let the first load's notifications pass before the
        // observer is registered.
        settle(20);
        // A one-element array, so the anonymous observer can increment the count.
        int[] told = {0};
        // Counts each onChanged call for the mail_message resource during the refresh.
        ResourceObserver observer = new ResourceObserver("mail_message") {
            @Override
            public void onChanged() {
                told[0]++;
            }
        };
        CommonDataManager.from(RuntimeEnvironment.getApplication()).registerObserver(observer);
        ((SlideStackActivity) mScreen).getMailsFragment().getMessagesController().onRefresh();
        settle(20);
        CommonDataManager.from(RuntimeEnvironment.getApplication()).unregisterObserver(observer);
        // A refresh that brings nothing new must send no change notification for messages.
        assertEquals(0, told[0]);
    }

    @Test
    public void aLetterOfAnotherFolderTappedInUnreadOpensOnTheReadScreen() throws Exception {
        // A letter in Sent, from the account to itself, marked unread so that Unread lists it
        // although it is not in the Inbox.
        stub.deliver(sLogin, MailStore.SENT, sLogin, "Filed notes", "Kept.").unread = true;
        openMainScreen();
        chooseInTheDrawer("Unread");
        runUntil(() -> list().contains("Filed notes"));

        tapLetter("Filed notes");
        // shownOutsideTheList skips the list frame, so the subject must be shown by the read
        // screen.
        runUntil(() -> shownOutsideTheList("Filed notes") && mScreen.findViewById(R.id.mailbox_mailmessage_content_flagged) != null);
    }

    @Test
    public void twoLettersPushedWhileTheMainScreenIsShownAreBothListed() throws Exception {
        openMainScreen();
        push(stub.deliver(sLogin, MailStore.INBOX, "erin@example.com", "First push", "One."));
        push(stub.deliver(sLogin, MailStore.INBOX, "frank@example.com", "Second push", "Two."));

        runUntil(() -> list().contains("First push") && list().contains("Second push"));
        // Four rows: the two letters delivered in addAccount plus the two pushed ones.
        assertEquals("the pushed letters beside the two threads", 4, rows().getAdapter().getItemCount());
    }

    @Test
    public void withThreadsOffAPushedLettersCountersAndItsNotificationsDeleteShowInTheDrawer() throws Exception {
        stub.getStore().getAccount(sLogin).options.put("threads", "false");
        openMainScreen();
        push(stub.deliver(sLogin, MailStore.INBOX, "erin@example.com", "First push", "One."));
        runUntil(() -> list().contains("First push"));
        // Each drawer entry is the string form of a row's texts, so "[Inbox, 3]" is the Inbox row
        // with a counter of 3: two letters plus the pushed one.
        assertTrue(drawer().toString(), drawer().contains("[Inbox, 3]"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Takes the first posted notification and, from its actions, the one titled Delete.
        Notification.Action delete = Arrays.stream(shadowOf(manager).getAllNotifications().get(0).actions)
                .filter(action -> "Delete".contentEquals(action.title)).findFirst().get();
        // Runs the action's saved intent on a freshly created MailServiceImpl with start id 1.
        Robolectric.buildService(MailServiceImpl.class, shadowOf(delete.actionIntent).getSavedIntent()).create().startCommand(0, 1);
        // The deleted letter moves: Trash goes to 1 and the Inbox goes back to 2.
        runUntil(() -> drawer().contains("[Trash, 1]"));
        assertTrue(drawer().toString(), drawer().contains("[Inbox, 2]"));
    }

    /** The drawer's folders, each with its counter, as it shows them opened. */
    private List<String> drawer() throws Exception {
        ((DrawerLayout) mScreen.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // 2 s of looper time for the opened drawer to lay out its rows.
        settle(4);
        AdapterView<?> rows = (AdapterView<?>) mScreen.findViewById(R.id.folder_list);
        List<String> folders = new ArrayList<>();
        // Only rows attached to the list are read, so folders scrolled out of view are missing.
        for (int i = 0; i < rows.getChildCount(); i++) {
            folders.add(texts(rows.getChildAt(i)).toString());
        }
        ((DrawerLayout) mScreen.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false);
        return folders;
    }

    /** Hands a new-mail push for the letter to the app's push service, as the system does. */
    private void push(MailStore.Message message) {
        // The push data carries the letter's id, the login as profile, its folder, sender, subject
        // and date, all as strings.
        Bundle data = new Bundle();
        data.putString("message_id", message.id);
        data.putString("profile_id", sLogin);
        data.putString("folder_id", String.valueOf(message.folderId));
        data.putString("sender", message.from);
        data.putString("subject", message.subject);
        data.putString("timestamp", String.valueOf(message.date));
        // Each push builds and creates a new service instance and calls its handler directly.
        Robolectric.buildService(MailMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    private void openMainScreen() throws Exception {
        // Loads the account's folders before the splash screen runs.
        assertTrue(AccountFolders.load(sLogin));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = null;
        // Up to 100 rounds of settle(1), 50 s of looper time, waiting for the splash screen to
        // start its next activity.
        for (int i = 0; i < 100 && main == null; i++) {
            settle(1);
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The main screen is built from the intent the splash screen started, extras included.
        mOpened = Robolectric.buildActivity(SlideStackActivity.class, main).setup();
        mScreen = (Activity) mOpened.get();
        // Returns only when at least one text shows in the mail list.
        runUntil(() -> !list().isEmpty());
    }

    private List<String> list() {
        // Every non-empty text in the mail fragment's frame, in depth-first order, shown or not.
        return texts(mScreen.findViewById(R.id.mail_fragment_frame));
    }

    private RecyclerView rows() {
        return (RecyclerView) mScreen.findViewById(R.id.mail_fragment_frame).findViewById(R.id.recycler_view);
    }

    private void tapLetter(String subject) {
        // Looks only at attached rows and taps the container of the first row whose texts include
        // the subject.
        RecyclerView rows = rows();
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(subject)) {
                rows.getChildAt(i).findViewById(R.id.container).performClick();
                return;
            }
        }
        // The failure message lists what the frame does show.
        throw new AssertionError("no row shows " + subject + ": " + list());
    }

    /** Taps a folder of the drawer, scrolled to its end, where the virtual folders are (to its top for the Inbox). */
    private void chooseInTheDrawer(String name) throws Exception {
        ((DrawerLayout) mScreen.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // 5 s of looper time for the drawer to open and fill.
        settle(10);
        AdapterView<?> rows = (AdapterView<?>) mScreen.findViewById(R.id.folder_list);
        // Jumps to the first row for the Inbox and to the last row for every other name; the check
        // below looks only at rows attached after that jump.
        rows.setSelection(name.equals("Inbox") ? 0 : rows.getCount() - 1);
        settle(4);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(name)) {
                // Once the list has scrolled, a child's index is not its adapter position, so the
                // position is taken from the view.
                int position = rows.getPositionForView(rows.getChildAt(i));
                // The click passes the row's real item id, as a user tap would.
                rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no row shows " + name + ": " + texts(rows));
    }

    /** Whether a shown text view outside the list (the read screen's) reads the text. */
    private boolean shownOutsideTheList(String text) {
        // Matches the text exactly, not as a substring.
        List<TextView> views = new ArrayList<>();
        collect(mScreen.getWindow().getDecorView(), views);
        for (TextView view : views) {
            if (view.getText().toString().equals(text)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(View view, List<TextView> out) {
        // Skips hidden views and the whole mail fragment frame, so the list's own rows never
        // match.
        if (!view.isShown() || view.getId() == R.id.mail_fragment_frame) {
            return;
        }
        if (view instanceof TextView) {
            out.add((TextView) view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Leaves out empty texts but not hidden views.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 600 rounds of settle(1): 300 s of looper time and 60 s of sleep in the worst case,
        // then one final check.
        for (int i = 0; i < 600 && !done.call(); i++) {
            settle(1);
        }
        assertTrue("timed out", done.call());
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // Each round runs 500 ms of looper time and sleeps 100 ms, so settle(4) is 2 s virtual
            // and 0.4 s real.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }
}
