/*
 * Drives the app's main screen under Robolectric against a mail service stub that is started once
 * for the class. It checks that the edit mode's thread actions change the list at once and reach
 * the stub's store with a pull to refresh. Each test opens the screen through the splash activity,
 * acts on rows found by their text, and then waits with runUntil, which lets the main looper run
 * in half-second steps until a condition holds. The helpers read mScreen, so openMainScreen must
 * run before any of them. After each test, close destroys the activity and adds a fresh account,
 * so the next test signs in with its own login and its own three letters.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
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
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.cmd.CommandDescriptor;
import ru.pelraro.mailbox.cmd.CommandExecutorHolder;
import ru.pelraro.mailbox.cmd.Priority;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.util.push.MailMessagingService;

/**
 * The main screen of an account with threads on (the default): the edit mode's actions on threads
 * reach the list at once and the server with the next sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class ThreadsEditModeTest {

    /** Each test signs in with an account of its own: the app's caches outlive one test's application. */
    private static int sAccounts;
    /**
     * The login of the newest account. addAccount sets it together with the runmain.login
     * property, so the next sign-in and letter() both use it.
     */
    private static String sLogin;
    /**
     * Shared by every test in the class: started in startStub and stopped in stopStub.
     */
    private static MailServiceStub stub;

    private SlideStackActivity mScreen;
    /**
     * Null until openMainScreen runs. JUnit makes a new instance for each test, so this is null
     * again at the start of every test, and close skips the teardown when a test failed before
     * opening the screen.
     */
    private ActivityController<?> mOpened;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new MailServiceStub().start();
        // The stub's scheme, host and the sign-in password go into runmain.* properties before the
        // first account is added; addAccount then sets the login.
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        System.setProperty("runmain.password", "secret");
        addAccount();
    }

    /** The account each test signs in with: three Inbox letters, each a thread of its own. */
    private static void addAccount() {
        // The counter makes each login unique: threads1, then threads2, and so on for each call.
        sLogin = "threads" + (++sAccounts) + "@example.com";
        System.setProperty("runmain.login", sLogin);
        stub.addAccount(sLogin, "secret");
        // The dates are pushed back by 120 and 60, so the three letters differ in time and Tickets
        // keeps the latest date.
        stub.deliver(sLogin, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Shall we meet at noon?").date -= 120;
        stub.deliver(sLogin, MailStore.INBOX, "carol@example.net", "Quarterly report", "The report is attached.").date -= 60;
        stub.deliver(sLogin, MailStore.INBOX, "dave@example.com", "Tickets", "Two tickets for Saturday.");
    }

    @AfterClass
    public static void stopStub() {
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        stub.stop();
    }

    @After
    public void close() {
        // Runs the lifecycle down in order: pause, stop, destroy.
        if (mOpened != null) {
            mOpened.pause().stop().destroy();
        }
        // Adding the account here, after every test, keeps one test's changes on the stub from
        // reaching the next test.
        addAccount();
    }

    private void openMainScreen() throws Exception {
        // The test fails here, before anything starts, if AccountFolders.load returns false.
        assertTrue(AccountFolders.load(sLogin));
        // The splash screen starts the main screen by itself. The loop polls the application for
        // that intent up to 100 times, with one settle round each, which is at most 100 × 100 ms
        // of real sleep.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = null;
        for (int i = 0; i < 100 && main == null; i++) {
            settle(1);
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The main screen is built from the splash screen's own intent, so it opens with whatever
        // extras the app put there.
        mOpened = Robolectric.buildActivity(SlideStackActivity.class, main).setup();
        mScreen = (SlideStackActivity) mOpened.get();
        // Once Tickets shows, the first load of the list is done.
        runUntil(() -> list().contains("Tickets"));
    }

    private List<String> list() {
        // Every visible non-empty text in the mail list's frame, in view-tree order, so subjects
        // and snippets can both be matched.
        return texts(mScreen.findViewById(R.id.mail_fragment_frame), new ArrayList<>());
    }

    /**
     * The stub's own record of the Inbox letter; tests read its fields after a sync to see what
     * reached the server. get() throws if no Inbox letter has this subject, so the record must be
     * fetched before the letter moves.
     */
    private MailStore.Message letter(String subject) {
        return stub.getStore().messagesIn(stub.getStore().getAccount(sLogin), MailStore.INBOX).stream()
                .filter(m -> m.subject.equals(subject)).findFirst().get();
    }

    /** The list's row showing the subject, or null. */
    private View row(String subject) {
        // Only rows the RecyclerView has laid out are its children, so a row scrolled off screen
        // also yields null.
        RecyclerView rows = (RecyclerView) mScreen.findViewById(R.id.mail_fragment_frame).findViewById(R.id.recycler_view);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i), new ArrayList<>()).contains(subject)) {
                return rows.getChildAt(i);
            }
        }
        return null;
    }

    private boolean rowShows(String subject, int indicator) {
        // When no row shows the subject, row() is null and this throws. Inside runUntil the
        // exception ends the wait at once instead of retrying.
        return row(subject).findViewById(indicator).getVisibility() == View.VISIBLE;
    }

    /** Taps the row: in edit mode it is chosen, otherwise its letter opens beside the list and is stored. */
    private void tapRow(String subject) throws Exception {
        row(subject).findViewById(R.id.container).performClick();
    }

    private void overflow(String title) {
        // Checks every item and keeps the last one whose title matches. performItemAction then
        // runs it as a tap would, with flags 0.
        MenuBuilder overflow = (MenuBuilder) ((MassOperationsToolBar) mScreen.findViewById(R.id.mass_operations_toolbar)).getMenu();
        MenuItem item = null;
        for (int i = 0; i < overflow.size(); i++) {
            item = title.contentEquals(overflow.getItem(i).getTitle()) ? overflow.getItem(i) : item;
        }
        overflow.performItemAction(item, 0);
    }

    /** The mass operations bar's Edit, then the thread's row, then the edit mode's action. */
    private void inEditMode(String subject, int action) throws Exception {
        // Edit comes first, so the tap below chooses the row instead of opening its letter.
        overflow("Edit");
        tapRow(subject);
        assertTrue(shadowOf(mScreen).clickMenuItem(action));
        // Two settle rounds let the action's work reach the list before the caller checks it.
        settle(2);
    }

    /** A pull to refresh: the stored changes go to the server, the list is loaded again. */
    private void refresh(Callable<Boolean> reached) throws Exception {
        // A pull while the list is refreshing starts nothing.
        runUntil(() -> !mScreen.getMailsFragment().getDataProvider().isRefreshing());
        // The refresh is started directly, without a swipe gesture.
        mScreen.getMailsFragment().getMessagesController().onRefresh();
        // It waits for both the condition and the end of the refresh, so the next step never
        // starts while the list is still refreshing.
        runUntil(() -> reached.call() && !mScreen.getMailsFragment().getDataProvider().isRefreshing());
    }

    @Test
    public void editModesFlagAndMarkAsReadChangeTheRowsOfThreadsNotStoredAtOnce() throws Exception {
        // Fetched before the screen opens; the same record is checked after the pull.
        MailStore.Message lunch = letter("Lunch on Friday");
        openMainScreen();

        inEditMode("Lunch on Friday", R.id.toolbar_thread_sub_action_flag);
        runUntil(() -> rowShows("Lunch on Friday", R.id.flag));
        // Still in edit mode, the thread still chosen.
        assertTrue(shadowOf(mScreen).clickMenuItem(R.id.toolbar_thread_sub_action_read));
        runUntil(() -> !rowShows("Lunch on Friday", R.id.unread_indicator));

        // The flag and the read mark reach the stub only with this pull.
        refresh(() -> lunch.flagged && !lunch.unread);
        // The untouched Tickets letter shows that both actions applied only to the chosen thread.
        assertTrue(letter("Tickets").unread && !letter("Tickets").flagged);

        // Changed on the server as another device would: the row takes it with the next pull.
        lunch.flagged = false;
        // This holds only if the pull brings in the new letter and also takes the server's cleared
        // flag for the thread's row, instead of keeping the local flag.
        stub.deliver(sLogin, MailStore.INBOX, "bob@example.org", "Re: Lunch on Friday", "Noon works.");
        refresh(() -> list().contains("Noon works.") && !rowShows("Re: Lunch on Friday", R.id.flag));
    }

    @Test
    public void backAfterTheBarsEditWithNothingChosenLeavesEditModeAndTheScreenStays() throws Exception {
        openMainScreen();
        // Edit is pressed with no row chosen. Back must then leave edit mode without closing the
        // screen.
        overflow("Edit");
        settle(2);
        mScreen.onBackPressed();
        settle(2);
        assertFalse(mScreen.isFinishing() || mScreen.getMailsFragment().isInEditMode());
        // Once edit mode is left, the bar's first item reads Edit again.
        MenuBuilder bar = (MenuBuilder) ((MassOperationsToolBar) mScreen.findViewById(R.id.mass_operations_toolbar)).getMenu();
        assertTrue("Edit".contentEquals(bar.getItem(0).getTitle()));
    }

    @Test
    public void twoThreadsChosenStayChosenInEditModeWhenTheScreenIsRecreated() throws Exception {
        openMainScreen();
        // A long click starts edit mode and chooses the row; the second long click adds another
        // row to the choice.
        row("Lunch on Friday").findViewById(R.id.container).performLongClick();
        row("Tickets").findViewById(R.id.container).performLongClick();
        settle(2);
        // Recreating destroys the activity and builds a new one, so mScreen must be fetched again.
        // The old instance is gone.
        mOpened.recreate();
        mScreen = (SlideStackActivity) mOpened.get();
        // The wait ends only when edit mode is restored and the rows are laid out again.
        runUntil(() -> mScreen.getMailsFragment().isInEditMode() && row("Tickets") != null);

        // Flag acts on both restored choices; the assertion below shows the third thread stays
        // unflagged.
        assertTrue(shadowOf(mScreen).clickMenuItem(R.id.toolbar_thread_sub_action_flag));
        runUntil(() -> rowShows("Lunch on Friday", R.id.flag) && rowShows("Tickets", R.id.flag));
        assertFalse(rowShows("Quarterly report", R.id.flag));
        mScreen.onBackPressed();
        settle(2);
        assertFalse(mScreen.isFinishing() || mScreen.getMailsFragment().isInEditMode());
    }

    @Test
    public void readThreadsDeletedAndSpammedLeaveTheListForGoodWithNoDialogLeftAndMarkAllAsReadReachesTheServer() throws Exception {
        MailStore.Message lunch = letter("Lunch on Friday");
        MailStore.Message report = letter("Quarterly report");
        MailStore.Message tickets = letter("Tickets");
        // Read already: opened, they are stored and no read mark waits to be sent.
        lunch.unread = report.unread = false;
        openMainScreen();
        // Tapping each row opens its letter. The wait ends once the app's local database holds
        // exactly one row with that letter's id.
        for (MailStore.Message read : new MailStore.Message[]{lunch, report}) {
            tapRow(read.subject);
            runUntil(() -> MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication())
                    .queryForEq(MailMessage.COL_NAME_ID, read.id).size() == 1);
        }

        inEditMode("Lunch on Friday", R.id.toolbar_thread_action_delete);
        runUntil(() -> !list().contains("Lunch on Friday"));
        inEditMode("Quarterly report", R.id.toolbar_thread_action_spam);
        runUntil(() -> !list().contains("Quarterly report"));
        // The stub must show Lunch in the Trash and the report in Spam. Then both rows must stay
        // gone after the list loads again.
        refresh(() -> lunch.folderId == MailStore.TRASH && report.folderId == MailStore.SPAM);
        assertFalse(list().contains("Lunch on Friday") || list().contains("Quarterly report"));
        // No "Please wait…" is left on screen.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog.isShowing()
                && shown(dialog.getWindow().getDecorView(), mScreen.getString(R.string.operation_is_in_progress)) != null));

        // The button is found by its text anywhere on the screen. Only Tickets is still unread, so
        // its mark on the stub shows that the action reached the server.
        shown(mScreen.getWindow().getDecorView(), "Mark all as read").performClick();
        settle(2);
        refresh(() -> !tickets.unread);
    }

    @Test
    public void aThreadSpammedWithItsReadMarkNotSentYetReachesTheSpamReadAtTheNextSync() throws Exception {
        MailStore.Message report = letter("Quarterly report");
        openMainScreen();

        // Mark as read is pressed first, and spam follows while the same thread is still chosen.
        inEditMode("Quarterly report", R.id.toolbar_thread_sub_action_read);
        // Still in edit mode, the thread still chosen: its read mark waits for the next sync.
        assertTrue(shadowOf(mScreen).clickMenuItem(R.id.toolbar_thread_action_spam));
        runUntil(() -> !list().contains("Quarterly report"));
        // Both the move and the read mark must be on the stub after the pull.
        refresh(() -> report.folderId == MailStore.SPAM && !report.unread);
    }

    @Test
    public void theEditMenuOffersMarkAsSpamInTheInboxAndNotSpamInSpamWhichMovesTheThreadBack() throws Exception {
        // deliver returns the stub's record, which is kept so its folder can be checked at the
        // end.
        MailStore.Message prize = stub.deliver(sLogin, MailStore.SPAM, "win@example.org", "You won", "Claim now.");
        openMainScreen();
        row("Tickets").findViewById(R.id.container).performLongClick();
        settle(2);
        Menu menu = shadowOf(mScreen).getOptionsMenu();
        // In the Inbox the menu offers spam and no unspam; in Spam, below, it is the other way
        // round.
        assertTrue(menu.findItem(R.id.toolbar_thread_action_spam) != null && menu.findItem(R.id.toolbar_thread_action_unspam) == null);
        // Back leaves edit mode before the drawer is used.
        mScreen.onBackPressed();
        chooseInTheDrawer("Spam");
        runUntil(() -> list().contains("You won"));
        row("You won").findViewById(R.id.container).performLongClick();
        settle(2);
        menu = shadowOf(mScreen).getOptionsMenu();
        assertTrue(menu.findItem(R.id.toolbar_thread_action_spam) == null && menu.findItem(R.id.toolbar_thread_action_unspam) != null);
        assertTrue(shadowOf(mScreen).clickMenuItem(R.id.toolbar_thread_action_unspam));
        runUntil(() -> !list().contains("You won"));
        // The stub moves the letter back to the Inbox only with the pull.
        refresh(() -> prize.folderId == MailStore.INBOX);
    }

    @Test
    public void aThreadWithALetterInTheTrashDeletedLeavesTheInbox() throws Exception {
        MailStore.Message tickets = letter("Tickets");
        // A letter titled Re: Tickets sits in the Trash on the stub.
        stub.deliver(sLogin, MailStore.TRASH, "erin@example.com", "Re: Tickets", "Row 5?");
        openMainScreen();
        // The Trash's list stores the thread's row there.
        chooseInTheDrawer("Trash");
        runUntil(() -> list().contains("Re: Tickets"));
        chooseInTheDrawer("Inbox");
        runUntil(() -> list().contains("Tickets"));

        // The delete must take the thread out of the Inbox list, and after the pull the stub must
        // have the Inbox letter in the Trash.
        inEditMode("Tickets", R.id.toolbar_thread_action_delete);
        runUntil(() -> !list().contains("Tickets"));
        refresh(() -> tickets.folderId == MailStore.TRASH);
        assertFalse(list().contains("Tickets"));
    }

    @Test
    public void twoThreadsDeletedInEditModeComeBackToTheInboxWithTheSnackbarsUndo() throws Exception {
        MailStore.Message lunch = letter("Lunch on Friday");
        MailStore.Message tickets = letter("Tickets");
        openMainScreen();
        // Two threads are chosen with long clicks; the delete below acts on both.
        row("Lunch on Friday").findViewById(R.id.container).performLongClick();
        row("Tickets").findViewById(R.id.container).performLongClick();
        assertTrue(shadowOf(mScreen).clickMenuItem(R.id.toolbar_thread_action_delete));
        // The snackbar's text carries the count of threads moved, 2 here.
        runUntil(() -> !list().contains("Tickets") && shown(mScreen.getWindow().getDecorView(), "2 threads moved to Trash") != null);

        shown(mScreen.getWindow().getDecorView(), "Undo").performClick();
        runUntil(() -> list().contains("Lunch on Friday") && list().contains("Tickets"));
        refresh(() -> list().contains("Lunch on Friday") && list().contains("Tickets"));
        // Whether or not the move was sent before the undo, both letters must end up in the Inbox
        // on the stub.
        assertTrue(lunch.folderId == MailStore.INBOX && tickets.folderId == MailStore.INBOX);
    }

    @Test
    public void anEditModeMoveWhoseUndoComesLateOffersItAndItsUndoPutsBothFoldersCountersBack() throws Exception {
        // Adds a fourth folder to the stub; the drawer lists it once the screen opens.
        stub.getStore().addFolder(stub.getStore().getAccount(sLogin), 7, "Projects");
        openMainScreen();
        // The drawer's text before the move; after the undo it must read the same again.
        String before = drawer();
        row("Lunch on Friday").findViewById(R.id.container).performLongClick();
        row("Tickets").findViewById(R.id.container).performLongClick();
        assertTrue(shadowOf(mScreen).clickMenuItem(R.id.toolbar_thread_action_move));
        settle(2);
        // The database answers only after the folder's dialog has gone, so the undo is ready late.
        CountDownLatch held = new CountDownLatch(1);
        // The task waits on the latch until held.countDown() below, or for at most ten seconds.
        CommandExecutorHolder.getInstance().getSingleCommandExecutor("DATABASE").execute(new CommandDescriptor.DefaultCommandDescriptor(),
                Priority.HIGH, () -> held.await(10, TimeUnit.SECONDS));
        // The dialog is found by its fragment tag. The loop climbs from the Projects text up to
        // the AdapterView's own child, so the item click gets the list's row and its position.
        View projects = shown(((DialogFragment) mScreen.getSupportFragmentManager().findFragmentByTag("FOLDER_SELECTION_DIALOG"))
                .getDialog().getWindow().getDecorView(), "Projects");
        while (!(projects.getParent() instanceof AdapterView)) {
            projects = (View) projects.getParent();
        }
        AdapterView<?> folders = (AdapterView<?>) projects.getParent();
        folders.performItemClick(projects, folders.getPositionForView(projects), 0);
        settle(4);
        // The latch is released only after four settle rounds, so the dialog's choice has been
        // handled before the database task moves on.
        held.countDown();
        runUntil(() -> shown(mScreen.getWindow().getDecorView(), "2 threads moved to Projects") != null);
        // List.toString joins the items with ", ", so a folder label followed by its counter reads
        // "Inbox, 1". Three Inbox letters minus the two moved leave 1, and Projects gets 2.
        assertTrue(drawer().contains("Inbox, 1") && drawer().contains("Projects, 2"));

        // The undo must move both rows back and restore every counter to the text saved in before.
        shown(mScreen.getWindow().getDecorView(), "Undo").performClick();
        runUntil(() -> list().contains("Lunch on Friday") && list().contains("Tickets"));
        assertEquals(before, drawer());
    }

    @Test
    public void withAPushedLetterListedBesideTheThreadsSelectAllAndMarkAsReadReachTheServer() throws Exception {
        openMainScreen();
        // The letter is delivered after the screen opens, so the list learns of it only from the
        // push below.
        MailStore.Message pushed = stub.deliver(sLogin, MailStore.INBOX, "erin@example.com", "Garden party", "Bring a hat.");
        // The push payload gives the letter's id, account, folder, sender, subject and date as
        // strings.
        Bundle data = new Bundle();
        data.putString("message_id", pushed.id);
        data.putString("profile_id", sLogin);
        data.putString("folder_id", String.valueOf(pushed.folderId));
        data.putString("sender", pushed.from);
        data.putString("subject", pushed.subject);
        data.putString("timestamp", String.valueOf(pushed.date));
        // The messaging service is built and its onMessageReceived is called directly, with a
        // RemoteMessage made from the bundle.
        Robolectric.buildService(MailMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        runUntil(() -> list().contains("Garden party"));

        // Select all chooses all four rows, including the pushed one.
        overflow("Select all");
        assertTrue(shadowOf(mScreen).clickMenuItem(R.id.toolbar_thread_sub_action_read));
        settle(2);
        // The stub's Inbox count of unread letters reaching zero means all four read marks got
        // there.
        refresh(() -> stub.getStore().unreadIn(stub.getStore().getAccount(sLogin), MailStore.INBOX) == 0);
    }

    /** The drawer's folders with their counters. */
    private String drawer() throws Exception {
        ((DrawerLayout) mScreen.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The drawer is opened without animation, its folder texts are read, and then it is closed
        // again.
        settle(2);
        String folders = texts(mScreen.findViewById(R.id.folder_list), new ArrayList<>()).toString();
        ((DrawerLayout) mScreen.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false);
        return folders;
    }

    /** Taps a folder of the drawer. */
    private void chooseInTheDrawer(String name) throws Exception {
        ((DrawerLayout) mScreen.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // Ten settle rounds give the drawer's folder list time to fill before its rows are
        // searched.
        settle(10);
        AdapterView<?> rows = (AdapterView<?>) mScreen.findViewById(R.id.folder_list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i), new ArrayList<>()).contains(name)) {
                // The row's adapter position and item id go to performItemClick, as a real tap
                // would pass them.
                int position = rows.getPositionForView(rows.getChildAt(i));
                rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
                return;
            }
        }
        // The test fails if no row shows the name.
        throw new AssertionError("no row shows " + name);
    }

    /**
     * Depth-first. A view that is not VISIBLE is skipped together with all its children, so hidden
     * rows and dialogs add nothing.
     */
    private static List<String> texts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    /**
     * Returns the first visible TextView, depth-first, whose text equals the given one exactly, or
     * null if there is none.
     */
    private static TextView shown(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 600 rounds: 300 s of looper time and 60 s of real sleep.
        for (int i = 0; i < 600 && !done.call(); i++) {
            settle(1);
        }
        // The condition is checked once more, so a condition met in the last round still passes.
        assertTrue("timed out", done.call());
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // Moves the main looper's clock 500 ms ahead and runs what became due. The 100 ms
            // sleep gives background threads real time to post their results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }
}
