/*
 * Runs the compose screen end to end against a local MailServiceStub. StubApplication points the
 * app at the stub before it starts. signIn recreates both accounts at the stub, puts LOGIN on the
 * device with a session the stub opened, and waits for the mailbox to load. Each test fills
 * WriteActivity through its views. sendAndRunService then runs the queued SendMailService by hand,
 * and the test reads the result back from the stub's MailStore. All tests share one static stub,
 * so the application's onCreate depends on startStub having run before each application instance
 * is made.
 */
package ru.pelraro.fragments.mailbox.newmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.internal.FacebookInitProvider;
import com.my.mail.R;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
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

import ru.pelraro.MailApplication;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.SlideStackActivity;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * The compose screen against the stand-in service: a checked letter with a file, a reply and a
 * forward built as the read screen builds them, a draft; each reaches the service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = NewMailFragmentTest.StubApplication.class)
public class NewMailFragmentTest {

    /**
     * LOGIN is the signed-in sender; FRIEND receives mail. signIn recreates both accounts at the
     * stub before every test.
     */
    private static final String LOGIN = "anna@example.com";
    private static final String FRIEND = "bob@example.org";

    /**
     * Shared by every test in the class; only() fails when a folder holds more than one message,
     * which is why signIn removes and re-adds the accounts each time.
     */
    private static MailServiceStub sStub;

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // commit() writes synchronously, so the stub's scheme and host are stored before
            // super.onCreate reads the preferences.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            // Robolectric does not create these providers by itself, so they are registered under
            // their authorities before the app's start-up uses them.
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

    @Before
    public void signIn() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        CommonDataManager dataManager = CommonDataManager.from(app);
        // The data manager loads asynchronously; accounts are changed only after it reports
        // initialised.
        runUntil(dataManager::isInitialized);
        sStub.getStore().removeAccount(LOGIN);
        sStub.getStore().removeAccount(FRIEND);
        sStub.addAccount(LOGIN, "secret");
        sStub.addAccount(FRIEND, "secret");
        Bundle userData = new Bundle();
        // Marks the device account as the default account type of Authenticator.
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        AccountManagerWrapper accounts = Authenticator.getAccountManagerWrapper(app);
        Account account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
        accounts.addAccount(account, "secret", userData);
        // The stored token is the id of a session the stub opened for LOGIN, so the app's requests
        // carry a session the stub recognises.
        accounts.setAuthToken(account, "ru.pelraro.mpop.token", sStub.getStore().openSession(sStub.getStore().getAccount(LOGIN)).id);
        dataManager.setAccount(new MailboxProfile(LOGIN));
        // setAccount fills the mailbox context in the background; tests that open the compose
        // screen need both the context and its profile.
        runUntil(() -> dataManager.getMailboxContext() != null && dataManager.getMailboxContext().getProfile() != null);
        // Tests write attachment files to external storage, which needs this permission.
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Polls up to 1200 times; each round advances the main looper by 50 ms of fake time and sleeps
     * 25 ms so background threads can progress, about 30 s of real waiting. The final assert fails
     * with "timed out" if the condition never held.
     */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /** The send button, then the queued letter handed to the sending service, as the system runs it. */
    private static void sendAndRunService(Activity write, int button) throws Exception {
        write.findViewById(button).performClick();
        // The compose screen finishes once it hands the letter off; the started service is looked
        // up only after that.
        runUntil(write::isFinishing);
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service.getComponent() == null || !service.getComponent().getClassName().equals(SendMailService.class.getName()));
        // onHandleIntent is not public, so it is reached by reflection and runs the sending work
        // on the test thread, on a service that Robolectric has created.
        Method handle = SendMailService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(SendMailService.class, service).create().get(), service);
    }

    /**
     * Returns the single message of that account in that folder; it fails if there are two or
     * more, or none.
     */
    private static MailStore.Message only(String login, long folder) {
        MailStore.Message found = null;
        for (MailStore.Message message : sStub.getStore().getAccount(login).messages.values()) {
            if (message.folderId == folder) {
                assertEquals(null, found);
                found = message;
            }
        }
        assertNotNull(found);
        return found;
    }

    private static WriteActivity open(Intent intent) throws Exception {
        // setup() takes the activity through creation to resumed; the idle then runs anything it
        // posted to the main looper.
        WriteActivity write = Robolectric.buildActivity(WriteActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return write;
    }

    /**
     * Builds the reply or forward intent from the stub's message as the read screen would. The
     * action string picks reply or forward, and reply_all false keeps the recipients to the
     * sender.
     */
    private static Intent answering(MailStore.Message original, String action) {
        MailMessage message = new MailMessage();
        message.setId(original.id);
        message.setSubject(original.subject);
        message.setFrom(original.from);
        // The date is not taken from the stub, so the current time is used.
        message.setDate(new Date());
        message.setFolderId(original.folderId);
        message.setAccountName(LOGIN);
        return WriteActivity.createIntent(action).setClass(RuntimeEnvironment.getApplication(), WriteActivity.class)
                .putExtra("reply_all", false)
                .putExtra("extra_new_mail_params", (Parcelable) new NewMailParameters.Builder()
                        .setHeaderInfo(HeaderInfoBuilder.createFromMessage(message)).build());
    }

    @Test
    public void aCheckedLetterWithAFileReachesSentAndTheInboxAndTheMainScreenSaysSent() throws Exception {
        SlideStackActivity main = Robolectric.buildActivity(SlideStackActivity.class).setup().get();
        WriteActivity write = open(new Intent(main, WriteActivity.class));
        CompoundLetterView to = (CompoundLetterView) write.findViewById(R.id.to);
        // Sending with nothing in To is refused and the field shows the no-recipients error.
        write.findViewById(R.id.send).performClick();
        assertEquals(write.getString(R.string.write_no_recipients), String.valueOf(to.getEditText().getError()));
        // The trailing comma turns FRIEND into a recipient bubble; the next text stays in the
        // field as an unfinished address.
        to.getEditText().setText(FRIEND + ",");
        to.getEditText().setText("not-an-address");
        // The send is refused again, and the error names the malformed text.
        write.findViewById(R.id.send).performClick();
        assertEquals(write.getString(R.string.invalid_email, "not-an-address"), String.valueOf(to.getEditText().getError()));
        // Clearing the field leaves only the FRIEND bubble as recipient.
        to.getEditText().setText("");
        ((EditText) write.findViewById(R.id.subject)).setText("Plans");

        // A file picked in the file browser comes back to the form.
        File file = new File(Environment.getExternalStorageDirectory(), "list.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("milk".getBytes());
        }
        write.findViewById(R.id.attach_file).performClick();
        // The attach button starts the file browser for a result; the test answers it with the
        // file's path in EXT_FILE_SET instead of running the browser.
        ShadowActivity.IntentForResult browser = shadowOf(write).getNextStartedActivityForResult();
        assertEquals("ru.pelraro.ui.MailFileBrowserActivity", browser.intent.getComponent().getClassName());
        shadowOf(write).receiveResult(browser.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXT_FILE_SET", new HashSet<>(Arrays.asList(file.getPath()))));
        sendAndRunService(write, R.id.send);

        MailStore.Message sent = only(LOGIN, MailStore.SENT);
        assertEquals("Plans", sent.subject);
        // The bytes written above reach the sender's Sent copy unchanged.
        assertEquals("milk", new String(sent.attachments.values().iterator().next().data));
        assertEquals("list.txt", only(FRIEND, MailStore.INBOX).attachments.values().iterator().next().name);
        // The main screen built first is still alive and must show the sent message in its
        // coordinator layout.
        runUntil(() -> main.findViewById(R.id.coordinator_layout) != null
                && findText(main.findViewById(R.id.coordinator_layout), main.getString(R.string.message_sent_successful)));
    }

    /**
     * Depth-first search of the view tree for a TextView whose whole text equals the given string;
     * contentEquals also compares spanned text.
     */
    private static boolean findText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (findText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aMalformedRecipientTakenOutWithDeleteLeavesTheLetterToTheGoodOne() throws Exception {
        WriteActivity write = open(new Intent(RuntimeEnvironment.getApplication(), WriteActivity.class));
        CompoundLetterView to = (CompoundLetterView) write.findViewById(R.id.to);
        // The empty To field shows its hint.
        assertEquals(write.getString(R.string.write_to_hint), String.valueOf(to.getEditText().getHint()));
        to.getEditText().requestFocus();
        to.getEditText().setText(FRIEND + ",");
        // FRIEND becomes one bubble and the malformed address a second one, so the letter has one
        // good and one bad recipient.
        to.getEditText().setText("zed@@example,");
        write.findViewById(R.id.send).performClick();
        // The bad recipient blocks sending, so the screen stays open.
        assertFalse(write.isFinishing());
        // Delete in the empty field selects the last bubble; Delete again takes it out.
        write.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        // The first Delete only selects; both bubbles are still there.
        assertEquals(2, to.getItemsCount());
        write.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        assertEquals(Arrays.asList(FRIEND), to.getEmails());
        ((EditText) write.findViewById(R.id.subject)).setText("Only you");
        sendAndRunService(write, R.id.send);
        assertEquals(Arrays.asList(FRIEND), only(LOGIN, MailStore.SENT).to);
        assertEquals("Only you", only(FRIEND, MailStore.INBOX).subject);
    }

    @Test
    public void aReplyAnswersTheSenderWithTheQuoteAndAForwardCarriesTheFiles() throws Exception {
        MailStore.Message lunch = sStub.deliver(LOGIN, MailStore.INBOX, FRIEND, "Lunch", "At noon?");
        WriteActivity reply = open(answering(lunch, RuntimeEnvironment.getApplication().getString(R.string.action_reply)));
        // The reply's To field is filled asynchronously; the wait ends once it holds one address.
        runUntil(() -> ((CompoundLetterView) reply.findViewById(R.id.to)).getItemsCount() == 1);
        assertEquals(Arrays.asList(FRIEND), ((CompoundLetterView) reply.findViewById(R.id.to)).getEmails());
        assertEquals("Re: Lunch", ((EditText) reply.findViewById(R.id.subject)).getText().toString());
        assertTrue(((EditText) reply.findViewById(R.id.body)).getText().toString().contains("> At noon?"));
        sendAndRunService(reply, R.id.send);
        // inReplyTo ties the sent reply to the original message's id.
        assertEquals(lunch.id, only(LOGIN, MailStore.SENT).inReplyTo);

        MailStore.Message report = sStub.deliver(LOGIN, MailStore.INBOX, "carol@example.net", "Report", "Attached.");
        sStub.getStore().attach(report, "report.txt", "text/plain", "Q3".getBytes());
        WriteActivity forward = open(answering(report, RuntimeEnvironment.getApplication().getString(R.string.action_forward)));
        // Quoted body text shows the forwarded letter has loaded; To gets an address without a
        // trailing comma, and sending still accepts it.
        runUntil(() -> ((EditText) forward.findViewById(R.id.body)).getText().toString().contains("> Attached."));
        ((CompoundLetterView) forward.findViewById(R.id.to)).getEditText().setText(FRIEND);
        sendAndRunService(forward, R.id.send);
        // FRIEND's inbox also holds the earlier reply, so only() cannot be used; the message with
        // subject "Fwd: Report" is searched for instead.
        MailStore.Message forwarded = null;
        for (MailStore.Message message : sStub.getStore().getAccount(FRIEND).messages.values()) {
            forwarded = "Fwd: Report".equals(message.subject) ? message : forwarded;
        }
        assertEquals("report.txt", forwarded.attachments.values().iterator().next().name);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void sendLiesOnA360dpScreen() throws Exception {
        // The 360dp-wide qualifier at xxhdpi gives a 1080 px window; the send button must have
        // width and its right edge must fall within that width.
        WriteActivity write = open(new Intent(RuntimeEnvironment.getApplication(), WriteActivity.class));
        android.view.View send = write.findViewById(R.id.send);
        int[] at = new int[2];
        send.getLocationInWindow(at);
        assertTrue(send.getWidth() + " px wide at " + at[0], send.getWidth() > 0
                && at[0] + send.getWidth() <= write.getWindow().getDecorView().getWidth());
    }

    /** The Drafts list's header opens the draft in the compose screen. */
    private static WriteActivity openDraft(MailStore.Message draft) throws Exception {
        MailMessage message = new MailMessage();
        message.setId(draft.id);
        message.setDate(new Date());
        message.setFolderId(MailStore.DRAFTS);
        message.setAccountName(LOGIN);
        // The header's own view intent for a drafts message opens the compose screen, as the
        // Drafts list would.
        WriteActivity edit = open(HeaderInfoBuilder.createFromMessage(message).getViewActivityIntent(RuntimeEnvironment.getApplication()));
        // The draft loads asynchronously; the subject field is filled once it has loaded.
        runUntil(() -> draft.subject.equals(((EditText) edit.findViewById(R.id.subject)).getText().toString()));
        return edit;
    }

    @Test
    public void aSavedDraftOpensFromDraftsWithItsFileAndSentLeavesThem() throws Exception {
        WriteActivity write = open(new Intent(RuntimeEnvironment.getApplication(), WriteActivity.class));
        ((CompoundLetterView) write.findViewById(R.id.to)).getEditText().setText(FRIEND);
        ((EditText) write.findViewById(R.id.subject)).setText("Unfinished");
        File file = new File(Environment.getExternalStorageDirectory(), "pack.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("socks".getBytes());
        }
        write.findViewById(R.id.attach_file).performClick();
        shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("EXT_FILE_SET", new HashSet<>(Arrays.asList(file.getPath()))));
        // Saving a draft also goes through SendMailService.
        sendAndRunService(write, R.id.save_draft);
        MailStore.Message draft = only(LOGIN, MailStore.DRAFTS);
        assertEquals(1, draft.attachments.size());
        // A saved draft reaches no recipient.
        assertEquals(0, sStub.getStore().getAccount(FRIEND).messages.size());

        WriteActivity edit = openDraft(draft);
        // The attachment row shows name and size: "socks" is 5 bytes, so it reads "pack.txt (5
        // B)".
        runUntil(() -> findText(edit.findViewById(R.id.attachments), "pack.txt (5 B)"));
        sendAndRunService(edit, R.id.send);
        assertEquals("Unfinished", only(LOGIN, MailStore.SENT).subject);
        MailStore.Message received = only(FRIEND, MailStore.INBOX);
        assertEquals("Unfinished", received.subject);
        assertEquals("socks", new String(received.attachments.values().iterator().next().data));
        // Sending from a draft leaves nothing in the sender's Drafts folder.
        for (MailStore.Message left : sStub.getStore().getAccount(LOGIN).messages.values()) {
            assertTrue(left.folderId != MailStore.DRAFTS);
        }
    }

    @Test
    public void aReplySavedAsADraftIsSentFromDraftsAsTheReply() throws Exception {
        MailStore.Message lunch = sStub.deliver(LOGIN, MailStore.INBOX, FRIEND, "Lunch", "At noon?");
        WriteActivity reply = open(answering(lunch, RuntimeEnvironment.getApplication().getString(R.string.action_reply)));
        runUntil(() -> ((EditText) reply.findViewById(R.id.body)).getText().toString().contains("> At noon?"));
        sendAndRunService(reply, R.id.save_draft);
        MailStore.Message draft = only(LOGIN, MailStore.DRAFTS);

        sendAndRunService(openDraft(draft), R.id.send);
        // The reply link survives the draft: the sent letter still names the original in
        // inReplyTo.
        assertEquals(lunch.id, only(LOGIN, MailStore.SENT).inReplyTo);
        assertEquals("Re: Lunch", only(FRIEND, MailStore.INBOX).subject);
        assertTrue(sStub.getStore().messagesIn(sStub.getStore().getAccount(LOGIN), MailStore.DRAFTS).isEmpty());
    }

    @Test
    public void withBlindCopyOnASentLetterCarriesTheAccountInBccAndADraftDoesNot() throws Exception {
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.getListView();
        // Clicking the blind_copy row changes the option that the Bcc checks below depend on.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "blind_copy".equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        WriteActivity draft = open(new Intent(RuntimeEnvironment.getApplication(), WriteActivity.class));
        ((CompoundLetterView) draft.findViewById(R.id.to)).getEditText().setText(FRIEND);
        sendAndRunService(draft, R.id.save_draft);
        // With the option on, the saved draft still has no Bcc.
        assertTrue(only(LOGIN, MailStore.DRAFTS).bcc.isEmpty());

        WriteActivity write = open(new Intent(RuntimeEnvironment.getApplication(), WriteActivity.class));
        ((CompoundLetterView) write.findViewById(R.id.to)).getEditText().setText(FRIEND);
        ((EditText) write.findViewById(R.id.subject)).setText("Copy");
        sendAndRunService(write, R.id.send);
        // The sent letter carries exactly the sender's own address in Bcc.
        assertEquals(Arrays.asList(LOGIN), only(LOGIN, MailStore.SENT).bcc);
    }
}
