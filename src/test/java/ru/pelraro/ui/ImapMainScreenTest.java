/*
 * Runs the app under Robolectric against two local servers. One is a mail-service stub that names
 * an IMAP provider; the other is a GreenMail instance serving IMAP and SMTP on loopback ports
 * chosen at start. Each test seeds a GreenMail user's folders and signs in through the login
 * screen's IMAP form. It then drives the main, read and compose screens by finding views by their
 * shown text and clicking them, and checks the list rows, the app's store or the server's
 * messages. Sent letters go through SendMailService, whose onHandleIntent is called reflectively
 * on the queued intent. Every wait goes through runUntil, which idles the main looper and sleeps
 * until a condition holds.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.icegreen.greenmail.imap.ImapHostManager;
import com.icegreen.greenmail.store.MailFolder;
import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;

import jakarta.mail.Flags;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailapp.MailLoginActivity;
import ru.pelraro.mailapp.SplashScreenActivity;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * The main screen of an account signed in at its IMAP provider (GreenMail on loopback, named in the
 * stand-in's configuration with its Sent, Drafts, Trash and Spam): the list, changes that reach the
 * server, files opened, letters whose files come from the server (a forward, a draft), and the marks
 * a reply or forward leaves on its original.
 * Each test signs in with a login of its own: the IMAP sessions are kept per login.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class ImapMainScreenTest {

    /**
     * Shared by all tests; started once and told in startServers where the IMAP provider is
     * served.
     */
    private static MailServiceStub stub;
    /**
     * One GreenMail for the class: every test's users and folders live on it side by side, kept
     * apart by login.
     */
    private static GreenMail imap;

    @BeforeClass
    public static void startServers() throws Exception {
        stub = new MailServiceStub().start();
        // Port 0 lets each protocol take a free loopback port, read back after start for the
        // stub's provider entry.
        imap = new GreenMail(new ServerSetup[]{new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "smtp")});
        imap.start();
        stub.addImapProvider("imap.test", "127.0.0.1", imap.getImap().getPort(), imap.getSmtp().getPort());
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        // Removes any login left set, so every test signs in through the form.
        System.clearProperty("runmain.login");
    }

    @AfterClass
    public static void stopServers() {
        stub.stop();
        imap.stop();
    }

    @Test
    public void anImapAccountListsItsInboxOnTheMainScreen() throws Exception {
        // The password is the one signInAt types; the login is the address itself.
        imap.setUser("ivan@imap.test", "ivan@imap.test", "ipass");
        // Both letters go through GreenMail's SMTP, which stores them in the user's inbox.
        GreenMailUtil.sendTextEmail("ivan@imap.test", "kate@example.org", "Over IMAP", "Body", imap.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("ivan@imap.test", "leo@example.org", "Second IMAP letter", "Body", imap.getSmtp().getServerSetup());
        Activity screen = signIn("ivan@imap.test");
        // containsAll passes whatever order the two subjects list in.
        runUntil(() -> texts(screen.findViewById(R.id.mail_fragment_frame)).containsAll(List.of("Over IMAP", "Second IMAP letter")));
    }

    @Test
    public void aLetterOpenedAndFlaggedIsSeenAndFlaggedOnTheServerAfterAPull() throws Exception {
        // user() makes the account with its Sent and Drafts; deliver places the letter straight in
        // its inbox.
        user("oleg@imap.test").deliver(letter("oleg@imap.test", "Meeting", "agenda.txt"));
        SlideStackActivity screen = signIn("oleg@imap.test");
        tap(screen.findViewById(R.id.mail_fragment_frame), "Meeting");
        // The flag control exists only once the read screen shows the letter.
        runUntil(() -> screen.findViewById(R.id.mailbox_mailmessage_content_flagged) != null);
        screen.findViewById(R.id.mailbox_mailmessage_content_flagged).performClick();
        // The pull once the row shows both marks stored and the list's own load has ended.
        runUntil(() -> {
            // From the subject's text, the loop climbs to the first ancestor that holds a flag
            // view, which is the row. A visible flag and a hidden unread dot mean both marks are
            // stored locally.
            View row = shown(screen.findViewById(R.id.mail_fragment_frame), "Meeting");
            while (row.findViewById(R.id.flag) == null) {
                row = (View) row.getParent();
            }
            return row.findViewById(R.id.flag).getVisibility() == View.VISIBLE && row.findViewById(R.id.unread_indicator)
                    .getVisibility() != View.VISIBLE && !screen.getMailsFragment().getDataProvider().isRefreshing();
        });
        // After this pull the local marks are expected on the server.
        screen.getMailsFragment().getMessagesController().onRefresh();
        // The only inbox message. isSet is read again on each poll, so flags the pull sets on the
        // server are seen.
        StoredMessage letter = hosts().getInbox(user("oleg@imap.test")).getMessages().get(0);
        runUntil(() -> letter.isSet(Flags.Flag.SEEN) && letter.isSet(Flags.Flag.FLAGGED));
    }

    @Test
    public void aLettersFileOpensFromTheReadScreen() throws Exception {
        // A file in a charset other than UTF-8 opens with its own bytes.
        MimeMessage letter = letter("petr@imap.test", "Report", "report.txt");
        ((MimeBodyPart) ((Multipart) letter.getContent()).getBodyPart(1)).setText("Смета: 42", "windows-1251");
        // Recomputes the headers after the part's text and charset changed.
        letter.saveChanges();
        user("petr@imap.test").deliver(letter);
        SlideStackActivity screen = signIn("petr@imap.test");
        tap(screen.findViewById(R.id.mail_fragment_frame), "Report");
        tap(screen.getWindow().getDecorView(), "report.txt");
        // Tapping the file starts an activity whose class is read from the intent and built here.
        // That activity in turn starts the viewer, which the poll below catches.
        Intent gallery = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Robolectric.buildActivity(Class.forName(gallery.getComponent().getClassName()).asSubclass(Activity.class), gallery).setup();
        // A one-slot array lets the lambda keep the intent; once it is set, the short-circuit
        // stops further reads of started activities.
        Intent[] viewer = new Intent[1];
        runUntil(() -> viewer[0] != null || (viewer[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // The saved file must hold exactly the windows-1251 bytes, so the text reached it without
        // being decoded and re-encoded.
        assertTrue(Arrays.equals("Смета: 42".getBytes("windows-1251"), java.nio.file.Files.readAllBytes(new File(viewer[0].getData().getPath()).toPath())));
        assertEquals("text/plain", viewer[0].getType());
    }

    @Test
    public void aFileNamedInTheRfc2231FormKeepsItsNameOnTheReadScreen() throws Exception {
        // The sender writes a name that is not ASCII as filename*=UTF-8''..., another as =?UTF-8?B?...?=
        MimeMessage may = letter("rita@imap.test", "May", "Отчёт за май.txt");
        // A second file whose name MimeUtility.encodeText writes as an RFC 2047 B word, beside the
        // first file named by the letter helper.
        MimeBodyPart estimate = new MimeBodyPart();
        estimate.setText("June");
        estimate.setFileName(MimeUtility.encodeText("Смета на июнь.txt", "UTF-8", "B"));
        ((Multipart) may.getContent()).addBodyPart(estimate);
        may.saveChanges();
        user("rita@imap.test").deliver(may);
        SlideStackActivity screen = signIn("rita@imap.test");
        tap(screen.findViewById(R.id.mail_fragment_frame), "May");
        // Both names must show as their original text on the read screen.
        runUntil(() -> shown(screen.getWindow().getDecorView(), "Отчёт за май.txt") != null
                && shown(screen.getWindow().getDecorView(), "Смета на июнь.txt") != null);
    }

    @Test
    public void aLetterWhoseFileIsNamedInACharsetThePhoneLacksListsAndShowsTheNameAsGiven() throws Exception {
        MimeMessage odd = letter("sofia@imap.test", "Odd name", "odd.txt");
        // Part 1 is the file that letter() adds.
        MimeBodyPart file = (MimeBodyPart) ((Multipart) odd.getContent()).getBodyPart(1);
        // The name is an encoded word in a charset the platform does not know. The disposition
        // carries no file name, so only Content-Type names the file.
        file.setHeader("Content-Type", "text/plain; name=\"=?x-unknown?B?YWJjMi50eHQ=?=\"");
        file.setHeader("Content-Disposition", "attachment");
        odd.saveChanges();
        user("sofia@imap.test").deliver(odd);
        // A plain letter beside it shows that the odd one does not stop the list from loading.
        GreenMailUtil.sendTextEmail("sofia@imap.test", "leo@imap.test", "Lunch", "Body", imap.getSmtp().getServerSetup());
        SlideStackActivity screen = signIn("sofia@imap.test");
        tap(screen.findViewById(R.id.mail_fragment_frame), "Odd name");
        // The name shows exactly as it stands in the header, undecoded.
        runUntil(() -> shown(screen.getWindow().getDecorView(), "=?x-unknown?B?YWJjMi50eHQ=?=") != null);
        assertTrue(shown(screen.findViewById(R.id.mail_fragment_frame), "Lunch") != null);
    }

    @Test
    public void aForwardCarriesTheOriginalsFileBesideOneAddedInCompose() throws Exception {
        user("igor@imap.test").deliver(letter("igor@imap.test", "Report with file", "Отчёт за май.txt"));
        SlideStackActivity main = signIn("igor@imap.test");
        WriteActivity forward = answer(main, "Report with file", R.id.message_menu_forward);
        // The compose screen lists the forwarded file once it is loaded; the collected texts are
        // matched through their string form.
        runUntil(() -> texts(forward.findViewById(R.id.attachments)).toString().contains("Отчёт за май.txt"));

        // Written to external storage, for which signIn granted write permission.
        File notes = new File(Environment.getExternalStorageDirectory(), "Заметки к отчёту.txt");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("Noon".getBytes());
        }
        // Attach starts a picker for a result. Answering it with EXT_FILE_SET holding the path
        // stands for the user's pick.
        forward.findViewById(R.id.attach_file).performClick();
        shadowOf(forward).receiveResult(shadowOf(forward).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("EXT_FILE_SET", new HashSet<>(Arrays.asList(notes.getPath()))));
        // The regex also fixes the order: the original's file first, the added one after.
        assertTrue(texts(forward.findViewById(R.id.attachments)).toString().matches(".*Отчёт за май.txt.*Заметки к отчёту.txt.*"));
        ((CompoundLetterView) forward.findViewById(R.id.to)).getEditText().setText("nina@imap.test");
        // Sends and runs the sending service at once, so the letter is on the server when this
        // returns.
        sendAndRunService(forward, R.id.send);

        // The names that are not ASCII arrive as sent, read back as a reader decodes them
        Multipart received = (Multipart) only(user("nina@imap.test"), "INBOX").getContent();
        // Part 0 is the body. On the wire the added file is part 1 and the original's is part 2,
        // the reverse of the compose list. decodeText turns encoded words back into text and
        // leaves plain names as they are.
        assertEquals(Arrays.asList("Заметки к отчёту.txt", "Отчёт за май.txt"), Arrays.asList(MimeUtility.decodeText(received.getBodyPart(1).getFileName()),
                MimeUtility.decodeText(received.getBodyPart(2).getFileName())));
    }

    @Test
    public void aDraftWithAFileSentFromDraftsKeepsItsFileAndLinkAndLeavesDraftsOnTheServerAndInTheList() throws Exception {
        // Addressed to another account, with an In-Reply-To that must survive the send.
        MimeMessage draft = letter("kate@imap.test", "Draft with file", "draft.txt");
        draft.setHeader("In-Reply-To", "<lunch@imap.test>");
        // user() runs first as the argument, so Drafts exists before the append; the DRAFT flag
        // marks the message as a draft.
        hosts().getFolder(user("olga@imap.test"), "Drafts").appendMessage(draft, new Flags(Flags.Flag.DRAFT), new Date());
        SlideStackActivity main = signIn("olga@imap.test");
        openFolder(main, "Drafts");
        tap(main.findViewById(R.id.mail_fragment_frame), "Draft with file");
        // Tapping a draft opens the compose screen, built here from the started intent.
        WriteActivity write = Robolectric.buildActivity(WriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        runUntil(() -> texts(write.findViewById(R.id.attachments)).toString().contains("draft.txt"));
        sendAndRunService(write, R.id.send);

        // only() asserts that the recipient got exactly one letter.
        Message received = only(user("kate@imap.test"), "INBOX");
        assertEquals("<lunch@imap.test>", received.getHeader("In-Reply-To")[0]);
        assertEquals("draft.txt", ((Multipart) received.getContent()).getBodyPart(1).getFileName());
        // Sending from Drafts removes the draft from the server's folder.
        assertEquals(0, hosts().getFolder(user("olga@imap.test"), "Drafts").getMessageCount());
        // The pull starts only after the list's own load ends; then the draft's row must
        // disappear.
        runUntil(() -> !main.getMailsFragment().getDataProvider().isRefreshing());
        main.getMailsFragment().getMessagesController().onRefresh();
        runUntil(() -> shown(main.findViewById(R.id.mail_fragment_frame), "Draft with file") == null);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void aLetterRepliedToForwardedOrAnsweredFromDraftsShowsItsMarkInTheListAfterAPull() throws Exception {
        // Creates the account with Sent and Drafts before its four letters arrive.
        user("vera@imap.test");
        for (String subject : new String[]{"Lunch", "Report", "Tickets", "Party"}) {
            GreenMailUtil.sendTextEmail("vera@imap.test", "leo@imap.test", subject, "Body", imap.getSmtp().getServerSetup());
        }
        SlideStackActivity main = signIn("vera@imap.test");
        // The reply's To fills from the original's sender, and addressed waits for that before
        // sending.
        sendAndRunService(addressed(answer(main, "Lunch", R.id.message_menu_reply)), R.id.send);
        // A forward has no recipient, so one is typed.
        WriteActivity forward = answer(main, "Report", R.id.message_menu_forward);
        ((CompoundLetterView) forward.findViewById(R.id.to)).getEditText().setText("lev@imap.test");
        sendAndRunService(forward, R.id.send);
        // The reply to Tickets is saved as a draft, then opened from Drafts under its Re: subject
        // and sent from there.
        sendAndRunService(addressed(answer(main, "Tickets", R.id.message_menu_reply)), R.id.save_draft);
        openFolder(main, "Drafts");
        tap(main.findViewById(R.id.mail_fragment_frame), "Re: Tickets");
        sendAndRunService(addressed(Robolectric.buildActivity(WriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get()), R.id.send);

        // The marks are checked in the inbox after a pull that starts once the list's own load
        // ends.
        openFolder(main, "Inbox");
        runUntil(() -> !main.getMailsFragment().getDataProvider().isRefreshing());
        main.getMailsFragment().getMessagesController().onRefresh();
        View list = main.findViewById(R.id.mail_fragment_frame);
        // Lunch and Tickets must show the replied mark, and Report the forwarded one.
        runUntil(() -> marked(list, "Lunch", R.id.replied) && marked(list, "Report", R.id.forwarded) && marked(list, "Tickets", R.id.replied));
        // Party, never answered, shows neither mark, and Lunch shows no forwarded mark.
        assertTrue(shown(list, "Party") != null && !marked(list, "Party", R.id.replied) && !marked(list, "Party", R.id.forwarded) && !marked(list, "Lunch", R.id.forwarded));
    }

    @Test
    public void aLetterWithPlainAndHtmlAlternativesShowsItsHtmlOnTheReadScreen() throws Exception {
        // A multipart/alternative with the plain part first and the HTML part second.
        MimeMessage letter = new MimeMessage(GreenMailUtil.getSession(imap.getSmtp().getServerSetup()));
        letter.setFrom("leo@imap.test");
        letter.setRecipients(Message.RecipientType.TO, "hanna@imap.test");
        letter.setSubject("Newsletter");
        MimeBodyPart plain = new MimeBodyPart();
        plain.setText("Plain words");
        MimeBodyPart html = new MimeBodyPart();
        html.setContent("<p>Rich <b>words</b></p>", "text/html; charset=utf-8");
        letter.setContent(new MimeMultipart("alternative", plain, html));
        letter.saveChanges();
        user("hanna@imap.test").deliver(letter);
        SlideStackActivity main = signIn("hanna@imap.test");
        tap(main.findViewById(R.id.mail_fragment_frame), "Newsletter");
        // Polls until the read screen's fragment holds the loaded content.
        runUntil(() -> main.getMailViewFragment() != null && main.getMailViewFragment().getMailContent() != null);
        String body = main.getMailViewFragment().getMailContent().getBodyHTML();
        // The body becomes the failure message.
        assertTrue(body, body.contains("<b>words</b>"));
    }

    @Test
    public void aLetterWithAFileShowsTheFileMarkInTheListAndOneWithoutNone() throws Exception {
        user("gleb@imap.test").deliver(letter("gleb@imap.test", "Quarterly report", "report.txt"));
        GreenMailUtil.sendTextEmail("gleb@imap.test", "leo@imap.test", "Lunch", "Body", imap.getSmtp().getServerSetup());
        View list = signIn("gleb@imap.test").findViewById(R.id.mail_fragment_frame);
        // The attach mark must be visible on the row of the letter with a file.
        runUntil(() -> marked(list, "Quarterly report", R.id.attach) && shown(list, "Lunch") != null);
        // marked() is false when no ancestor of the row holds the mark or the mark is not visible.
        assertFalse(marked(list, "Lunch", R.id.attach));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void twoPullsKeepTheSnippetOfALetterReadTwice() throws Exception {
        // Creates the account before its two letters arrive.
        user("rita@imap.test");
        GreenMailUtil.sendTextEmail("rita@imap.test", "leo@imap.test", "Lunch", "Lunch words", imap.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail("rita@imap.test", "leo@imap.test", "Report", "Report words", imap.getSmtp().getServerSetup());
        SlideStackActivity main = signIn("rita@imap.test");
        View list = main.findViewById(R.id.mail_fragment_frame);
        // Opened again, the letter's stored body gives its row the snippet.
        for (int i = 0; i < 2; i++) {
            // Each round opens the letter, waits for its content, then goes back to the list.
            tap(list, "Lunch");
            runUntil(() -> main.getMailViewFragment() != null && main.getMailViewFragment().getMailContent() != null);
            main.onBackPressed();
        }
        // After the two reads, Lunch's row shows its snippet.
        runUntil(() -> shown(list, "Lunch words") != null);
        // Each pull brings a new letter, so Lunch ends below the newest three whose bodies are fetched again.
        for (String subject : new String[]{"Tickets", "Party"}) {
            GreenMailUtil.sendTextEmail("rita@imap.test", "leo@imap.test", subject, "Body", imap.getSmtp().getServerSetup());
            // Each pull first waits for any running load to end.
            runUntil(() -> !main.getMailsFragment().getDataProvider().isRefreshing());
            main.getMailsFragment().getMessagesController().onRefresh();
            runUntil(() -> shown(list, subject) != null);
        }
        // Lunch's snippet is still shown after both pulls.
        assertTrue(shown(list, "Lunch words") != null);
    }

    @Test
    public void lettersPastTheNinthAreListedNewestFirst() throws Exception {
        user("yana@imap.test");
        List<String> delivered = new ArrayList<>();
        for (int i = 1; i <= 10; i++) {
            GreenMailUtil.sendTextEmail("yana@imap.test", "leo@imap.test", "Letter " + i, "Body", imap.getSmtp().getServerSetup());
            // Inserting at the front gives newest first: after ten rounds the list runs from
            // Letter 10 down to Letter 1.
            delivered.add(0, "Letter " + i);
        }
        SlideStackActivity main = signIn("yana@imap.test");
        List<String> listed = new ArrayList<>();
        runUntil(() -> {
            // Refilled on every poll from the adapter's MailMessage items, which include rows off
            // screen, until all ten are there.
            listed.clear();
            for (Object letter : main.getMailsFragment().getMessagesController().getMailsAdapter().getItemsOfType(ru.pelraro.mailbox.content.MailMessage.class)) {
                listed.add(((ru.pelraro.mailbox.content.MailMessage) letter).getSubject());
            }
            return listed.size() == 10;
        });
        // The order must match exactly, from Letter 10 down to Letter 1.
        assertEquals(delivered, listed);
    }

    @Test
    public void flaggedListsTheFlaggedLetterAndItsPullKeepsTheStoredSnippets() throws Exception {
        // Lunch is inbox message 0 and Report is message 1.
        GreenMailUser user = withLunchAndReport("zoya@imap.test");
        SlideStackActivity main = signIn("zoya@imap.test");
        View list = main.findViewById(R.id.mail_fragment_frame);
        // The pull's prefetch reads the bodies the first load stored: the rows show their snippets.
        runUntil(() -> shown(list, "Lunch") != null && !main.getMailsFragment().getDataProvider().isRefreshing());
        main.getMailsFragment().getMessagesController().onRefresh();
        runUntil(() -> shown(list, "Lunch words") != null && shown(list, "Report words") != null);
        // Report is flagged on the server after both letters are stored.
        hosts().getInbox(user).getMessages().get(1).setFlag(Flags.Flag.FLAGGED, true);

        openFolder(main, "Flagged");
        // Flagged shows Report and not Lunch.
        runUntil(() -> shown(list, "Report") != null && shown(list, "Lunch") == null && !main.getMailsFragment().getDataProvider().isRefreshing());
        main.getMailsFragment().getMessagesController().onRefresh();
        runUntil(() -> !main.getMailsFragment().getDataProvider().isRefreshing());

        // Reads the app's stored letters directly with raw SQL; ordering by theme puts Lunch
        // before Report.
        List<String[]> stored = ru.pelraro.mailbox.content.MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication())
                .queryRaw("select snippet from mail_message where account = ? order by theme", "zoya@imap.test").getResults();
        // Both snippets survive the pull made in Flagged.
        assertEquals(Arrays.asList("Lunch words", "Report words"), Arrays.asList(stored.get(0)[0], stored.get(1)[0]));
    }

    @Test
    public void aLetterUnflaggedOnTheServerLeavesFlaggedAtItsNextPullAndStaysInTheInboxUnflagged() throws Exception {
        GreenMailUser user = withLunchAndReport("olga@imap.test");
        SlideStackActivity main = signIn("olga@imap.test");
        View list = main.findViewById(R.id.mail_fragment_frame);
        runUntil(() -> shown(list, "Lunch") != null && shown(list, "Report") != null && !main.getMailsFragment().getDataProvider().isRefreshing());
        // Every inbox letter is flagged on the server after the first load, so both list in
        // Flagged.
        for (StoredMessage letter : hosts().getInbox(user).getMessages()) {
            letter.setFlag(Flags.Flag.FLAGGED, true);
        }
        openFolder(main, "Flagged");
        runUntil(() -> shown(list, "Lunch") != null && shown(list, "Report") != null && !main.getMailsFragment().getDataProvider().isRefreshing());

        // Report is unflagged on the server while Flagged is open. The pull must drop it from
        // Flagged and keep Lunch.
        hosts().getInbox(user).getMessages().get(1).setFlag(Flags.Flag.FLAGGED, false);
        main.getMailsFragment().getMessagesController().onRefresh();
        runUntil(() -> shown(list, "Report") == null);
        assertTrue(shown(list, "Lunch") != null);
        // Back in the inbox, Report stays listed with its flag mark hidden, and Lunch keeps its
        // flag.
        openFolder(main, "Inbox");
        runUntil(() -> shown(list, "Report") != null);
        assertFalse(marked(list, "Report", R.id.flag));
        assertTrue(marked(list, "Lunch", R.id.flag));
    }

    @Test
    public void aFlaggedLetterOutsideTheInboxListsInFlaggedAndKeepsItsFlagAfterThePull() throws Exception {
        // Work is created straight on the server: Budget arrives flagged, Plan seen and unflagged.
        MailFolder work = hosts().createMailbox(user("wanda@imap.test"), "Work");
        for (String subject : new String[]{"Budget", "Plan"}) {
            work.appendMessage(GreenMailUtil.createTextEmail("wanda@imap.test", "mia@imap.test", subject, "Words",
                    imap.getSmtp().getServerSetup()), new Flags(subject.equals("Budget") ? Flags.Flag.FLAGGED : Flags.Flag.SEEN), new Date());
        }
        SlideStackActivity main = signIn("wanda@imap.test");
        View list = main.findViewById(R.id.mail_fragment_frame);
        openFolder(main, "Work");
        runUntil(() -> shown(list, "Plan") != null && !main.getMailsFragment().getDataProvider().isRefreshing());
        // Plan, flagged on the server once stored, lists in Flagged only from the pull's answer.
        work.getMessages().get(1).setFlag(Flags.Flag.FLAGGED, true);
        openFolder(main, "Flagged");
        runUntil(() -> shown(list, "Plan") != null && !main.getMailsFragment().getDataProvider().isRefreshing());
        // Budget, flagged from the start, also shows its flag mark in Flagged.
        assertTrue(marked(list, "Budget", R.id.flag));
    }

    @Test
    public void moreFlaggedLettersThanOnePageAllListInFlaggedByScrolling() throws Exception {
        // 84 flagged letters in one folder, more than Flagged's first page.
        MailFolder work = hosts().createMailbox(user("nora@imap.test"), "Work");
        for (int i = 1; i <= 84; i++) {
            work.appendMessage(GreenMailUtil.createTextEmail("nora@imap.test", "mia@imap.test", "Letter " + i, "Words",
                    imap.getSmtp().getServerSetup()), new Flags(Flags.Flag.FLAGGED), new Date());
        }
        SlideStackActivity main = signIn("nora@imap.test");
        openFolder(main, "Flagged");
        RecyclerView list = main.findViewById(R.id.mail_fragment_frame).findViewById(R.id.recycler_view);
        // Reads adapter items, not views, so letters scrolled off screen still count.
        Callable<List<?>> letters = () -> main.getMailsFragment().getMessagesController().getMailsAdapter().getItemsOfType(MailMessage.class);
        // As a finger scrolling to the end: the list's decoration asks for the next page.
        runUntil(() -> {
            // Each poll scrolls to the last row and draws the list into a 480×800 bitmap, until at
            // least 84 letters are held.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            return letters.call().size() >= 84;
        });
        // A pull, served after the page asked for while scrolling, keeps them.
        main.getMailsFragment().getMessagesController().onRefresh();
        runUntil(() -> !main.getMailsFragment().getDataProvider().isRefreshing());
        // Subjects are distinct, so 84 items with 84 subjects means no letter is doubled or lost.
        Set<String> subjects = new HashSet<>();
        for (Object letter : letters.call()) {
            subjects.add(((MailMessage) letter).getSubject());
        }
        assertEquals(84, letters.call().size());
        assertEquals(84, subjects.size());
    }

    @Test
    public void anImapAccountAddedFromTheDrawerBesideASignedInOneListsItsLetters() throws Exception {
        // user() returns the GreenMail user, whose login signs in the first account.
        SlideStackActivity main = signIn(user("lida@imap.test").getLogin());
        // The second account's letters exist before it is added.
        withLunchAndReport("maya@imap.test");
        main.findViewById(R.id.drawer_add_account).performClick();
        // The account manager hands the request to the app's authenticator, which answers with its login screen.
        signInAt(new ru.pelraro.auth.Authenticator(main).addAccount(null, ru.pelraro.auth.Authenticator.ACCOUNT_TYPE,
                ru.pelraro.auth.Authenticator.AUTH_TOKEN_TYPE, null, new android.os.Bundle()).getParcelable(android.accounts.AccountManager.KEY_INTENT), "maya@imap.test");
        // The list must then show the second account's letters.
        View list = main.findViewById(R.id.mail_fragment_frame);
        runUntil(() -> shown(list, "Lunch") != null && shown(list, "Report") != null);
    }

    private static ImapHostManager hosts() {
        // GreenMail's IMAP host manager, which reaches users' folders and messages directly.
        return imap.getManagers().getImapHostManager();
    }

    /** The server's user, with the Sent and Drafts folders the provider names. */
    private static GreenMailUser user(String login) throws Exception {
        // Sets the user with the password signInAt types. Folders are created only when absent, so
        // a repeat call keeps the existing ones.
        GreenMailUser user = imap.setUser(login, login, "ipass");
        for (String folder : new String[]{"Sent", "Drafts"}) {
            if (hosts().getFolder(user, folder) == null) {
                hosts().createMailbox(user, folder);
            }
        }
        return user;
    }

    /** The server's user, whose Inbox holds Lunch, then Report. */
    private static GreenMailUser withLunchAndReport(String login) throws Exception {
        GreenMailUser user = user(login);
        // Sent in this order, so Lunch is inbox message 0 and Report is message 1.
        GreenMailUtil.sendTextEmail(login, "leo@imap.test", "Lunch", "Lunch words", imap.getSmtp().getServerSetup());
        GreenMailUtil.sendTextEmail(login, "leo@imap.test", "Report", "Report words", imap.getSmtp().getServerSetup());
        return user;
    }

    private static MimeMessage letter(String to, String subject, String fileName) throws Exception {
        // MimeMultipart's default subtype is mixed. The text body is part 0 and the named file
        // part 1, which tests reach by index. Tests that change the letter call saveChanges
        // themselves.
        MimeMessage letter = new MimeMessage(GreenMailUtil.getSession(imap.getSmtp().getServerSetup()));
        letter.setFrom("leo@imap.test");
        letter.setRecipients(Message.RecipientType.TO, to);
        letter.setSubject(subject);
        MimeBodyPart text = new MimeBodyPart();
        text.setText("See the file.");
        MimeBodyPart file = new MimeBodyPart();
        file.setText("Figures: 42");
        file.setFileName(fileName);
        letter.setContent(new MimeMultipart(text, file));
        return letter;
    }

    private static Message only(GreenMailUser user, String folder) throws Exception {
        // Fails unless the folder holds exactly one message, then returns that message's MIME
        // form.
        assertEquals(1, hosts().getFolder(user, folder).getMessageCount());
        return hosts().getFolder(user, folder).getMessages().get(0).getMimeMessage();
    }

    /** Signs in through the login screen's IMAP form, then opens the main screen the launcher leads to. */
    private static SlideStackActivity signIn(String login) throws Exception {
        // Granted before any screen is built; the forward test writes to external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The login screen is built with this action in its intent; after it closes, the launcher
        // path runs.
        signInAt(new Intent("ru.pelraro.auth.LOGIN"), login);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = null;
        // Up to 100 settles for the splash screen to start its next activity; that intent builds
        // the main screen.
        for (int i = 0; i < 100 && main == null; i++) {
            settle();
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(SlideStackActivity.class, main).setup().get();
    }

    /** Signs in through the IMAP form of the login screen that the intent opens, until the screen closes. */
    private static void signInAt(Intent login, String address) throws Exception {
        Activity screen = Robolectric.buildActivity(MailLoginActivity.class, login).setup().get();
        // Waits for a shown ListView, the service list.
        runUntil(() -> find(screen.getWindow().getDecorView()) != null);
        ListView services = find(screen.getWindow().getDecorView());
        // Clicks every laid-out row whose texts include the IMAP choice, passing the child's index
        // as its position.
        for (int i = 0; i < services.getChildCount(); i++) {
            if (texts(services.getChildAt(i)).contains("Other mail (IMAP)")) {
                services.performItemClick(services.getChildAt(i), i, services.getItemIdAtPosition(i));
            }
        }
        // The form shows once the IMAP choice takes effect.
        runUntil(() -> screen.findViewById(R.id.login) != null);
        ((EditText) screen.findViewById(R.id.login)).setText(address);
        ((EditText) screen.findViewById(R.id.password)).setText("ipass");
        screen.findViewById(R.id.sign_in).performClick();
        // The screen finishing marks the sign-in as done.
        runUntil(screen::isFinishing);
    }

    /** Taps the row or button showing the text under the root, once it shows. */
    private static void tap(View root, String text) throws Exception {
        // Waits for the text to show, then climbs to the first clickable ancestor, which takes the
        // click.
        runUntil(() -> shown(root, text) != null);
        View row = shown(root, text);
        while (!row.isClickable()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    /** The read screen's menu action (reply, forward) on the letter of the row showing the subject: the compose screen it opens. */
    private static WriteActivity answer(SlideStackActivity main, String subject, int action) throws Exception {
        tap(main.findViewById(R.id.mail_fragment_frame), subject);
        // The menu button exists only once the read screen shows.
        runUntil(() -> main.findViewById(R.id.message_menu_button) != null);
        main.findViewById(R.id.message_menu_button).performClick();
        main.findViewById(action).performClick();
        // The action starts the compose screen, which is built from the next started intent.
        return Robolectric.buildActivity(WriteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** The compose screen once its To shows the recipient (a reply's sender, a draft's). */
    private static WriteActivity addressed(WriteActivity write) throws Exception {
        // The To field must hold exactly one recipient.
        runUntil(() -> ((CompoundLetterView) write.findViewById(R.id.to)).getItemsCount() == 1);
        return write;
    }

    /** The drawer's folder of that name. */
    private static void openFolder(SlideStackActivity main, String name) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        // Opens the drawer without animation and waits for the folder name. It then clicks each
        // laid-out row showing that name.
        runUntil(() -> texts(main.findViewById(R.id.folder_list)).contains(name));
        AdapterView<?> folders = main.findViewById(R.id.folder_list);
        for (int i = 0; i < folders.getChildCount(); i++) {
            if (texts(folders.getChildAt(i)).contains(name)) {
                folders.performItemClick(folders.getChildAt(i), i, folders.getItemIdAtPosition(i));
            }
        }
    }

    /** Whether the row showing the subject shows the mark of that id. */
    private static boolean marked(View list, String subject, int mark) {
        View row = shown(list, subject);
        // Climbs from the subject until an ancestor holds the mark; null if the subject is not
        // shown.
        while (row != null && row.findViewById(mark) == null) {
            row = (View) row.getParent();
        }
        return row != null && row.findViewById(mark).getVisibility() == View.VISIBLE;
    }

    /** Send (or Save draft), then the queued letter handed to the sending service, as the system runs it. */
    private static void sendAndRunService(Activity write, int button) throws Exception {
        // Waits until the compose screen finishes, then drains started services until it finds one
        // for SendMailService.
        write.findViewById(button).performClick();
        runUntil(write::isFinishing);
        Intent service;
        do {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service.getComponent() == null || !service.getComponent().getClassName().equals(SendMailService.class.getName()));
        // onHandleIntent is called through reflection on a service built by Robolectric, on this
        // thread, so the handler has run before the call returns.
        Method handle = SendMailService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(Robolectric.buildService(SendMailService.class, service).create().get(), service);
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 600 settles, about 300 s of looper time and 60 s of sleep; one last check then
        // decides.
        for (int i = 0; i < 600 && !done.call(); i++) {
            settle();
        }
        assertTrue("timed out", done.call());
    }

    private static void settle() throws InterruptedException {
        // Advances the paused main looper by 500 ms, running what falls due; the sleep gives the
        // servers and background threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Thread.sleep(100);
    }

    private static ListView find(View view) {
        // Searches depth-first. A shown ListView is returned before its children are searched.
        if (view instanceof ListView && view.isShown()) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View shown(View view, String text) {
        // Matches only a shown TextView whose whole text equals the given one, taking the first
        // match depth-first.
        if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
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

    private static List<String> texts(View view) {
        // Collects every non-empty TextView text depth-first, hidden ones too.
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }
}
