/*
 * Robolectric tests that drive the app's main, read and compose screens against a MailServiceStub
 * started once for the class, with a fresh account signed in before each test. Helpers find shown
 * views by their exact text and wait by advancing the main looper. SendMailService is run by hand:
 * started intents are pulled from the application's shadow, and onHandleIntent is called through
 * reflection, so sending happens only when a test calls the Callable it gets back. The network is
 * switched on and off through the ConnectivityManager shadow so that a send can fail offline.
 * StubApplication reads sStub, so startStub must have run before the application is created.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import com.facebook.internal.FacebookInitProvider;
import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.Callable;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.MailWebViewClient;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * A link no segue takes, tapped on the read screen, and the sending snackbar's buttons, against
 * the stand-in service: the snackbar's Edit takes a queued letter back to compose, unsent (a reply
 * stays a reply); an error's button retries and says so. A letter replied to or forwarded shows its
 * mark in the list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LinksAndSendingSnackbarTest.StubApplication.class)
public class LinksAndSendingSnackbarTest {

    /**
     * The receiving account is added once for the whole class, so every letter the tests send has
     * a mailbox to land in.
     */
    private static final String FRIEND = "bob@example.org";
    /** Each test signs in with an account of its own: the app's caches outlive one test's application. */
    private static int sTests;
    private final String mLogin = "sender" + (++sTests) + "@example.com";
    /**
     * Shared by every test and read by StubApplication.onCreate, so it must be started before any
     * application is created.
     */
    private static MailServiceStub sStub;

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // commit writes the preferences synchronously, so the stub's scheme and host are
            // stored before super.onCreate runs.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            // Both providers are registered here, before super.onCreate, so they exist while the
            // application's own set-up runs.
            Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.my.mail.FacebookInitProvider");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        // start returns the stub itself, so it can be assigned in the same statement.
        sStub = new MailServiceStub().start();
        sStub.addAccount(FRIEND, "secret");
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
        // The account is set only after the data manager reports that it is initialized.
        runUntil(dataManager::isInitialized);
        sStub.addAccount(mLogin, "secret");
        Account account = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        // The account type is stored as user data under "type", next to the password.
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        // The auth token is the id of a session the stub opens for this login, so the app's
        // requests to the stub carry a session the stub knows.
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(mLogin)).id);
        dataManager.setAccount(new MailboxProfile(mLogin));
        // Waits until setAccount has produced a mailbox context that holds a profile, checking for
        // null at both levels.
        runUntil(() -> dataManager.getMailboxContext() != null && dataManager.getMailboxContext().getProfile() != null);
        // with its folders, as the login screen leaves it: the list's first load would race them
        assertTrue(AccountFolders.load(mLogin));
        // The tests' attachments are files written under external storage.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Runs at most 1200 rounds of 50 ms looper time plus 25 ms real sleep: about 60 s on the
        // looper and 30 s of wall time. The sleep gives background threads time to post their
        // results.
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // The condition is checked once more after the loop, so a condition that turns true on the
        // last round still passes.
        assertTrue("timed out", done.call());
    }

    private static View shown(View view, String text) {
        // A depth-first search in child order; a view that is not shown cuts off its whole
        // subtree, so text hidden on screen is never matched.
        if (!view.isShown()) {
            return null;
        }
        // The whole text must be equal; a row that only contains the text does not match.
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

    private static WebView webView(View view) {
        // Children are searched before the view itself, and the first WebView found in child order
        // is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof WebView ? (WebView) view : null;
    }

    private static void setNetwork(boolean on) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // A null active network reads as offline; otherwise a connected Wi-Fi network is reported.
        shadowOf(manager).setActiveNetworkInfo(on ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
    }

    /** The next intent the app sent to SendMailService, to run there as the system would: an action goes where the manifest sends it. */
    private static Callable<Intent> nextService() throws Exception {
        Intent service;
        ResolveInfo info;
        // Pops started service intents until one resolves to SendMailService, dropping any others
        // that come before it.
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(service, 0);
        } while (info == null || !SendMailService.class.getName().equals(info.serviceInfo.name));
        // onHandleIntent is not public, so it is made accessible through reflection.
        Method handle = SendMailService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        // The service is created now, but the intent is handled only when the returned Callable is
        // called, which may happen on another thread.
        SendMailService created = Robolectric.buildService(SendMailService.class, service).create().get();
        // service is reassigned in the loop, so it is copied into a variable the lambda can
        // capture.
        Intent intent = service;
        return () -> {
            handle.invoke(created, intent);
            return intent;
        };
    }

    /** A letter to the friend with a file, written from the main screen's Write and sent. */
    private static void send(Activity main, String subject, File file) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 4 bytes written here are what the attachment label "list.txt (4 B)" shows later.
            out.write("milk".getBytes());
        }
        main.findViewById(R.id.compose).performClick();
        // The compose screen is built from the intent that the Write button started.
        WriteActivity write = Robolectric.buildActivity(WriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((CompoundLetterView) write.findViewById(R.id.to)).getEditText().setText(FRIEND + ",");
        ((EditText) write.findViewById(R.id.subject)).setText(subject);
        ((EditText) write.findViewById(R.id.body)).setText("At noon");
        write.findViewById(R.id.attach_file).performClick();
        // Attaching starts a file browser for a result; the test answers it with the file's path
        // in a set under "EXT_FILE_SET".
        ShadowActivity.IntentForResult browser = shadowOf(write).getNextStartedActivityForResult();
        shadowOf(write).receiveResult(browser.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXT_FILE_SET", new HashSet<>(Collections.singletonList(file.getPath()))));
        write.findViewById(R.id.send).performClick();
        // Waits until compose finishes after Send, leaving the letter queued with its service
        // intent.
        runUntil(write::isFinishing);
    }

    /** The queued letter's sending run offline, and the waiting snackbar tapped: the letter back in compose. */
    private static WriteActivity takeBack(Activity main) throws Exception {
        // Runs the queued send; the callers have switched the network off, so the snackbar shows
        // the no-internet text.
        nextService().call();
        runUntil(() -> shown(main.findViewById(R.id.coordinator_layout), main.getString(R.string.no_internet_conection)) != null);
        ((View) shown(main.findViewById(R.id.coordinator_layout), main.getString(R.string.no_internet_conection)).getParent()).performClick();
        // Tapping the snackbar starts an EDIT_NEW_MAIL service intent; handling it opens compose
        // from the application, so the activity is read from the application's shadow, not the
        // main screen's.
        assertEquals("com.my.mail.EDIT_NEW_MAIL", nextService().call().getAction());
        return Robolectric.buildActivity(WriteActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
    }

    /** The main screen, and the Inbox row showing the subject tapped. */
    private static SlideStackActivity openRow(String subject) throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        tap(main, subject);
        return main;
    }

    /** Taps the row or button showing the text, once it shows. */
    private static void tap(Activity main, String text) throws Exception {
        // Waits until the text is shown before tapping it.
        runUntil(() -> shown(main.findViewById(R.id.coordinator_layout), text) != null);
        View row = shown(main.findViewById(R.id.coordinator_layout), text);
        // Climbs from the matched text view to its nearest clickable ancestor, since the row, not
        // its label, takes the click.
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** The read screen's menu action (reply, forward) on the letter shown: the compose screen it opens. */
    private static WriteActivity answer(Activity main, int action) throws Exception {
        // The menu button appears only once the read screen has loaded the letter.
        runUntil(() -> main.findViewById(R.id.message_menu_button) != null);
        main.findViewById(R.id.message_menu_button).performClick();
        main.findViewById(action).performClick();
        return Robolectric.buildActivity(WriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Send (or Save draft) once the letter has its recipient, then the queued letter's sending run. */
    private static void sendAndRun(WriteActivity write, int button) throws Exception {
        // Waits until the recipient field holds exactly one address, because a reply's address is
        // filled in after the screen opens.
        runUntil(() -> ((CompoundLetterView) write.findViewById(R.id.to)).getItemsCount() == 1);
        write.findViewById(button).performClick();
        runUntil(write::isFinishing);
        // Runs the queued send, after compose has finished.
        nextService().call();
    }

    /** The drawer's folder of that name. */
    private static void openFolder(Activity main, String name) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // The drawer opens without animation; the folder's row is waited for before the list is
        // scanned.
        runUntil(() -> shown(main.findViewById(R.id.folder_list), name) != null);
        AdapterView<?> folders = main.findViewById(R.id.folder_list);
        // Each visible row that shows the name gets an item click with its position and id.
        for (int i = 0; i < folders.getChildCount(); i++) {
            if (shown(folders.getChildAt(i), name) != null) {
                folders.performItemClick(folders.getChildAt(i), i, folders.getItemIdAtPosition(i));
            }
        }
    }

    /** Whether the row showing the subject shows the mark of that id. */
    private static boolean marked(View list, String subject, int mark) {
        View row = shown(list, subject);
        // Climbs from the subject's text view until an ancestor contains a view with the mark's
        // id; the mark must also be VISIBLE to count.
        while (row != null && row.findViewById(mark) == null) {
            row = (View) row.getParent();
        }
        return row != null && row.findViewById(mark).getVisibility() == View.VISIBLE;
    }

    @Test
    public void aLinkNoSegueTakesShowsTheNoBrowserMessageAndTheReadScreenStays() throws Exception {
        MailStore.Message letter = sStub.deliver(mLogin, MailStore.INBOX, "eve@example.com", "Broken link", "");
        // The link's scheme is one that no activity resolves.
        letter.html = "<p>See <a href=\"htp:/broken\">this</a>.</p>";
        // Opened from its row in the main screen's Inbox.
        SlideStackActivity read = openRow("Broken link");
        runUntil(() -> webView(read.getWindow().getDecorView()) != null
                && shadowOf(webView(read.getWindow().getDecorView())).getWebViewClient() instanceof MailWebViewClient);
        WebView body = webView(read.getWindow().getDecorView());

        // true means the client dealt with the URL itself rather than letting the WebView load it;
        // that path shows the no-browser toast.
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "htp:/broken"));
        runUntil(() -> read.getString(R.string.no_browser_to_open_link).equals(ShadowToast.getTextOfLatestToast()));
        // The read screen stays open and the letter body stays shown after the failed link.
        assertFalse(read.isFinishing());
        assertTrue(body.isShown());
    }

    @Test
    public void offlineTheSnackbarsEditTakesTheQueuedLetterBackToComposeAndItIsNotSent() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        setNetwork(false);
        // The network goes off before Send, so the letter waits in the queue.
        send(main, "Plans", new File(Environment.getExternalStorageDirectory(), "list.txt"));
        WriteActivity edit = takeBack(main);
        assertEquals(Arrays.asList(FRIEND), ((CompoundLetterView) edit.findViewById(R.id.to)).getEmails());
        assertEquals("Plans", ((EditText) edit.findViewById(R.id.subject)).getText().toString());
        assertEquals("At noon", ((EditText) edit.findViewById(R.id.body)).getText().toString());
        assertNotNull(shown(edit.getWindow().getDecorView(), "list.txt (4 B)"));
        // Taking the letter back leaves no stored send parameters behind.
        assertEquals(0, MailContentProvider.getDao(RuntimeEnvironment.getApplication(), SendMessagePersistParamsImpl.class).countOf());

        setNetwork(true);
        // Back online, queued letters are sent again; the Sent folder staying empty shows the
        // taken-back letter was not among them.
        SendMailService.sendOutdatedMessages(RuntimeEnvironment.getApplication());
        nextService().call();
        assertTrue(sStub.getStore().messagesIn(sStub.getStore().getAccount(mLogin), MailStore.SENT).isEmpty());
    }

    @Test
    public void aReplyTakenBackByTheSnackbarsEditIsSentAsAReply() throws Exception {
        MailStore.Message lunch = sStub.deliver(mLogin, MailStore.INBOX, FRIEND, "Lunch", "At noon?");
        SlideStackActivity main = openRow("Lunch");
        runUntil(() -> main.findViewById(R.id.message_menu_button) != null);
        main.findViewById(R.id.message_menu_button).performClick();
        main.findViewById(R.id.message_menu_reply).performClick();
        // The reply screen is built from the intent started by the menu's Reply.
        WriteActivity reply = Robolectric.buildActivity(WriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        runUntil(() -> ((CompoundLetterView) reply.findViewById(R.id.to)).getItemsCount() == 1);
        // The network goes off only after the reply's recipient is filled, so the send is queued
        // offline.
        setNetwork(false);
        reply.findViewById(R.id.send).performClick();
        runUntil(reply::isFinishing);

        WriteActivity edit = takeBack(main);
        setNetwork(true);
        edit.findViewById(R.id.send).performClick();
        runUntil(edit::isFinishing);
        nextService().call();
        // The letter sent from the reopened compose still refers to the original letter's id.
        assertEquals(lunch.id, sStub.getStore().messagesIn(sStub.getStore().getAccount(mLogin), MailStore.SENT).get(0).inReplyTo);
    }

    @Test
    public void aFailedSendsButtonSaysRetryAndRetries() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        File file = new File(Environment.getExternalStorageDirectory(), "gone.txt");
        send(main, "Lost file", file);
        // The file is deleted after Send but before the sending runs, so the send fails and shows
        // the error snackbar.
        assertTrue(file.delete());
        nextService().call();
        runUntil(() -> shown(main.findViewById(R.id.coordinator_layout), main.getString(R.string.sending_error)) != null);

        View button = shown(main.findViewById(R.id.coordinator_layout), "Retry");
        button.performClick();
        // Tapping Retry starts a RETRY_MAIL service intent.
        assertEquals("com.my.mail.RETRY_MAIL", nextService().call().getAction());
    }

    @Test
    public void editTappedWhileTheLetterIsOnItsWayOpensNothingOnceItIsSent() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        send(main, "On its way", new File(Environment.getExternalStorageDirectory(), "way.txt"));
        // Drains the activities started so far, so the check at the end sees only what opens after
        // Edit.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // the file browser the letter's file came from
        }
        Callable<Intent> sending = nextService();
        // The send runs on its own thread, so the main thread can show the sending snackbar and
        // tap Edit while the send is still under way.
        Thread service = new Thread(() -> {
            try {
                sending.call();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // The stand-in holds the letter until Edit is tapped.
        synchronized (sStub.getStore()) {
            // The thread starts while this thread holds the store's monitor, and Edit is tapped
            // before that monitor is released.
            service.start();
            runUntil(() -> shown(main.findViewById(R.id.coordinator_layout), main.getString(R.string.sending_message)) != null);
            shown((View) shown(main.findViewById(R.id.coordinator_layout), main.getString(R.string.sending_message)).getParent(), "Edit").performClick();
        }
        // Joining waits for the send to finish, so the EDIT_NEW_MAIL intent is handled only after
        // the letter is in Sent.
        service.join();
        assertEquals("com.my.mail.EDIT_NEW_MAIL", nextService().call().getAction());
        assertEquals(1, sStub.getStore().messagesIn(sStub.getStore().getAccount(mLogin), MailStore.SENT).size());
        // Handling the edit after the letter has been sent opens no compose screen.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aLetterRepliedToForwardedOrAnsweredFromDraftsShowsItsMarkInTheListAfterAPull() throws Exception {
        // Party is never answered and serves as the letter that has no mark.
        for (String subject : new String[]{"Lunch", "Report", "Tickets", "Party"}) {
            sStub.deliver(mLogin, MailStore.INBOX, FRIEND, subject, "At noon?");
        }
        SlideStackActivity main = openRow("Lunch");
        sendAndRun(answer(main, R.id.message_menu_reply), R.id.send);
        tap(main, "Report");
        // A forward has no recipient, so the friend's address is typed in before sending.
        WriteActivity forward = answer(main, R.id.message_menu_forward);
        ((CompoundLetterView) forward.findViewById(R.id.to)).getEditText().setText(FRIEND + ",");
        sendAndRun(forward, R.id.send);
        tap(main, "Tickets");
        // The reply to Tickets is saved as a draft, then opened from Drafts and sent from there.
        sendAndRun(answer(main, R.id.message_menu_reply), R.id.save_draft);
        openFolder(main, "Drafts");
        tap(main, "Re: Tickets");
        sendAndRun(Robolectric.buildActivity(WriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get(), R.id.send);

        openFolder(main, "Inbox");
        // Waits until any running load has finished before starting the pull, then polls until all
        // three marks appear.
        runUntil(() -> !main.getMailsFragment().getDataProvider().isRefreshing());
        main.getMailsFragment().getMessagesController().onRefresh();
        View list = main.findViewById(R.id.mail_fragment_frame);
        runUntil(() -> marked(list, "Lunch", R.id.replied) && marked(list, "Report", R.id.forwarded) && marked(list, "Tickets", R.id.replied));
        // Party shows neither mark, and Lunch has only the reply mark.
        assertTrue(shown(list, "Party") != null && !marked(list, "Party", R.id.replied) && !marked(list, "Party", R.id.forwarded)
                && !marked(list, "Lunch", R.id.forwarded));
    }
}
