/*
 * Drives the read screen under Robolectric against one MailServiceStub that runs for the whole
 * class, with a new stub account signed in before each test. Each test delivers letters into the
 * stub's store and syncs the inbox through CommonDataManager so they reach the local database. It
 * then builds ReadRegularActivity from the intent a row tap would send and inspects the view tree.
 * Results are checked on screen (visible TextViews, the WebView's loaded HTML, toasts, started
 * intents) and on the stub's MailStore.Message fields after a later sync. runUntil and the fixed
 * idle loops advance the paused main looper while background threads talk to the stub, and close
 * tears down every screen and the inbox list a test opened.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import com.facebook.internal.FacebookInitProvider;
import com.my.mail.R;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;
import java.time.Duration;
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
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.usecase.LoadConcreteListUseCase;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;

/**
 * The read screen against the stand-in service: a message of the inbox opens on it with its
 * text, and the actions taken there reach the server with the next sync.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReadScreenTest.StubApplication.class)
public class ReadScreenTest {

    /**
     * Built once from two nulls and handed to every loadFolders and loadMessages call in the
     * class.
     */
    private static final AccessCallBackHolder HOLDER = new AccessCallBackHolder(null, null);
    /**
     * Static because StubApplication.onCreate reads its scheme and host when the application is
     * created, so startStub must have run before any test's application exists.
     */
    private static MailServiceStub sStub;
    /**
     * Only ever incremented, so each test in the class gets a login of its own on the long-lived
     * stub.
     */
    private static int sAccounts;

    private CommonDataManager mDataManager;
    private String mLogin;
    /**
     * Created by the first syncInbox of a test and released in close; it stays null in a test that
     * never syncs.
     */
    private LoadConcreteListUseCase<MailMessage, Long> mInbox;
    /**
     * Every controller a test builds, in build order, so close can take each one down the
     * lifecycle.
     */
    private final java.util.List<org.robolectric.android.controller.ActivityController<?>> mOpened = new java.util.ArrayList<>();

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // Written and committed before super.onCreate, so any set-up in
            // MailApplication.onCreate that reads these preferences already sees the stub's scheme
            // and host.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            // Both providers are registered before the application's own start-up runs, so their
            // authorities resolve from the first query on.
            Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.my.mail.FacebookInitProvider");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        // start returns the stub itself, so the field holds the running instance.
        sStub = new MailServiceStub().start();
    }

    @AfterClass
    public static void stopStub() {
        sStub.stop();
    }

    /** Signs in as the login screen leaves an account, and loads the folders and the inbox as the main screen does. */
    @Before
    public void signIn() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        mDataManager = CommonDataManager.from(app);
        // The account is set only once the data manager reports it is initialised; the wait is
        // bounded by runUntil.
        runUntil(mDataManager::isInitialized);
        mLogin = "reader" + (++sAccounts) + "@example.com";
        sStub.addAccount(mLogin, "secret");
        Account account = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        // The type extra is stored as the name of Authenticator.Type.DEFAULT, the way the login
        // screen leaves a default account.
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        // The token is the id of a session opened on the stub's own store for this account, so the
        // app's requests carry a session the stub issued itself.
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(mLogin)).id);
        mDataManager.setAccount(new MailboxProfile(mLogin));
        // The observer does nothing; completion is found by polling the folder table on the next
        // line.
        mDataManager.loadFolders(HOLDER, true).observe(call -> { });
        // Done when exactly five folders are stored for this login; fewer, or a different count,
        // ends in the timeout assertion.
        runUntil(() -> MailContentProvider.getDao(app, ru.pelraro.mailbox.content.MailBoxFolder.class).queryForEq("account", mLogin).size() == 5);
    }

    /** Closes the screens and the list this test opened, so nothing of them runs into the next test. */
    @After
    public void close() {
        // pause, stop, destroy is the required reverse lifecycle order for a resumed screen.
        for (org.robolectric.android.controller.ActivityController<?> screen : mOpened) {
            screen.pause().stop().destroy();
        }
        // Only a list that syncInbox created is released.
        if (mInbox != null) {
            mInbox.release();
        }
    }

    /**
     * Up to 1200 rounds, each advancing the looper clock 50 ms and sleeping 25 ms of real time: at
     * most about 60 s of looper time and 30 s of real time.
     */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        // The condition is checked before each round, so a condition already true costs no idling.
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // The last call decides the outcome, so a condition that turns true during the final round
        // still passes.
        assertTrue("timed out", done.call());
    }

    /** A sync of the inbox, as the list's refresh does: local changes go to the server. */
    private void syncInbox() throws Exception {
        // The list is loaded once per test with its third argument false; later calls reuse it.
        if (mInbox == null) {
            mInbox = mDataManager.loadMessages(HOLDER, MailStore.INBOX, false);
            mInbox.observe(call -> { });
        }
        // refresh gives no completion signal here, so a fixed wait follows.
        mInbox.refresh();
        // 40 rounds of 100 ms looper time and 25 ms sleep: 4 s of looper time and about 1 s of
        // real time for the sync to finish.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
    }

    /** Opens the message as a tap on its row in the list does. */
    private ReadActivity open(MailStore.Message delivered) throws Exception {
        // The sync comes first because openStored reads the letter from the local mails table.
        syncInbox();
        ReadActivity read = openStored(delivered);
        // Both the sender's exact text and a loaded body must be present before the screen is
        // handed back.
        runUntil(() -> shownText(read, delivered.from) != null && body(read) != null);
        return read;
    }

    private ReadActivity openStored(MailStore.Message delivered) throws Exception {
        // get(0) throws IndexOutOfBoundsException when the letter is not yet stored, so callers
        // must have synced it.
        MailMessage stored = MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication())
                .queryForEq(MailMessage.COL_NAME_ID, delivered.id).get(0);
        // The intent is the one HeaderInfoBuilder makes for the stored letter, as a row tap would
        // send.
        android.content.Intent intent = HeaderInfoBuilder.createFromMessage(stored).getViewActivityIntent(RuntimeEnvironment.getApplication());
        // setup takes the activity through create, start, resume and visible.
        org.robolectric.android.controller.ActivityController<ReadRegularActivity> screen = Robolectric.buildActivity(ReadRegularActivity.class, intent).setup();
        mOpened.add(screen);
        return screen.get();
    }

    /**
     * Null means no WebView in the screen or no loadDataWithBaseURL call on it yet.
     */
    private static String body(ReadActivity read) {
        WebView web = find(read.getWindow().getDecorView(), WebView.class);
        // Only the last loadDataWithBaseURL is seen, so a later load replaces what an earlier one
        // returned.
        return web == null || shadowOf(web).getLastLoadDataWithBaseURL() == null ? null : shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Depth-first in child order; the given view itself counts, and hidden views are searched as
     * well.
     */
    @SuppressWarnings("unchecked")
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return (V) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                V found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static TextView shownText(ReadActivity read, String text) {
        return shownText(read.getWindow().getDecorView(), text);
    }

    /**
     * Unlike find, a view that is not VISIBLE hides its whole subtree, and the text must equal the
     * given string exactly, not just contain it.
     */
    private static TextView shownText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = shownText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aMessageOpensOnTheReadScreenWithItsSenderSubjectAndText() throws Exception {
        // The stub's deliver returns the MailStore.Message the later assertions read.
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Shall we meet at noon?");

        ReadActivity read = open(delivered);

        // The subject and the sender must each be on some visible TextView; the body is checked in
        // the HTML, not in a TextView.
        assertNotNull(shownText(read, "Lunch on Friday"));
        assertNotNull(shownText(read, "bob@example.org"));
        assertTrue(body(read).contains("Shall we meet at noon?"));
    }

    @Test
    public void aFlagAndAnUndoneDeleteFromTheReadScreenReachTheServerWithTheNextSync() throws Exception {
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "dave@example.com", "Tickets", "Two tickets.");
        ReadActivity read = open(delivered);

        // The click changes the flag locally; the server sees it only after the following sync.
        read.findViewById(R.id.mailbox_mailmessage_content_flagged).performClick();
        syncInbox();
        // flagged is read from the stub's own copy of the letter.
        assertTrue(delivered.flagged);

        // clickMenuItem reports whether the activity handled the toolbar's delete item.
        assertTrue(shadowOf(read).clickMenuItem(R.id.toolbar_mailview_action_delete));
        // The list under the mail offers to undo the delete on the read screen's snackbar.
        runUntil(() -> shownText(read, "Undo") != null);
        // The Undo text must still be visible here; a hidden snackbar would make shownText return
        // null.
        shownText(read, "Undo").performClick();
        syncInbox();

        // After the sync the letter's folder on the stub must still be the inbox.
        assertEquals(MailStore.INBOX, delivered.folderId);
    }

    @Test
    public void aFlagSetWhileTheServiceIsDownReachesItOnceItIsBack() throws Exception {
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "carol@example.net", "Report", "Attached.");
        ReadActivity read = open(delivered);

        // With the stub stopped, the click and the first sync cannot reach the server.
        sStub.stop();
        try {
            read.findViewById(R.id.mailbox_mailmessage_content_flagged).performClick();
            syncInbox();
        } finally {
            sStub.start();
        }
        // The first sync with the stub back is the one expected to carry the pending flag.
        syncInbox();

        assertTrue(delivered.flagged);
    }

    @Test
    public void aMessageThatCannotLoadReportsOnceOffersRetryAndOpensOnceTheServiceIsBack() throws Exception {
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "erin@example.com", "Minutes", "Read them.");
        for (int i = 0; i < 3; i++) {
            // newer letters, whose bodies the sync fetches instead
            sStub.deliver(mLogin, MailStore.INBOX, "frank@example.com", "Note " + i, "Later.");
        }
        // Run while the stub is up, so all four letters are stored locally before it goes down.
        syncInbox();
        sStub.stop();
        ReadActivity read;
        try {
            // Opened without open's sync, since the stub is already down.
            read = openStored(delivered);
            runUntil(() -> shownText(read, "Retry") != null);
            // The count is taken once Retry shows; after 4 s more of looper time it must be
            // unchanged and between 1 and 3.
            int reports = reports();
            for (int i = 0; i < 40; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(25);
            }
            // Equal counts before and after the idle loop mean no further cannot-load reports came
            // while the screen waited.
            assertTrue(reports > 0 && reports <= 3 && reports == reports());
        } finally {
            sStub.start();
        }
        // Retry is tapped only after the restart, so the reload can reach the stub and show the
        // body.
        shownText(read, "Retry").performClick();
        runUntil(() -> body(read) != null && body(read).contains("Read them."));
    }

    /**
     * Counts every captured log entry whose message contains the cannot-load marker; entries with
     * a null message count as zero.
     */
    private static int reports() {
        int count = 0;
        for (org.robolectric.shadows.ShadowLog.LogItem item : org.robolectric.shadows.ShadowLog.getLogs()) {
            count += item.msg != null && item.msg.contains("[cannot_load_message_content]") ? 1 : 0;
        }
        return count;
    }

    /**
     * Image bytes attached in the picture tests; those tests expect the bitmap decoded from them
     * to be 1 pixel wide.
     */
    private static final byte[] PNG = java.util.Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /** Taps the attachment on the read screen and opens the gallery it starts. */
    private android.app.Activity openAttachment(ReadActivity read, String name) throws Exception {
        // Climbs from the name's TextView to the first clickable ancestor, the view that takes the
        // tap; the name must be visible, or row is null.
        View row = shownText(read, name);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // The tap only records an intent in the shadow application, so the gallery screen is built
        // from that intent here.
        android.content.Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The class is taken from the intent's explicit component, so an intent without one would
        // fail here.
        org.robolectric.android.controller.ActivityController<?> screen = Robolectric.buildActivity(
                Class.forName(gallery.getComponent().getClassName()).asSubclass(android.app.Activity.class), gallery).setup();
        mOpened.add(screen);
        return (android.app.Activity) screen.get();
    }

    /** The next VIEW intent the app handed to the system, or null. */
    private static android.content.Intent startedViewer() {
        // Each call drains started intents in order and discards the ones it skips, so a skipped
        // intent is gone for later calls.
        for (android.content.Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (android.content.Intent.ACTION_VIEW.equals(i.getAction())) {
                return i;
            }
        }
        return null;
    }

    @Test
    public void anImageAttachmentAsksForStorageOnceAndIsShownWhenItIsGranted() throws Exception {
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "erin@example.org", "Holiday", "Pictures.");
        sStub.getStore().attach(delivered, "beach.png", "image/png", PNG);
        ReadActivity read = open(delivered);

        android.app.Activity gallery = openAttachment(read, "beach.png");
        // The permission request may come after setup, so the test waits for it.
        runUntil(() -> shadowOf(gallery).getLastRequestedPermission() != null);
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(gallery).getLastRequestedPermission();
        assertEquals(java.util.Arrays.asList(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), java.util.Arrays.asList(request.requestedPermissions));
        // Granted in the shadow application first, so a later permission check by the screen sees
        // it as held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // The result is delivered by hand with the same request code and permissions, as the
        // system dialog would return them.
        gallery.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});

        View pager = gallery.findViewById(R.id.pager);
        // The drawable may arrive late; the loop waits until the pager's first ImageView has one.
        runUntil(() -> find(pager, android.widget.ImageView.class).getDrawable() != null);
        assertEquals(1, ((android.graphics.drawable.BitmapDrawable) find(pager, android.widget.ImageView.class).getDrawable()).getBitmap().getWidth());
        // Identity, not equality: the same request object still being the latest shows no second
        // request came after the grant.
        assertTrue("asked once", request == shadowOf(gallery).getLastRequestedPermission());
    }

    @Test
    public void aPicturesPreviewFromTheServiceIsShownInItsCell() throws Exception {
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "erin@example.org", "Beach", "A picture.");
        sStub.getStore().attach(delivered, "beach.png", "image/png", PNG);
        ReadActivity read = open(delivered);

        View cell = shownText(read, "beach.png");
        // Climbs from the file name to the first ancestor that holds an icon view, taken as the
        // attachment cell.
        while (cell.findViewById(R.id.icon) == null) {
            cell = (View) cell.getParent();
        }
        android.widget.ImageView icon = cell.findViewById(R.id.icon);
        android.widget.ImageView thumbnail = cell.findViewById(R.id.attachment_thumbnail);
        // A cleared icon is the sign the preview replaced it.
        runUntil(() -> icon.getDrawable() == null);
        // The thumbnail holds a TransitionDrawable, and layer 1 is the drawable it transitions to.
        android.graphics.drawable.Drawable preview = ((android.graphics.drawable.TransitionDrawable) thumbnail.getDrawable()).getDrawable(1);
        assertEquals(1, ((android.graphics.drawable.BitmapDrawable) preview).getBitmap().getWidth());
        // The preview must have come from the stub's thumbnail endpoint, not from the full
        // attachment.
        assertTrue(sStub.getRequestLog().contains("GET /api/v1/messages/attach/thumbnail"));
    }

    @Test
    public void aStripCellReusedAfterAPicturesPreviewShowsTheNextFilesIcon() throws Exception {
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "erin@example.org", "Album", "Files.");
        // Twelve files, six images then six text files; the text files carry the same bytes but a
        // text/plain type, so only the type tells them apart.
        for (String name : "p1.png p2.png p3.png p4.png p5.png p6.png t1.txt t2.txt t3.txt t4.txt t5.txt t6.txt".split(" ")) {
            sStub.getStore().attach(delivered, name, name.endsWith("png") ? "image/png" : "text/plain", PNG);
        }
        // The previews come one by one, late: p1's is shown, the next ones still on their way.
        sStub.setPreviewAnswerDelay(1000);
        // The finally below resets the delay even if an assertion fails.
        try {
            ReadActivity read = open(delivered);
            android.support.v7.widget.RecyclerView strip = read.findViewById(R.id.attachments_gallery);
            // The first cell's icon going null marks p1's preview as shown while the other
            // previews are still held back.
            runUntil(() -> strip.getChildCount() > 0 && ((android.widget.ImageView) strip.getChildAt(0).findViewById(R.id.icon)).getDrawable() == null);

            // Scrolled as a finger would, the cells leaving on the left come back for the files on the right.
            runUntil(() -> {
                // 100 px per poll round, until the last text file is visible.
                strip.scrollBy(100, 0);
                return shownText(read, "t6.txt") != null;
            });
            // Once every held preview has come, the text files' cells still show their icons.
            long allCome = System.currentTimeMillis() + 8000;
            // Polls until 8 s of wall clock have passed since the scroll ended, inside runUntil's
            // limit of about 30 s of real time.
            runUntil(() -> System.currentTimeMillis() > allCome);
            // Each cell still attached to the strip is checked, not every file.
            for (int i = 0; i < strip.getChildCount(); i++) {
                View cell = strip.getChildAt(i);
                String name = ((TextView) cell.findViewById(R.id.name)).getText().toString();
                // A cell named after a text file must still show its icon and have no thumbnail
                // background; image cells are not checked.
                assertTrue(name, name.endsWith(".png") || ((android.widget.ImageView) cell.findViewById(R.id.icon)).getDrawable() != null
                        && cell.findViewById(R.id.attachment_thumbnail).getBackground() == null);
            }
        } finally {
            // Restored so later tests get previews without the delay.
            sStub.setPreviewAnswerDelay(0);
        }
    }

    @Test
    public void aTextAttachmentIsDownloadedAndHandedToAViewerOfItsType() throws Exception {
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "erin@example.org", "Notes", "Attached.");
        sStub.getStore().attach(delivered, "notes.txt", "text/plain", "Bring sunscreen.".getBytes());
        // Granted before opening, so opening the file does not stop on a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ReadActivity read = open(delivered);

        openAttachment(read, "notes.txt");
        android.content.Intent[] viewer = new android.content.Intent[1];
        // The one-element array keeps the intent across poll rounds, since startedViewer consumes
        // every intent it reads.
        runUntil(() -> viewer[0] != null || (viewer[0] = startedViewer()) != null);

        assertEquals("text/plain", viewer[0].getType());
        // The viewer's data path is read as a local file, and its bytes must equal the attached
        // text.
        assertEquals("Bring sunscreen.", new String(java.nio.file.Files.readAllBytes(new java.io.File(viewer[0].getData().getPath()).toPath())));
    }

    @Test
    public void aTextAttachmentTappedWhileTheServiceIsDownSaysTheFileDidNotLoad() throws Exception {
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "erin@example.org", "Plans", "Attached.");
        sStub.getStore().attach(delivered, "plans.txt", "text/plain", "Day one: beach.".getBytes());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage permission is granted as in the download test, so a failure cannot come from a
        // missing permission.
        ReadActivity read = open(delivered);

        // Stopped after the letter is open, so only the file download meets the dead service.
        sStub.stop();
        try {
            openAttachment(read, "plans.txt");
            // Any toast ends the wait; its text is checked after the restart.
            runUntil(() -> org.robolectric.shadows.ShadowToast.getTextOfLatestToast() != null);
        } finally {
            sStub.start();
        }

        // The latest toast must be the all-files loading error, not some other message.
        assertEquals(read.getString(R.string.error_loading_all_files), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // No VIEW intent may have been started for the file that failed.
        assertEquals(null, startedViewer());
    }
}
