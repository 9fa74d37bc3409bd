/*
 * Robolectric tests that drive the main screen and the screens reached from it, against a
 * MailServiceStub started once for the class. They cover the folder list and the drawer, the
 * Unread and With attachments folders, adding and deleting folders, a folder with a password,
 * sending a draft, paging, refresh, recreation, and adding, switching, signing out of and deleting
 * accounts. Each test gets a fresh login: addAccount runs in startStub and then in close after
 * every test. A test's outcome is checked both on screen, by text found in view trees, and on the
 * stub's store. Helpers tap adapter rows, press the positive buttons of dialogs and move the main
 * looper forward in 500 ms steps with short real sleeps.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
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
import org.robolectric.annotation.Config;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The main screen signed in against the stand-in (the start command's sign-in): the list and the
 * drawer as the first commit builds them, and the accounts' jobs reached from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class MainScreenTest {

    /** Each test signs in with an account of its own: the app's caches outlive one test's application. */
    private static int sAccounts;
    /**
     * Login of the current test's account; addAccount sets it, and the helpers and tests read it.
     */
    private static String sLogin;
    private static MailServiceStub stub;

    /**
     * The main screen; recreatedAsARotation... reassigns it, because recreate builds a new
     * instance.
     */
    private Activity mScreen;
    /**
     * Null until openMainScreen runs, so close only tears down a screen that exists.
     */
    private org.robolectric.android.controller.ActivityController<?> mOpened;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new MailServiceStub().start();
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        // Every stub account is created with this password; only runmain.login changes between
        // tests.
        System.setProperty("runmain.password", "secret");
        addAccount();
    }

    /** The account each test signs in with (at the application's start) holds two Inbox messages and one sent one. */
    private static void addAccount() {
        // Pre-increment gives logins numbered from 1, a new one on every call.
        sLogin = "main" + (++sAccounts) + "@example.com";
        System.setProperty("runmain.login", sLogin);
        stub.addAccount(sLogin, "secret").phone = "+79991234567";
        // Lunch on Friday is moved 60 further back than Quarterly report, so it is the older of
        // the two Inbox letters.
        stub.deliver(sLogin, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Shall we meet at noon?").date -= 120;
        stub.deliver(sLogin, MailStore.INBOX, "carol@example.net", "Quarterly report", "The report is attached.").date -= 60;
        // The sent letter's sender is the account's own login.
        stub.deliver(sLogin, MailStore.SENT, sLogin, "Minutes sent", "As agreed.");
    }

    @AfterClass
    public static void stopStub() {
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        stub.stop();
    }

    private void openMainScreen() throws Exception {
        // The folders are loaded before the main screen, as the login screen leaves a new account.
        assertTrue(AccountFolders.load(sLogin));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = null;
        // Polls up to 100 rounds for the activity the splash screen starts; the result stays null
        // until it has started one.
        for (int i = 0; i < 100 && main == null; i++) {
            settle(1);
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // setup takes the main screen through create, start and resume with the caught intent.
        mOpened = Robolectric.buildActivity(SlideStackActivity.class, main).setup();
        mScreen = (Activity) mOpened.get();
        runUntil(() -> !list().isEmpty());
    }

    /** The main screen goes, so that nothing of it runs into the next test. */
    @After
    public void close() {
        if (mOpened != null) {
            mOpened.pause().stop().destroy();
        }
        // Creating the next login here means a test that failed still leaves a fresh account for
        // the next one.
        addAccount();
    }

    private List<String> list() {
        // All non-empty texts in the list frame, senders as well as subjects, so a check can match
        // either one.
        return texts(mScreen.findViewById(R.id.mail_fragment_frame));
    }

    private RecyclerView recycler() {
        // Scoped to mail_fragment_frame, which keeps out the drawer's accounts_recycler.
        return (RecyclerView) mScreen.findViewById(R.id.mail_fragment_frame).findViewById(R.id.recycler_view);
    }

    private void openDrawer() throws Exception {
        ((DrawerLayout) mScreen.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The drawer opens without animation; ten rounds let its folder list fill.
        settle(10);
    }

    @Test
    public void theInboxIsListedAndAFolderChosenInTheDrawerIsListed() throws Exception {
        openMainScreen();
        assertTrue(list().toString(), list().contains("Lunch on Friday") && list().contains("carol@example.net"));

        openDrawer();
        AdapterView<?> folders = (AdapterView<?>) mScreen.findViewById(R.id.folder_list);
        // The first folder row shows Inbox and 2, matching the two Inbox letters addAccount
        // delivers.
        assertEquals("[Inbox, 2]", texts(folders.getChildAt(0)).toString());
        tapRow(folders, "Sent");
        runUntil(() -> list().contains("Minutes sent"));
        // Choosing Sent replaces the Inbox rows rather than adding to them.
        assertTrue(list().toString(), !list().contains("Lunch on Friday"));
    }

    @Test
    public void theUnreadAndWithAttachmentsFoldersListTheirLettersOfEveryFolder() throws Exception {
        // Delivered already read, so Unread must leave it out.
        stub.deliver(sLogin, MailStore.INBOX, "dave@example.com", "Tickets", "Two tickets for Saturday.").unread = false;
        // A letter of a folder the app has not listed: only the server's search finds it.
        MailStore.Message filed = stub.deliver(sLogin, MailStore.SENT, sLogin, "Filed notes", "Kept.");
        // Marked unread and given an attachment, so this letter belongs in both folders that are
        // checked.
        filed.unread = true;
        stub.getStore().attach(filed, "notes.txt", "text/plain", "notes".getBytes());
        openMainScreen();

        chooseInTheDrawer("Unread");
        // Letters from Inbox and from Sent appear together under Unread.
        runUntil(() -> list().containsAll(java.util.Arrays.asList("Lunch on Friday", "Quarterly report", "Filed notes")));
        assertTrue(list().toString(), !list().contains("Tickets"));
        chooseInTheDrawer("With attachments");
        // Lunch on Friday has no attachment, so it has to leave the list once With attachments is
        // chosen.
        runUntil(() -> list().contains("Filed notes") && !list().contains("Lunch on Friday"));
    }

    /** Taps a folder of the drawer, scrolled to its end, where the virtual folders are. */
    private void chooseInTheDrawer(String name) throws Exception {
        openDrawer();
        AdapterView<?> folders = (AdapterView<?>) mScreen.findViewById(R.id.folder_list);
        // tapRow only searches rows that are laid out, so the list is moved to its last item
        // first.
        folders.setSelection(folders.getCount() - 1);
        settle(4);
        tapRow(folders, name);
    }

    @Test
    public void aFolderAddedInTheFolderSettingsIsListedAfterTheSystemFoldersThereAndInTheDrawerAsTheServerListsIt() throws Exception {
        openMainScreen();
        org.robolectric.android.controller.ActivityController<?> settings = openFolderSettings();
        android.support.v4.app.FragmentActivity screen = (android.support.v4.app.FragmentActivity) settings.get();
        // Trash appearing means the settings list has loaded.
        runUntil(() -> texts(screen.findViewById(R.id.listView)).contains("Trash"));
        ((android.support.v7.widget.Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_add_folder, 0);
        // The add action opens a dialog fragment tagged create_folder_dialog_name.
        settle(2);
        android.app.Dialog add = ((android.support.v4.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("create_folder_dialog_name")).getDialog();
        // The dialog's first EditText is the name field that gets filled in.
        find(add.getWindow().getDecorView(), EditText.class).setText("Projects");
        clickPositive(add);
        runUntil(() -> texts(screen.findViewById(R.id.listView)).contains("Projects"));
        List<String> names = texts(screen.findViewById(R.id.listView));
        // Each row also carries its action labels; removeAll drops every one of them so only
        // folder names are left.
        names.removeAll(List.of("Rename folder", "Delete"));
        // The new folder comes after the five system folders, in exactly this order.
        assertEquals("[Inbox, Spam, Sent, Drafts, Trash, Projects]", names.toString());
        settings.pause().stop().destroy();

        openDrawer();
        // Waits for the drawer to pick the new folder up from the server.
        runUntil(() -> texts(mScreen.findViewById(R.id.folder_list)).contains("Projects"));
        List<String> drawer = texts(mScreen.findViewById(R.id.folder_list));
        // The indexes must be adjacent: Projects directly after Trash.
        assertEquals(drawer.toString(), drawer.indexOf("Trash") + 1, drawer.indexOf("Projects"));
    }

    @Test
    public void aFolderDeletedInTheFolderSettingsLeavesTheirListAndTheDrawer() throws Exception {
        // The folder exists on the server before the app starts, so it arrives with the first
        // folder load.
        stub.getStore().createFolder(stub.getStore().getAccount(sLogin), "Projects", -1, null);
        openMainScreen();
        openDrawer();
        runUntil(() -> texts(mScreen.findViewById(R.id.folder_list)).contains("Projects"));
        org.robolectric.android.controller.ActivityController<?> settings = openFolderSettings();
        android.support.v4.app.FragmentActivity screen = (android.support.v4.app.FragmentActivity) settings.get();
        runUntil(() -> texts(screen.findViewById(R.id.listView)).contains("Projects"));
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.listView);
        // Clicks the delete control of every laid-out row that shows Projects.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains("Projects")) {
                rows.getChildAt(i).findViewById(R.id.delete_folder).performClick();
            }
        }
        settle(2);
        // The confirmation comes from the fragment tagged FolderNameDialog.
        clickPositive(((android.support.v4.app.DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FolderNameDialog")).getDialog());
        runUntil(() -> !texts(screen.findViewById(R.id.listView)).contains("Projects"));
        // Five folders remain on the server, the system folders listed in the previous test.
        assertEquals(5, stub.getStore().getAccount(sLogin).folders.size());
        settings.pause().stop().destroy();

        // A newly opened settings screen shows that the deletion holds beyond the screen that made
        // it.
        org.robolectric.android.controller.ActivityController<?> reopened = openFolderSettings();
        View list = ((Activity) reopened.get()).findViewById(R.id.listView);
        runUntil(() -> texts(list).contains("Trash"));
        assertTrue(texts(list).toString(), !texts(list).contains("Projects"));
        reopened.pause().stop().destroy();
        ((DrawerLayout) mScreen.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.LEFT, false);
        // The drawer is closed and opened again so it shows its current folder list.
        openDrawer();
        runUntil(() -> !texts(mScreen.findViewById(R.id.folder_list)).contains("Projects"));
    }

    @Test
    public void aPasswordProtectedFolderChosenInTheDrawerListsItsLettersOnceItsPasswordIsGiven() throws Exception {
        // A folder that needs the password opensesame, holding one letter delivered by its id.
        MailStore.Folder secret = stub.getStore().createFolder(stub.getStore().getAccount(sLogin), "Private", -1, "opensesame");
        stub.deliver(sLogin, secret.id, "dan@example.org", "Private plans", "Just between us.");
        // The folder login as the service configures it: on its api/v1 side.
        stub.setConfiguration("{\"config_v\":\"2\",\"config\":{\"tornado_api_requests\":[\"FOLDERS\"]}}");
        // The configuration is set back in finally, because the stub outlives this test and later
        // tests would otherwise be served the same one.
        try {
            openMainScreen();
            openDrawer();
            runUntil(() -> texts(mScreen.findViewById(R.id.folder_list)).contains("Private"));
            tapRow((AdapterView<?>) mScreen.findViewById(R.id.folder_list), "Private");
            android.support.v4.app.FragmentManager fragments = ((android.support.v4.app.FragmentActivity) mScreen).getSupportFragmentManager();
            // Choosing the folder brings up a dialog fragment tagged FolderPassword.
            runUntil(() -> fragments.findFragmentByTag("FolderPassword") != null);
            android.app.Dialog password = ((android.support.v4.app.DialogFragment) fragments.findFragmentByTag("FolderPassword")).getDialog();
            find(password.getWindow().getDecorView(), EditText.class).setText("opensesame");
            clickPositive(password);
            // The folder's letter is listed only after the right password is accepted.
            runUntil(() -> list().contains("Private plans"));
        } finally {
            stub.setConfiguration("{\"config_v\":\"1\",\"config\":{}}");
        }
    }

    @Test
    public void aDraftTappedInDraftsOpensOnTheComposeScreenAndIsSent() throws Exception {
        // A recipient account on the stub, numbered with sAccounts so every test uses a new one.
        stub.addAccount("friend" + sAccounts + "@example.org", "secret");
        stub.deliver(sLogin, MailStore.DRAFTS, sLogin, "Unfinished", "Half a thought").to.add("friend" + sAccounts + "@example.org");
        openMainScreen();
        openDrawer();
        tapRow((AdapterView<?>) mScreen.findViewById(R.id.folder_list), "Drafts");
        runUntil(() -> list().contains("Unfinished"));
        // The draft is the only letter in Drafts, so it is at adapter position 0.
        recycler().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        Intent compose = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Tapping a draft starts WriteActivity, not the read screen.
        assertEquals(ru.pelraro.ui.writemail.WriteActivity.class.getName(), compose.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<?> opened = Robolectric.buildActivity(ru.pelraro.ui.writemail.WriteActivity.class, compose).setup();
        Activity write = (Activity) opened.get();
        // The body is filled in asynchronously, so the test waits for it before checking the
        // subject.
        runUntil(() -> "Half a thought".equals(((EditText) write.findViewById(R.id.body)).getText().toString()));
        assertEquals("Unfinished", ((EditText) write.findViewById(R.id.subject)).getText().toString());

        write.findViewById(R.id.send).performClick();
        // Sending finishes the compose screen.
        runUntil(write::isFinishing);
        Intent service;
        // Skips started services until it finds SendMailService.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service.getComponent() == null || !service.getComponent().getClassName().endsWith("SendMailService"));
        // onHandleIntent is reached by reflection and called on a created service, so the send
        // runs synchronously on the test thread.
        java.lang.reflect.Method handle = ru.pelraro.mailapp.service.sendmessage.SendMailService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(ru.pelraro.mailapp.service.sendmessage.SendMailService.class, service).create().get(), service);
        // The recipient's first stored message carries the draft's subject.
        assertEquals("Unfinished", stub.getStore().getAccount("friend" + sAccounts + "@example.org").messages.values().iterator().next().subject);
        // Sending the draft removes it from the server's Drafts.
        assertTrue(stub.getStore().messagesIn(stub.getStore().getAccount(sLogin), MailStore.DRAFTS).isEmpty());
        opened.pause().stop().destroy();
    }

    private org.robolectric.android.controller.ActivityController<?> openFolderSettings() {
        // ChooseAccountActivity is told to edit the folder list through the extra_action extra.
        Intent folders = new Intent(mScreen, ru.pelraro.mailapp.ChooseAccountActivity.class)
                .putExtra(mScreen.getString(R.string.extra_action), "EDIT_FOLDERS_LIST");
        Robolectric.buildActivity(ru.pelraro.mailapp.ChooseAccountActivity.class, folders).setup();
        // The settings screen is built from the intent that ChooseAccountActivity started.
        return Robolectric.buildActivity(ru.pelraro.mailapp.FoldersSettingsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    @Test
    public void withThreadsOffTheInboxListsEachMessageLoadsTheNextPageAndRefreshes() throws Exception {
        // Threads are turned off for this account only, since every test has its own account.
        stub.getStore().getAccount(sLogin).options.put("threads", "false");
        long now = System.currentTimeMillis() / 1000;
        // 65 notes dated now-10000+i*60; with the two addAccount letters the Inbox holds 67
        // letters, newest first.
        for (int i = 1; i <= 65; i++) {
            stub.deliver(sLogin, MailStore.INBOX, "sender" + i + "@example.org", "Note " + i, "Text " + i).date = now - 10000 + i * 60;
        }
        openMainScreen();
        runUntil(() -> list().containsAll(java.util.Arrays.asList("Note 65", "Note 64")));
        int firstPage = recycler().getAdapter().getItemCount();
        scrollToTheEnd(firstPage);
        // The first page must be short of all 67 letters, and scrolling must bring the count to at
        // least 67.
        assertTrue(firstPage + " rows, then " + recycler().getAdapter().getItemCount(), firstPage < 67 && recycler().getAdapter().getItemCount() >= 67);

        // Back at the top, where the letter delivered next will show after the refresh.
        recycler().scrollToPosition(0);
        stub.deliver(sLogin, MailStore.INBOX, "fresh@example.org", "Brand new", "Just arrived.");
        pull();
        runUntil(() -> list().contains("Brand new"));
    }

    @Test
    public void withThreadsOnALetterFlaggedMovedAndDeletedOnTheReadScreenReachesTheServerAndLeavesTheList() throws Exception {
        MailStore.Account account = stub.getStore().getAccount(sLogin);
        // Folder id 7 is the id the final check expects the moved letter to carry.
        stub.getStore().addFolder(account, 7, "Projects");
        // The stub's message objects are taken before the screen opens; the final check reads
        // their fields as the server state.
        MailStore.Message report = stub.getStore().messagesIn(account, MailStore.INBOX).stream().filter(m -> m.subject.equals("Quarterly report")).findFirst().get();
        MailStore.Message lunch = stub.getStore().messagesIn(account, MailStore.INBOX).stream().filter(m -> m.subject.equals("Lunch on Friday")).findFirst().get();
        openMainScreen();

        openLetter("Quarterly report");
        // The flag is set first, then the same letter is moved.
        mScreen.findViewById(R.id.mailbox_mailmessage_content_flagged).performClick();
        settle(4);
        assertTrue(shadowOf(mScreen).clickMenuItem(R.id.toolbar_mailview_action_move));
        settle(4);
        android.app.Dialog folders = ((android.support.v4.app.DialogFragment) ((android.support.v4.app.FragmentActivity) mScreen)
                .getSupportFragmentManager().findFragmentByTag("FOLDER_SELECTION_DIALOG")).getDialog();
        // The Projects row is tapped in the first AdapterView inside the folder selection dialog.
        tapRow(find(folders.getWindow().getDecorView(), AdapterView.class), "Projects");
        runUntil(() -> !list().contains("Quarterly report"));

        openLetter("Lunch on Friday");
        assertTrue(shadowOf(mScreen).clickMenuItem(R.id.toolbar_mailview_action_delete));
        runUntil(() -> !list().contains("Lunch on Friday"));
        // The pull sends the queued flag, move and delete to the server.
        pull();
        // The moved letter must be in folder 7 and flagged, and the deleted one in Trash.
        runUntil(() -> report.folderId == 7 && report.flagged && lunch.folderId == MailStore.TRASH);
    }

    @Test
    public void aLetterOpenedFromTheListIsTheOnlyScreenDrawnThereAndBackShowsTheList() throws Exception {
        openMainScreen();
        openLetter("Quarterly report");
        View list = mScreen.findViewById(R.id.mail_fragment_frame);
        View letter = mScreen.findViewById(R.id.mail_view_fragment_container);
        // The list is hidden, or the letter's container lies opaque over all of it.
        assertTrue(!list.isShown() || letter.isShown() && letter.getBackground() != null
                && letter.getBackground().getOpacity() == PixelFormat.OPAQUE
                && ((ViewGroup) letter.getParent()).indexOfChild(letter) > ((ViewGroup) list.getParent()).indexOfChild(list)
                && letter.getLeft() <= list.getLeft() && letter.getTop() <= list.getTop()
                && letter.getRight() >= list.getRight() && letter.getBottom() >= list.getBottom());

        // Back must bring the list up again and hide the letter.
        mScreen.onBackPressed();
        runUntil(() -> list.isShown() && !letter.isShown());
    }

    /**
     * The qualifiers give a 360x640 dp screen at xxhdpi, so the bars' positions are measured at a
     * fixed size.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void theLastRowOfALongListScrollsClearOfTheBottomBarAndWrite() throws Exception {
        for (int i = 1; i <= 10; i++) {
            // Ten older letters, dated before the two addAccount letters, which makes 12 rows.
            stub.deliver(sLogin, MailStore.INBOX, "sender" + i + "@example.org", "Old letter " + i, "Text " + i).date -= 1000 + i * 60;
        }
        openMainScreen();
        runUntil(() -> recycler().getAdapter().getItemCount() >= 12);
        recycler().scrollToPosition(recycler().getAdapter().getItemCount() - 1);
        settle(4);
        View last = recycler().getChildAt(recycler().getChildCount() - 1);
        // Checks that the last laid-out child really is the last adapter item, so the positions
        // compared belong to the final row.
        assertEquals(recycler().getAdapter().getItemCount() - 1, recycler().getChildAdapterPosition(last));
        int[] row = new int[2];
        int[] bar = new int[2];
        int[] write = new int[2];
        last.getLocationInWindow(row);
        mScreen.findViewById(R.id.mass_operations_toolbar).getLocationInWindow(bar);
        mScreen.findViewById(R.id.compose).getLocationInWindow(write);
        assertTrue(mScreen.findViewById(R.id.mass_operations_toolbar).isShown() && mScreen.findViewById(R.id.compose).isShown());
        // Window coordinates: the row's bottom edge (top plus height) must not pass the top of the
        // bar or of the Write button.
        assertTrue("row ends at " + (row[1] + last.getHeight()) + ", bar at " + bar[1] + ", Write at " + write[1],
                row[1] + last.getHeight() <= bar[1] && row[1] + last.getHeight() <= write[1]);
    }

    /** Taps the letter's row in the list; it opens over the list. */
    private void openLetter(String subject) throws Exception {
        // A busy machine may list the letter's row later than the first rows.
        runUntil(() -> list().contains(subject));
        // Clicks every laid-out row that shows the subject.
        for (int i = 0; i < recycler().getChildCount(); i++) {
            if (texts(recycler().getChildAt(i)).contains(subject)) {
                recycler().getChildAt(i).findViewById(R.id.container).performClick();
            }
        }
        // The subject has to show outside the list frame, which means on the letter's own screen,
        // and its flag control must be built.
        runUntil(() -> findText(mScreen.getWindow().getDecorView(), subject, TextView.class, R.id.mail_fragment_frame) != null
                && mScreen.findViewById(R.id.mailbox_mailmessage_content_flagged) != null);
        settle(4);
    }

    /** As a finger scrolling to the end: the list is drawn there, and its decoration asks for more. */
    private void scrollToTheEnd(int rows) throws Exception {
        // Loops while the count is still at or below the given value, up to 20 rounds; it returns
        // without asserting, and the test checks the result itself.
        for (int i = 0; i < 20 && recycler().getAdapter().getItemCount() <= rows; i++) {
            recycler().scrollToPosition(recycler().getAdapter().getItemCount() - 1);
            settle(2);
            // Drawing onto a 480x800 bitmap makes the item decorations run, and they ask for the
            // next page.
            recycler().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            settle(4);
        }
    }

    private void pull() throws Exception {
        SwipeRefreshLayout pull = find(mScreen.getWindow().getDecorView(), SwipeRefreshLayout.class);
        // setRefreshing(true) only shows the spinner, so the private mListener is read and called
        // as a swipe would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
    }

    @Test
    public void scrollingToTheEndOfTheFirstPageLoadsTheNextOne() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // 65 letters in Spam, newest last by date, so Offer 65 is the first row.
        for (int i = 1; i <= 65; i++) {
            stub.deliver(sLogin, MailStore.SPAM, "sender" + i + "@example.org", "Offer " + i, "Text " + i).date = now - 10000 + i * 60;
        }
        openMainScreen();
        openDrawer();
        tapRow((AdapterView<?>) mScreen.findViewById(R.id.folder_list), "Spam");
        runUntil(() -> list().contains("Offer 65"));
        int firstPage = recycler().getAdapter().getItemCount();
        scrollToTheEnd(firstPage);
        // The first page must hold fewer than 65 letters, and scrolling must bring all 65 in.
        assertTrue(firstPage + " rows, then " + recycler().getAdapter().getItemCount(), firstPage < 65 && recycler().getAdapter().getItemCount() >= 65);
    }

    @Test
    public void pullToRefreshBringsANewMessageAndTappingItOpensIt() throws Exception {
        openMainScreen();
        stub.deliver(sLogin, MailStore.INBOX, "fresh@example.org", "Brand new", "Just arrived.");
        pull();
        runUntil(() -> list().contains("Brand new"));

        // The newest letter sits at position 0.
        recycler().findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.container).performClick();
        // The sender's address shown outside the list frame means the letter opened.
        runUntil(() -> findText(mScreen.getWindow().getDecorView(), "fresh@example.org", TextView.class, R.id.mail_fragment_frame) != null);
    }

    @Test
    public void recreatedAsARotationDoesTheMainScreenKeepsItsFolderAndListAndGoesOn() throws Exception {
        openMainScreen();
        openDrawer();
        tapRow((AdapterView<?>) mScreen.findViewById(R.id.folder_list), "Sent");
        runUntil(() -> list().contains("Minutes sent"));
        // Recreation builds a new activity instance, which is why mScreen is read again.
        mOpened.recreate();
        mScreen = (Activity) mOpened.get();
        runUntil(() -> list().contains("Minutes sent"));
        assertTrue(list().toString(), !list().contains("Lunch on Friday"));
        // A later refresh still works on Sent after the recreation.
        stub.deliver(sLogin, MailStore.SENT, sLogin, "Sent after turning", "Still here.");
        pull();
        runUntil(() -> list().contains("Sent after turning"));
    }

    @Test
    public void aSecondAccountIsAddedFromTheDrawerSwitchedToAndSignedOutOf() throws Exception {
        stub.addAccount("second@example.com", "other");
        stub.deliver("second@example.com", MailStore.INBOX, "zoe@example.org", "Second's own mail", "Hello.");
        openMainScreen();
        openDrawer();
        // Returns the login screen while it is still running; its finish shows the sign-in was
        // accepted.
        Activity login = signInFromTheDrawer("second@example.com", "other");
        runUntil(login::isFinishing);
        // The current profile must switch to the new account and show that account's letters.
        runUntil(() -> "second@example.com".equals(currentLogin()) && list().contains("Second's own mail"));
        assertTrue(list().toString(), !list().contains("Lunch on Friday"));

        // The drawer's row of the first account switches back to it.
        openDrawer();
        RecyclerView accounts = (RecyclerView) mScreen.findViewById(R.id.accounts_recycler);
        for (int i = 0; i < accounts.getChildCount(); i++) {
            // Drawer rows are matched by the login stored in their tag_account_login tag.
            if (sLogin.equals(accounts.getChildAt(i).getTag(R.id.tag_account_login))) {
                accounts.getChildAt(i).performClick();
            }
        }
        runUntil(() -> sLogin.equals(currentLogin()) && list().contains("Lunch on Friday"));

        // Sign out of the first account: the second one's list follows.
        openDrawer();
        // The exit control opens a dialog fragment tagged ExitDialog.
        mScreen.findViewById(R.id.drawer_exit).performClick();
        settle(4);
        android.support.v4.app.DialogFragment exit = (android.support.v4.app.DialogFragment)
                ((android.support.v4.app.FragmentActivity) mScreen).getSupportFragmentManager().findFragmentByTag("ExitDialog");
        clickPositive(exit.getDialog());
        // After signing out, the remaining account becomes current.
        runUntil(() -> "second@example.com".equals(currentLogin()) && list().contains("Second's own mail"));
        // Both the system account manager and the app's own account list must be down to one
        // account.
        assertEquals(1, AccountManager.get(mScreen).getAccountsByType(Authenticator.ACCOUNT_TYPE).length);
        assertEquals(1, CommonDataManager.from(mScreen).getAccounts().size());
    }

    @Test
    public void theDrawerMarksUnauthorizedOnlyTheAccountWhoseSessionTheStandInEnded() throws Exception {
        // A second account as the login screen leaves one, whose session the stand-in then ends.
        String ended = "ended" + sAccounts + "@example.com";
        // An account of the app's type whose user data carries the default type name.
        android.accounts.Account account = new android.accounts.Account(ended, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.getDefaultType().name());
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, "other", userData);
        // A session opened on the stub for the same login; its id becomes the auth token.
        String session = stub.getStore().openSession(stub.addAccount(ended, "other")).id;
        AccountManager.get(RuntimeEnvironment.getApplication()).setAuthToken(account, "ru.pelraro.mpop.token", session);
        // RefreshAccounts run through the arbiter makes the app aware of the new profile before
        // the session is ended.
        new ru.pelraro.mailbox.content.RefreshAccounts(RuntimeEnvironment.getApplication(), java.util.Collections.singletonList(
                new ru.pelraro.mailbox.content.MailboxProfile(ended))).execute(ru.pelraro.mailbox.arbiter.ArbiterProvider.getArbiter(RuntimeEnvironment.getApplication()));
        // The session ends after the app took the token, so the next request for this account is
        // refused.
        stub.getStore().closeSession(session);
        openMainScreen();
        openDrawer();
        // Waits for that account's row to exist and to show the unauthorized overlay.
        runUntil(() -> accountRow(ended) != null && accountRow(ended).findViewById(R.id.unauthorized_account_overlay).isShown());
        assertTrue(accountRow(ended).findViewById(R.id.unauthorized_account_counter).isShown());
        // The current account's row must show neither the overlay nor the counter.
        assertTrue(!accountRow(sLogin).findViewById(R.id.unauthorized_account_overlay).isShown());
        assertTrue(!accountRow(sLogin).findViewById(R.id.unauthorized_account_counter).isShown());
    }

    /** The drawer's row of the login's account. */
    private View accountRow(String login) {
        RecyclerView accounts = (RecyclerView) mScreen.findViewById(R.id.accounts_recycler);
        // Only laid-out rows are searched; returns null when none carries the login.
        for (int i = 0; i < accounts.getChildCount(); i++) {
            if (login.equals(accounts.getChildAt(i).getTag(R.id.tag_account_login))) {
                return accounts.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theOnlyAccountDeletedWithItsCodeLeavesForTheSignIn() throws Exception {
        openMainScreen();
        // ChooseAccountActivity is told to delete through the extra_action extra, and starts
        // DeleteAccountActivity.
        Intent delete = new Intent(mScreen, ru.pelraro.mailapp.ChooseAccountActivity.class)
                .putExtra(mScreen.getString(R.string.extra_action), "DELETE_ACCOUNT");
        Robolectric.buildActivity(ru.pelraro.mailapp.ChooseAccountActivity.class, delete).setup();
        Activity screen = Robolectric.buildActivity(ru.pelraro.mailapp.DeleteAccountActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        findText(screen.getWindow().getDecorView(), screen.getString(R.string.delete), TextView.class, View.NO_ID).performClick();
        // The code field shows up once Delete has been pressed.
        runUntil(() -> find(screen.getWindow().getDecorView(), EditText.class).isShown());
        // The confirmation code comes from the stub for this login.
        find(screen.getWindow().getDecorView(), EditText.class).setText(stub.getConfirmationCode(sLogin));
        findText(screen.getWindow().getDecorView(), screen.getString(R.string.ok), TextView.class, View.NO_ID).performClick();

        // The account must be gone from the server and from the app's account list.
        runUntil(() -> stub.getStore().getAccount(sLogin) == null && CommonDataManager.from(mScreen).getAccounts().isEmpty());
        assertEquals(0, AccountManager.get(mScreen).getAccountsByType(Authenticator.ACCOUNT_TYPE).length);
        Intent next;
        // Skips started activities until one carries ACTION_LOGOUT, or until none are left and the
        // result is null.
        do {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (next != null && !"ru.pelraro.mailapp.ACTION_LOGOUT".equals(next.getAction()));
        assertNotNull("the sign-in is asked for", next);
    }

    private Activity signInFromTheDrawer(String login, String password) throws Exception {
        // The add-account control is clicked, but the login screen is built below from the
        // authenticator's own answer.
        mScreen.findViewById(R.id.drawer_add_account).performClick();
        settle(4);
        // The account manager hands the request to the app's authenticator, which answers with its login screen.
        Bundle answer = new Authenticator(RuntimeEnvironment.getApplication()).addAccount(null, Authenticator.ACCOUNT_TYPE,
                Authenticator.AUTH_TOKEN_TYPE, null, new Bundle());
        // The authenticator's bundle carries the login screen's intent under KEY_INTENT.
        Intent intent = answer.getParcelable(AccountManager.KEY_INTENT);
        Activity screen = Robolectric.buildActivity(ru.pelraro.mailapp.MailLoginActivity.class, intent).setup().get();
        runUntil(() -> find(screen.getWindow().getDecorView(), AdapterView.class) != null);
        // The provider row labelled Mail is chosen before a login can be typed.
        tapRow(find(screen.getWindow().getDecorView(), AdapterView.class), "Mail");
        runUntil(() -> screen.findViewById(R.id.login) != null);
        ((EditText) screen.findViewById(R.id.login)).setText(login);
        findText(screen.getWindow().getDecorView(), screen.getString(R.string.login_next), TextView.class, View.NO_ID).performClick();
        // The password field shows after Next.
        runUntil(() -> screen.findViewById(R.id.password) != null && screen.findViewById(R.id.password).isShown());
        // A wrong password first: the screen says so and stays.
        ((EditText) screen.findViewById(R.id.password)).setText(password + "x");
        findText(screen.getWindow().getDecorView(), screen.getString(R.string.sign_in), TextView.class, View.NO_ID).performClick();
        // The error text must appear before the right password is entered.
        runUntil(() -> findText(screen.getWindow().getDecorView(), screen.getString(R.string.error_login_or_password), TextView.class, View.NO_ID) != null);
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        // The second sign-in is started but not awaited; the caller waits for the screen to
        // finish.
        findText(screen.getWindow().getDecorView(), screen.getString(R.string.sign_in), TextView.class, View.NO_ID).performClick();
        return screen;
    }

    private String currentLogin() {
        CommonDataManager dataManager = CommonDataManager.from(RuntimeEnvironment.getApplication());
        // Null while the mailbox context has no profile.
        return dataManager.getMailboxContext().getProfile() == null ? null : dataManager.getMailboxContext().getProfile().getLogin();
    }

    private static void clickPositive(android.app.Dialog dialog) {
        // Presses the positive button of whichever AlertDialog class the dialog is.
        if (dialog instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    private static void tapRow(AdapterView<?> rows, String text) {
        // Searches only laid-out children and taps the first one whose texts contain the text.
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text)) {
                // getPositionForView turns the child into its adapter position, which the item
                // click and item id need.
                int position = rows.getPositionForView(rows.getChildAt(i));
                rows.performItemClick(rows.getChildAt(i), position, rows.getItemIdAtPosition(position));
                return;
            }
        }
        // The error lists every text in the rows, to show what was there instead.
        throw new AssertionError("no row shows " + text + ": " + texts(rows));
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 600 rounds of settle(1), about 300 s of looper time, then one final check that
        // fails with "timed out".
        for (int i = 0; i < 600 && !done.call(); i++) {
            settle(1);
        }
        assertTrue("timed out", done.call());
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // Runs main-looper tasks due within the next 500 ms; the real sleep lets background
            // threads move along.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    @SuppressWarnings("unchecked")
    private static <V> V find(View view, Class<V> type) {
        // Depth-first in child order; returns the first match, which can be the view itself, or
        // null.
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

    /** The shown view of the type with the text, outside the view with the excluded id. */
    private static View findText(View view, String text, Class<?> type, int excluded) {
        // A hidden view rules out its whole subtree; with View.NO_ID nothing is excluded by id.
        if (!view.isShown() || view.getId() == excluded && excluded != View.NO_ID) {
            return null;
        }
        // The cast needs type to be TextView or a subclass; only an exact, whole-text match
        // counts.
        if (type.isInstance(view) && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text, type, excluded);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // Skips empty texts; a parent's text comes before its children's, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
