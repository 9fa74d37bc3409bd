/*
 * Runs the app's mail commands end to end against a MailServiceStub server started inside the test
 * application, so each request goes through the real arbiter to a server whose store the test can
 * fill and read. StubApplication starts the server and writes its scheme and host into default
 * preferences before MailApplication.onCreate runs. setUp adds the account, and most tests sign in
 * through the OAuth commands. They then run folder, message, send, mark and move commands and
 * check both the returned CommandStatus and the server's MailStore. tearDown stops the server
 * after each test.
 */
package ru.pelraro.mailbox.cmd.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import ru.pelraro.AuthAccount;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.auth.request.OAuthLoginBase;
import ru.pelraro.auth.request.OAuthPasswordLogin;
import ru.pelraro.auth.request.OAuthSendAgentRequest;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.DelayResolver;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.UserDataCommand;
import ru.pelraro.mailbox.cmd.sendmessage.SendMailParametersImpl;
import ru.pelraro.mailbox.cmd.sendmessage.SendNewMailSendMessageCmd;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;

@RunWith(RobolectricTestRunner.class)
@Config(application = MailServiceRequestsTest.StubApplication.class)
public class MailServiceRequestsTest {

    /**
     * These are the credentials the server account gets in setUp and that signIn uses. FRIEND is a
     * second address, used as a sender or a recipient.
     */
    private static final String LOGIN = "user@example.com";
    private static final String PASSWORD = "secret";
    private static final String FRIEND = "friend@example.com";
    /**
     * setSession stores the session under this token type. The BAD_SESSION and NO_AUTH test shows
     * the commands reading it from there.
     */
    private static final String MPOP_TOKEN_TYPE = "ru.pelraro.mpop.token";

    /**
     * This is static because Robolectric creates the application, and so the server, before the
     * test instance exists. It refers to the server of the current test.
     */
    private static MailServiceStub sStub;

    /**
     * Points the app's hosts at a fresh stub before MailApplication starts, as RunMain does.
     */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // The server must be running before its scheme and host are written, so the stored
            // values are real. An IOException is rethrown unchecked because onCreate cannot
            // declare it.
            try {
                sStub = new MailServiceStub().start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // commit writes synchronously, so the hosts are stored before super.onCreate reads its
            // settings.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            super.onCreate();
        }
    }

    private Context mContext;
    private MailboxContext mMailbox;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // Each test gets a new application and thus an empty server, so the account is added anew
        // every time.
        sStub.addAccount(LOGIN, PASSWORD);
        // This is the mailbox for LOGIN that every command below receives.
        mMailbox = new BaseMailboxContext(new MailboxProfile(LOGIN));
    }

    @After
    public void tearDown() {
        // Stops this test's server; the next test's application starts its own.
        sStub.stop();
    }

    /**
     * Runs a command through the app's arbiter and lets the main looper turn until it ends.
     */
    private Object run(Command<?, ?> command) throws Exception {
        // Under Robolectric the main looper only runs its queued tasks when idled. The loop
        // therefore idles it every 25 ms, up to 400 turns (at least about 10 seconds), until the
        // future is done.
        CommandFuture<?> future = command.execute(ArbiterProvider.getArbiter(mContext));
        for (int i = 0; i < 400 && !future.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Fails with the command's text here, instead of blocking in get, if the command never
        // finished.
        assertTrue("command did not end: " + command, future.isDone());
        return future.get();
    }

    @SuppressWarnings("unchecked")
    private <T> T okData(Object status) {
        assertTrue("not OK: " + status, status instanceof CommandStatus.OK);
        return ((CommandStatus.OK<T>) status).getData();
    }

    /**
     * Signs in as the login screen does: password to tokens, token to session, session kept in the
     * AccountManager for the account.
     */
    private void signIn() throws Exception {
        AuthAccount account = new AuthAccount(mContext.getPackageName(), null, null, null);
        // Password login yields OAuth tokens, and the access token is then traded, as a Bearer
        // token, for a session.
        OAuthLoginBase.Tokens tokens = okData(run(new OAuthPasswordLogin(mContext, null, account, LOGIN, PASSWORD)));
        AuthorizeRequestCommand.Result session = okData(run(new OAuthSendAgentRequest(mContext, null,
                account.getClientId(), tokens.getAccessToken(), "Bearer")));
        // The session only takes effect once it is stored with the account.
        setSession(session.getSession());
    }

    /**
     * Registers the account with the password and no user data, then stores the given session as
     * its auth token. The bad-session test calls this directly with a value the server rejects.
     */
    private void setSession(String session) {
        Account account = new Account(LOGIN, "com.my.mail");
        AccountManager accountManager = AccountManager.get(mContext);
        accountManager.addAccountExplicitly(account, PASSWORD, null);
        accountManager.setAuthToken(account, MPOP_TOKEN_TYPE, session);
    }

    /**
     * Builds a new request on each call, so a test can run the same folder load more than once.
     */
    private LoadMessagesRequest loadMessages(long folderId) {
        return new LoadMessagesRequest(mContext, new LoadMessagesRequest.Params(
                new LoadMailsParams<>(mMailbox, folderId, 0, 50), RequestInitiator.STANDARD));
    }

    /**
     * Reads a message straight from the server store by login and id, to check what a command
     * changed on the server.
     */
    private MailStore.Message serverMessage(String login, String id) {
        return sStub.getStore().getAccount(login).messages.get(id);
    }

    @Test
    public void userDataLoadsForAnAccountWithNoPhone() throws Exception {
        signIn();
        // The result only has to be OK; the effect checked is the user data the command writes to
        // the account.
        okData(run(new UserDataCommand(mContext, mMailbox)));
        // The server account has no phone, so the flag is stored as the string "false".
        assertEquals("false", AccountManager.get(mContext).getUserData(new Account(LOGIN, "com.my.mail"), "account_has_verified_phone"));
    }

    @Test
    public void theFolderListAndAFoldersMessagesLoad() throws Exception {
        // Delivered before sign-in, so the message is already on the server when the folders load.
        sStub.deliver(LOGIN, MailStore.INBOX, FRIEND, "Hello", "How are you?");
        signIn();

        List<MailBoxFolder> folders = okData(run(new DirectoriesListLegacyRequest(mContext,
                new DirectoriesListLegacyRequest.Params(mMailbox))));
        List<Long> ids = new ArrayList<>();
        for (MailBoxFolder folder : folders) {
            ids.add(folder.getId());
        }
        // The list must contain at least the inbox and Sent; other folders may be present too.
        assertTrue(ids.toString(), ids.contains(MailStore.INBOX) && ids.contains(MailStore.SENT));

        LoadMessagesRequest.Result<MailMessage> page = okData(run(loadMessages(MailStore.INBOX)));
        assertEquals(1, page.getItems().size());
        assertEquals("Hello", page.getItems().get(0).getSubject());
        // A freshly delivered message is unread, and the folder's container counts it as one
        // unread.
        assertTrue(page.getItems().get(0).isUnread());
        assertEquals(1, page.getContainers().get(0).getUnreadMessagesCount());
    }

    @Test
    public void aSentMessageArrivesInSentAndInTheRecipientsInbox() throws Exception {
        // The recipient must exist on the server for delivery to its inbox to succeed.
        sStub.addAccount(FRIEND, "pw");
        signIn();
        SendMailParametersImpl params = new SendMailParametersImpl(mMailbox);
        params.setAccount(LOGIN);
        params.setFrom(LOGIN);
        params.setTo(FRIEND);
        params.setSubject("Meeting");
        params.setMessageBodyPlain("At noon");

        Object status = run(new SendNewMailSendMessageCmd(mContext, mMailbox, params, DelayResolver.DEFAULT));

        assertTrue(String.valueOf(status), status instanceof CommandStatus.OK);
        MailStore store = sStub.getStore();
        // Sending must both file a copy in the sender's Sent folder and deliver to the recipient's
        // inbox; both are read back from the server store.
        List<MailStore.Message> sent = store.messagesIn(store.getAccount(LOGIN), MailStore.SENT);
        List<MailStore.Message> inbox = store.messagesIn(store.getAccount(FRIEND), MailStore.INBOX);
        assertEquals(1, sent.size());
        assertEquals("Meeting", sent.get(0).subject);
        assertEquals(1, inbox.size());
        assertEquals("At noon", inbox.get(0).text);
        assertEquals(LOGIN, inbox.get(0).from);
    }

    @Test
    public void markReadAndMoveChangeTheServersState() throws Exception {
        String id = sStub.deliver(LOGIN, MailStore.INBOX, FRIEND, "Offer", "Buy now").id;
        signIn();

        // Clears the unread mark on the one delivered message, so the message should become read.
        Map<MarkOperation, List<String>> read = Collections.singletonMap(MarkOperation.UNREAD_UNSET,
                Collections.singletonList(id));
        Object marked = run(new MarkMessageCommand(mContext, new MarkMessageCommand.Params(mMailbox,
                new EnumMap<>(read))));
        // With a single id, the OK data is 1.
        assertEquals(Integer.valueOf(1), okData(marked));
        // The change must reach the server, not only the app's own state.
        assertFalse(serverMessage(LOGIN, id).unread);

        // Moves the message to TRASH by its id.
        Object moved = run(new MoveMessagesCommand(mContext, new MoveMessage.Params(mMailbox, MailStore.TRASH,
                new String[] {id})));
        assertTrue(String.valueOf(moved), moved instanceof CommandStatus.OK);
        // The server store must then list the message in TRASH.
        assertEquals(MailStore.TRASH, serverMessage(LOGIN, id).folderId);
    }

    @Test
    public void aWrongPasswordIsNotOk() throws Exception {
        AuthAccount account = new AuthAccount(mContext.getPackageName(), null, null, null);

        // The account exists on the server, so only the password is wrong.
        Object status = run(new OAuthPasswordLogin(mContext, null, account, LOGIN, "wrong"));

        // The login screen takes anything but OK as invalid credentials.
        assertTrue(String.valueOf(status), status instanceof CommandStatus.ERROR);
    }

    @Test
    public void aBadSessionIsNoAuthAndNoSessionIsBadSession() throws Exception {
        // With no session stored at all, the load ends as BAD_SESSION.
        assertTrue(run(loadMessages(MailStore.INBOX)) instanceof CommandStatus.BAD_SESSION);

        // A stored session that the server does not accept ends as NO_AUTH instead, both for the
        // load request and for the legacy folder list.
        setSession("not-a-session");
        Object status = run(loadMessages(MailStore.INBOX));
        assertTrue(String.valueOf(status), status instanceof CommandStatus.NO_AUTH);
        Object legacy = run(new DirectoriesListLegacyRequest(mContext, new DirectoriesListLegacyRequest.Params(mMailbox)));
        assertTrue(String.valueOf(legacy), legacy instanceof CommandStatus.NO_AUTH);
    }
}
