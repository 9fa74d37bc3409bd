/*
 * Runs Robolectric tests of the mail app against a MailServiceStub. They check that read and flag
 * marks made while a thread's letters are loading are not overwritten by later server answers.
 * Each test signs in a new account on the shared stub and drives the UI. runUntil advances the
 * main looper and sleeps so that background answers can arrive. Tests that hold thread answers
 * with setThreadAnswerDelay reset it to zero in finally, and letHeldAnswersLand gives held answers
 * time to land before the next test. The last test calls the merge commands directly on an account
 * that the app does not sync, then compares each row's unread, flagged and change bits.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import com.facebook.internal.FacebookInitProvider;
import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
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
import ru.pelraro.mailbox.cmd.DefaultCommandExecutor;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.DatabaseCommand;
import ru.pelraro.mailbox.cmd.database.MarkThreadsDbCmd;
import ru.pelraro.mailbox.cmd.database.MergeMailItems;
import ru.pelraro.mailbox.cmd.database.MergeThreadMessages;
import ru.pelraro.mailbox.cmd.database.MergeThreads;
import ru.pelraro.mailbox.cmd.database.UpdateMailMessageFlag;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailThread;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * A letter's read mark made while its thread's letters are loading survives the load: the merges
 * keep the local marks and change bits of rows whose changes are not sent yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ThreadReadMarkTest.StubApplication.class)
public class ThreadReadMarkTest {

    /**
     * Shared by every test in the class. It is started once in startStub and must be running
     * before StubApplication.onCreate reads its scheme and host.
     */
    private static MailServiceStub sStub;
    private static int sAccounts;

    /**
     * Login of this test's account, set by signIn and used for every deliver and merge on that
     * account.
     */
    private String mLogin;

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // commit writes synchronously, so the stub's scheme and host are stored before
            // super.onCreate runs.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            // Both providers are registered before super.onCreate, so the app's set-up steps can
            // already reach them.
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

    /** Signs in as the login screen leaves an account and loads its folders. */
    @Before
    public void signIn() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        CommonDataManager dataManager = CommonDataManager.from(app);
        // The account must not be set until the data manager reports that it is initialized.
        runUntil(dataManager::isInitialized);
        mLogin = "mark" + (++sAccounts) + "@example.com";
        sStub.addAccount(mLogin, "secret");
        Account account = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        // The token is the id of a session the stub's store opens for this account, so the app's
        // requests are accepted without going through the login screen.
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(mLogin)).id);
        dataManager.setAccount(new MailboxProfile(mLogin));
        // Fails the set-up at once if the account's folders did not load, instead of letting a
        // test time out later.
        assertTrue(AccountFolders.load(mLogin));
    }

    /** A thread answer held before the delay was lifted lands in this test, not in the next one's app. */
    @After
    public void letHeldAnswersLand() throws Exception {
        // 70 rounds of 50 ms of looper time plus 50 ms of real sleep give about 3.5 s of wall
        // time, which is longer than the largest thread answer delay used here (3000 ms).
        for (int i = 0; i < 70; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Polls the condition up to 1200 times. Each round advances the main looper by 50 ms and
     * sleeps 25 ms so background threads can progress, which allows about 30 s of real time. The
     * condition is checked once more after the loop, so a timeout fails with "timed out".
     */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /** The view showing the text, or its nearest clickable parent; null when none shows it. */
    private static View shown(View view, String text) {
        // An invisible view hides its whole subtree, so text on hidden screens or rows is never
        // matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Only an exact match of the full text counts, so "Trip plans" does not match "Re: Trip
        // plans".
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            // Climbs from the matching text to its row, because a tap must go to the view that
            // handles clicks.
            while (!view.isClickable()) {
                view = (View) view.getParent();
            }
            return view;
        }
        // Depth-first in child order, so the first visible match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The screen the app asked the system to start last. */
    private static Activity follow() throws Exception {
        // Takes the next intent the app started. Robolectric does not launch it by itself.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // An implicit intent is resolved through the package manager and given an explicit class,
        // so the activity can be built from that class.
        if (next.getComponent() == null) {
            android.content.pm.ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(next, 0).activityInfo;
            next = new Intent(next).setClassName(info.packageName, info.name);
        }
        // setup drives the activity through create, start and resume, with the intent as the one
        // it was started with.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    private static long requests(String path) {
        // Counts logged requests whose path ends with the suffix. Tests compare this count before
        // and after an action to tell whether a new request went out.
        return sStub.getRequestLog().stream().filter(request -> request.endsWith(path)).count();
    }

    @Test
    public void aLetterOpenedWhileItsThreadLoadsIsReadOnTheServerAfterTheNextSync() throws Exception {
        // Three letters on one subject form one thread, listed as "Trip plans".
        sStub.deliver(mLogin, MailStore.INBOX, "erin@example.com", "Trip plans", "Where shall we go?");
        MailStore.Message frank = sStub.deliver(mLogin, MailStore.INBOX, "frank@example.com", "Re: Trip plans", "The mountains.");
        MailStore.Message erin = sStub.deliver(mLogin, MailStore.INBOX, "erin@example.com", "Re: Trip plans", "Mountains it is.");
        // Holds thread answers for 2 s, so the letter is opened and marked while its thread is
        // still loading.
        sStub.setThreadAnswerDelay(2000);
        try {
            SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
            runUntil(() -> shown(main.getMailsFragment().getView(), "Trip plans") != null);
            shown(main.getMailsFragment().getView(), "Trip plans").performClick();
            Activity thread = follow();
            runUntil(() -> shown(thread.getWindow().getDecorView(), "The mountains.") != null);
            // Snapshot of thread requests taken before the letter is opened; the wait below needs
            // a newer request.
            long answers = requests("api/v1/threads/thread");
            shown(thread.getWindow().getDecorView(), "The mountains.").performClick();
            follow();
            // The read screen asks for the thread again; the mark is mostly written while that answer
            // is out. The refresh is the next sync once the mark is written.
            runUntil(() -> requests("api/v1/threads/thread") > answers && marks(frank.id).startsWith("unread=false"));
            main.getMailsFragment().getMessagesController().onRefresh();
            // Waits until the server shows the tapped letter as read and the refresh has finished.
            runUntil(() -> !frank.unread && !main.getMailsFragment().getDataProvider().isRefreshing());
            // Only the opened letter is marked; the other reply stays unread on the server.
            assertTrue(erin.unread);
        } finally {
            // Resets the delay even when the test fails, so later tests get their answers at once.
            sStub.setThreadAnswerDelay(0);
        }
    }

    @Test
    public void aLetterWhoseBodyCameBeforeItsRowShowsReadAndIsDeletedReadFromTheReadScreen() throws Exception {
        MailStore.Message party = sStub.deliver(mLogin, MailStore.INBOX, "gina@example.com", "Party", "Saturday at eight.");
        SlideStackActivity main = listedWithAChangeNotSent(2000);
        try {
            // Request counts taken before the tap, so the waits below detect only the requests
            // this tap causes.
            long threads = requests("api/v1/threads/thread"), bodies = requests("api/v1/messages/message");
            shown(main.getMailsFragment().getView(), "Party").performClick();
            runUntil(() -> requests("api/v1/messages/message") > bodies);
            // The body is shown once the letters are asked for: the thread mark it makes is not sent before them.
            for (int i = 0; i < 400 && requests("api/v1/threads/thread") == threads; i++) {
                Thread.sleep(25);
            }
            // Waits until the letter's local row is read.
            runUntil(() -> MailContentProvider.getMailsDao(main).queryForEq(MailMessage.COL_NAME_ID, party.id).stream().anyMatch(row -> !row.isUnread()));
            // The read control is unchecked for a read letter; the tests below assert it checked
            // for an unread one.
            assertFalse(((Checkable) main.findViewById(R.id.mailbox_mailmessage_content_readed)).isChecked());
            assertTrue(shadowOf(main).clickMenuItem(R.id.toolbar_mailview_action_delete));
            main.getMailsFragment().getMessagesController().onRefresh();
            // Deletion shows on the server as the letter moving to Trash, once the refresh has
            // finished.
            runUntil(() -> party.folderId == MailStore.TRASH && !main.getMailsFragment().getDataProvider().isRefreshing());
            // The letter reaches Trash still marked read.
            assertFalse(party.unread);
        } finally {
            sStub.setThreadAnswerDelay(0);
        }
    }

    @Test
    public void anUnreadTapWhileTheThreadsHeaderStandsLeavesTheLetterUnreadOnTheScreenAndTheServer() throws Exception {
        MailStore.Message party = sStub.deliver(mLogin, MailStore.INBOX, "gina@example.com", "Party", "Saturday at eight.");
        // A 3000 ms delay keeps the thread's header in place long enough to tap the read control.
        SlideStackActivity main = listedWithAChangeNotSent(3000);
        try {
            shown(main.getMailsFragment().getView(), "Party").performClick();
            runUntil(() -> main.getMailViewFragment() != null && main.getMailViewFragment().getMailContent() != null);
            // Right after opening, the body shows under the thread's header, not under the
            // letter's own header.
            assertFalse(main.getMailViewFragment().getHeaderInfo().isComparableWithMailMessage());
            Checkable read = main.findViewById(R.id.mailbox_mailmessage_content_readed);
            ((View) read).performClick();
            runUntil(() -> main.getMailViewFragment().getHeaderInfo().isComparableWithMailMessage());
            pullUntilNothingIsUnsent(main);
            // The later header and merges do not undo the tap: the control stays checked and the
            // server keeps the letter unread.
            assertTrue(read.isChecked());
            assertTrue(party.unread);
        } finally {
            sStub.setThreadAnswerDelay(0);
        }
    }

    @Test
    public void aLetterFlaggedOnTheServerAndOpenedUnderItsThreadsHeaderKeepsTheServersFlag() throws Exception {
        MailStore.Message party = sStub.deliver(mLogin, MailStore.INBOX, "gina@example.com", "Party", "Saturday at eight.");
        SlideStackActivity main = listedWithAChangeNotSent(3000);
        // Flagged on the server only after the listing, so the local row was listed unflagged.
        party.flagged = true;
        try {
            openedAndLeftAlone(main);
            assertTrue(((Checkable) main.findViewById(R.id.mailbox_mailmessage_content_flagged)).isChecked());
            // The server's flag stays, and opening the letter marks it read.
            assertTrue(party.flagged && !party.unread);
        } finally {
            sStub.setThreadAnswerDelay(0);
        }
    }

    @Test
    public void aLetterMarkedUnreadOnTheServerAndOpenedUnderItsThreadsHeaderEndsRead() throws Exception {
        MailStore.Message party = sStub.deliver(mLogin, MailStore.INBOX, "gina@example.com", "Party", "Saturday at eight.");
        // The letter is read when it is listed and becomes unread on the server afterwards, so the
        // local and server marks differ when it is opened.
        party.unread = false;
        SlideStackActivity main = listedWithAChangeNotSent(3000);
        party.unread = true;
        // Snapshot of mark requests, so the assertion below counts only marks sent by opening the
        // letter.
        long marks = requests("api/v1/m/messages/mark");
        try {
            openedAndLeftAlone(main);
            assertFalse(((Checkable) main.findViewById(R.id.mailbox_mailmessage_content_readed)).isChecked());
            assertFalse(party.unread);
            // Exactly one mark request goes out after the snapshot.
            assertEquals(1, requests("api/v1/m/messages/mark") - marks);
        } finally {
            sStub.setThreadAnswerDelay(0);
        }
    }

    /** Party opened and left alone: its body shows under the thread's header before its own header comes; then pulled. */
    private void openedAndLeftAlone(SlideStackActivity main) throws Exception {
        shown(main.getMailsFragment().getView(), "Party").performClick();
        runUntil(() -> main.getMailViewFragment() != null && main.getMailViewFragment().getMailContent() != null);
        // The letter's own header has not arrived yet.
        assertFalse(main.getMailViewFragment().getHeaderInfo().isComparableWithMailMessage());
        // Waits for the letter's own header to replace the thread's header before pulling.
        runUntil(() -> main.getMailViewFragment().getHeaderInfo().isComparableWithMailMessage());
        pullUntilNothingIsUnsent(main);
    }

    /**
     * The main screen once it lists Party, with a change to another thread not sent yet: it goes
     * before the thread's letters are asked for, so a body asked for comes first. Thread answers
     * are then held for the delay.
     */
    private SlideStackActivity listedWithAChangeNotSent(long threadAnswerDelay) throws Exception {
        // A second letter in its own thread, whose local flag gives the account a change that has
        // not been sent.
        MailStore.Message notes = sStub.deliver(mLogin, MailStore.INBOX, "hal@example.com", "Old notes", "Attached.");
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        runUntil(() -> shown(main.getMailsFragment().getView(), "Party") != null);
        // A change not sent yet goes before the thread's letters are asked for, so the body comes first.
        run(new MarkThreadsDbCmd(main, new MarkThreadsDbCmd.MarkParams(MarkOperation.FLAG_SET, Collections.singletonList(notes.threadId), mLogin, 0)));
        // The delay is set only after the listing, so the list itself loads without waiting.
        sStub.setThreadAnswerDelay(threadAnswerDelay);
        return main;
    }

    private static void run(DatabaseCommand<?, ?, Integer> command) throws Exception {
        // Waits at most 10 s for the command's result; a timeout throws and fails the test.
        command.execute(new DefaultCommandExecutor()).get(10, TimeUnit.SECONDS);
    }

    /** The marks may go with any pull, the read screen's own included: pulls until none is left unsent. */
    private static void pullUntilNothingIsUnsent(SlideStackActivity main) throws Exception {
        // A refresh is started only when none is running and something is unsent. The loop ends
        // once no refresh is running and no change is left.
        runUntil(() -> {
            boolean refreshing = main.getMailsFragment().getDataProvider().isRefreshing();
            if (!refreshing && unsent()) {
                main.getMailsFragment().getMessagesController().onRefresh();
            }
            return !refreshing && !unsent();
        });
    }

    private static boolean unsent() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Looks at every row of every account, not only this test's account.
        return MailContentProvider.getMailsDao(app).queryForAll().stream().anyMatch(row -> row.getLocalChangesBitmask() != 0)
                || MailContentProvider.getThreadRepresentationDao(app).queryForAll().stream().anyMatch(row -> row.getLocalChangesBitmask() != 0);
    }

    private static MailMessage letter(String id, boolean flagged) {
        MailMessage message = new MailMessage();
        message.setId(id);
        // Every letter built here is unread; only the flag is chosen by the caller.
        message.setUnread(true);
        message.setFlagged(flagged);
        return message;
    }

    private static MailThread thread(String id, int unread) {
        MailThread thread = new MailThread();
        thread.setId(id);
        MailThreadRepresentation representation = new MailThreadRepresentation();
        // Each thread has one representation with three messages and the given unread count.
        representation.setMessagesCount(3);
        representation.setUnreadCount(unread);
        thread.setMailThreadRepresentations(Collections.singletonList(representation));
        return thread;
    }

    private static String marks(String id) throws Exception {
        // get(0) throws when no row has the id, so a missing letter fails the test here.
        MailMessage row = MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication()).queryForEq(MailMessage.COL_NAME_ID, id).get(0);
        // Renders the row as one string, such as "unread=false flagged=false changes=1", so one
        // assertEquals compares all three values.
        return "unread=" + row.isUnread() + " flagged=" + row.isFlagged() + " changes=" + row.getLocalChangesBitmask();
    }

    @Test
    public void aMergeKeepsTheMarksOfRowsWithChangesNotSentAndGivesOtherRowsTheServers() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // An account the app does not sync, so only these merges write its rows.
        String login = "merges@example.com";
        BaseMailboxContext mailbox = new BaseMailboxContext(new MailboxProfile(login));
        LoadMailsParams<String> t1 = new LoadMailsParams<>(mailbox, "t1", 0, 60);
        // The first answer: letters 2 and 1 are unread and flagged, and both threads have two
        // unread.
        run(new MergeThreadMessages(app, new MergeMailItems.Params<>(Arrays.asList(letter("2", true), letter("1", true)), t1, 0)));
        run(new MergeThreads(app, new MergeThreads.Params(Arrays.asList(thread("t1", 2), thread("t2", 2)), 0, login, false, false)));
        // Letter 2 is read here and thread t2 marked read, neither sent yet.
        run(new UpdateMailMessageFlag(app, new UpdateMailMessageFlag.Params(mailbox, MarkOperation.UNREAD_UNSET, new String[]{"2"})));
        run(new MarkThreadsDbCmd(app, new MarkThreadsDbCmd.MarkParams(MarkOperation.UNREAD_UNSET, Collections.singletonList("t2"), login, 0)));
        // The merge reads the cached rows; these commands write past them.
        for (MailThreadRepresentation representation : MailContentProvider.getThreadRepresentationDao(app).queryForAll()) {
            MailContentProvider.getThreadRepresentationDao(app).refresh(representation);
        }

        // The server's answers: every letter unread and none flagged, three unread in each thread.
        run(new MergeThreadMessages(app, new MergeMailItems.Params<>(Arrays.asList(letter("2", false), letter("1", false)), t1, 0)));
        run(new MergeThreads(app, new MergeThreads.Params(Arrays.asList(thread("t1", 3), thread("t2", 3)), 0, login, false, false)));

        // Letter 2, which has an unsent change, keeps its local read mark and change bit 1, while
        // its flag follows the server to false.
        assertEquals("unread=false flagged=false changes=1", marks("2"));
        // Letter 1, which has no change, takes the server's values and ends with no change bits.
        assertEquals("unread=true flagged=false changes=0", marks("1"));
        for (MailThreadRepresentation representation : MailContentProvider.getThreadRepresentationDao(app).queryForAll()) {
            // The thread id is the failure message. t2, which was marked read locally, keeps 0
            // unread; t1 takes the server's 3.
            assertEquals(representation.getMailThreadId(), representation.getMailThreadId().equals("t2") ? 0 : 3, representation.getUnreadCount());
        }
    }
}
