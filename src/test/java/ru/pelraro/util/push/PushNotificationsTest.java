/*
 * Runs push handling end to end against a MailServiceStub server. Each test signs in a fresh
 * account, delivers messages on the server and hands a push to MailMessagingService. It then
 * checks the notification that appears, and what its actions, a swipe, a settings toggle or a
 * sign-out change on the server and in the local database. Asynchronous work is driven by
 * runUntil, which idles the main looper and sleeps until a condition holds. The static stub is
 * started once and shared, while sAccounts gives every sign-in its own login.
 */
package ru.pelraro.util.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.app.Service;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.os.Process;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListView;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.facebook.internal.FacebookInitProvider;
import com.google.firebase.messaging.RemoteMessage;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;
import java.time.Duration;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.arbiter.ArbiterProvider;
import ru.pelraro.mailapp.service.MailServiceImpl;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshAccounts;
import ru.pelraro.mailbox.content.header.HeaderInfo;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.ReadRegularActivity;

/**
 * Pushes against the stand-in service: a new-mail push handed to the app's push service shows a
 * notification, whose actions reach the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PushNotificationsTest.StubApplication.class)
public class PushNotificationsTest {

    /**
     * Callback holder built with both arguments null, handed to loadFolders during sign-in.
     */
    private static final AccessCallBackHolder HOLDER = new AccessCallBackHolder(null, null);
    /**
     * StubApplication reads this server's scheme and host in onCreate, so startStub must have
     * started it before the application is created.
     */
    private static MailServiceStub sStub;
    /**
     * Counts sign-ins across the whole class, so each new account gets a distinct login.
     */
    private static int sAccounts;

    private CommonDataManager mDataManager;
    private String mLogin;
    /**
     * Number of offline sync requests already handled, so runOfflineSync waits for a request
     * beyond these.
     */
    private int mOfflineSyncs;

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // The host settings are committed and both content providers registered before
            // super.onCreate, so they are in place while the application's own set-up runs.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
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

    /** Signs in as the login screen leaves an account, and loads the folders as the main screen does. */
    @Before
    public void signIn() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        mDataManager = CommonDataManager.from(app);
        // Waits for the data manager to finish initializing before it is given an account.
        runUntil(mDataManager::isInitialized);
        // A new login on every call; the second-account test calls signIn again to get another
        // account.
        mLogin = "pushed" + (++sAccounts) + "@example.com";
        sStub.addAccount(mLogin, "secret");
        Account account = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        // Registers the account with the account manager and stores, as its token, the id of a
        // session the stub opened for this login.
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(mLogin)).id);
        mDataManager.setAccount(new MailboxProfile(mLogin));
        // The account's row, as the login screen's switch to a new account writes it.
        new RefreshAccounts(app, Collections.singletonList(new MailboxProfile(mLogin))).execute(ArbiterProvider.getArbiter(app));
        runUntil(() -> MailContentProvider.getDao(app, MailboxProfile.class).queryForId(mLogin) != null);
        mDataManager.loadFolders(HOLDER, true).observe(call -> { });
        // Sign-in counts as done once five folder rows for this login are stored.
        runUntil(() -> MailContentProvider.getDao(app, MailBoxFolder.class).queryForEq("account", mLogin).size() == 5);
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Polls at most 1200 times. Each round advances the main looper by 50 ms and sleeps 25 ms
        // of real time so background threads can progress, about 30 s of sleeping in all. The
        // final call asserts, so a condition still false after the loop fails with "timed out".
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Hands a new-mail push for the message to the app's push service, as the system does; its
     * notification shows and the push's folder is synced.
     */
    private Notification push(MailStore.Message message) throws Exception {
        handPush(message);
        // Waits for both the notification and the stored message row, so the caller sees the
        // pushed folder already synced, not just the notification.
        runUntil(() -> notification(message.subject) != null && !MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication())
                .queryForEq(MailMessage.COL_NAME_ID, message.id).isEmpty());
        return notification(message.subject);
    }

    /**
     * Builds the push payload from the server message: message, folder and timestamp as strings,
     * the current login as profile, and sender and subject. It passes the payload straight to
     * onMessageReceived of a newly created service.
     */
    private void handPush(MailStore.Message message) {
        Bundle data = new Bundle();
        data.putString("message_id", message.id);
        data.putString("profile_id", mLogin);
        data.putString("folder_id", String.valueOf(message.folderId));
        data.putString("sender", message.from);
        data.putString("subject", message.subject);
        data.putString("timestamp", String.valueOf(message.date));
        Robolectric.buildService(MailMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /**
     * Finds a shown notification by comparing its text extra with the subject; the first match is
     * returned, and null means none matched.
     */
    private static Notification notification(String subject) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (subject.contentEquals(notification.extras.getCharSequence(Notification.EXTRA_TEXT))) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Looks an action up by its visible title; a missing action fails the test.
     */
    private static Notification.Action action(Notification notification, String title) {
        for (Notification.Action action : notification.actions) {
            if (title.contentEquals(action.title)) {
                return action;
            }
        }
        throw new AssertionError("no action " + title);
    }

    /** Starts the service a notification action names, as the system does. */
    private static void tap(Intent serviceIntent) {
        // startCommand delivers the action's saved intent to onStartCommand with flags 0 and start
        // id 1.
        Robolectric.buildService(MailServiceImpl.class, serviceIntent).create().startCommand(0, 1);
    }

    /**
     * Plays the sync manager: once the app has asked for a new offline sync, the sync adapter the
     * manifest names for it runs it with the asked extras (as the system, whose calls alone it takes).
     */
    private void runOfflineSync() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Account account = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
        // Waits until the app has requested more offline syncs for this account than were already
        // handled, then records the new total so the next call waits for a later request.
        runUntil(() -> ShadowContentResolver.getStatus(account, "com.my.mailbox.offline", true).syncRequests > mOfflineSyncs);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, "com.my.mailbox.offline");
        mOfflineSyncs = status.syncRequests;
        Intent intent = new Intent("android.content.SyncAdapter").setPackage(app.getPackageName());
        // Takes the first service this package declares for the SyncAdapter action, creates it
        // with its metadata and binds to it.
        ServiceInfo info = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0).serviceInfo;
        IBinder adapter = Robolectric.buildService(Class.forName(info.name).asSubclass(Service.class), intent).create().get().onBind(intent);
        SyncResult[] done = new SyncResult[1];
        // The calling uid is set to the system's before startSync, since the adapter accepts that
        // call only from the system.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // The sync context stores the adapter's result in done when it finishes and ignores
        // heartbeats.
        ISyncAdapter.Stub.asInterface(adapter).startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                done[0] = result;
            }
        }, "com.my.mailbox.offline", account, status.syncExtras);
        runUntil(() -> done[0] != null);
        // A result carrying an error fails the test, with the result's text as the message.
        assertFalse(done[0].toString(), done[0].hasError());
    }

    /**
     * Finds the preference row with the given key in the settings list and clicks it through
     * performItemClick with that row's view; a missing key fails.
     */
    private static void clickRow(Activity settings, String key) {
        ListView list = ((PreferenceActivity) settings).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * Returns one of this login's messages in the server's sent folder, or null if there is none;
     * only the reply test sends anything.
     */
    private MailStore.Message sent() {
        for (MailStore.Message message : sStub.getStore().getAccount(mLogin).messages.values()) {
            if (message.folderId == MailStore.SENT) {
                return message;
            }
        }
        return null;
    }

    @Test
    public void aPushShowsANotificationOpeningItsMessageAndANewTokenReachesTheServer() throws Exception {
        // A token is handed to the service before the push; at the end the app's current push
        // token must appear in the stub's push settings.
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "eve@example.org", "Concert tonight", "Are you coming?");
        MailMessagingService service = Robolectric.buildService(MailMessagingService.class).create().get();
        service.onNewToken("new token");

        Notification shown = push(delivered);

        assertEquals("eve@example.org", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Three actions: the read, delete and reply that the next test taps by title.
        assertEquals(3, shown.actions.length);
        // Tapping the notification must open ReadRegularActivity for the delivered message.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(ReadRegularActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(delivered.id, ((HeaderInfo) tap.getParcelableExtra("extra_mail_header_info")).getMailMessageId());
        String token = ((MailApplication) RuntimeEnvironment.getApplication()).getPushTransport().getToken();
        runUntil(() -> token.equals(sStub.getPushSettings().get("token")));
    }

    /** A push for a signed-in account other than the active one syncs that account's folder. */
    @Test
    public void aPushForAnAccountOtherThanTheActiveOneSyncsItsFolder() throws Exception {
        // Keeps the first login, signs in a second account that becomes the active one, then
        // restores mLogin so the push names the first account.
        String pushed = mLogin;
        signIn();
        MailStore.Message delivered = sStub.deliver(pushed, MailStore.INBOX, "eve@example.org", "Dinner at eight", "Shall I book?");
        mLogin = pushed;

        push(delivered);

        // The synced message row must belong to the pushed account, not to the active one.
        assertEquals(pushed, MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication())
                .queryForEq(MailMessage.COL_NAME_ID, delivered.id).get(0).getAccountName());
    }

    @Test
    public void aNotificationsReadDeleteAndReplyReachTheServerAndASwipeClearsIt() throws Exception {
        MailStore.Message read = sStub.deliver(mLogin, MailStore.INBOX, "bob@example.org", "Lunch", "At noon?");
        MailStore.Message deleted = sStub.deliver(mLogin, MailStore.INBOX, "carol@example.net", "Offer", "Buy now.");
        MailStore.Message answered = sStub.deliver(mLogin, MailStore.INBOX, "dave@example.com", "Question", "Call me?");
        MailStore.Message swiped = sStub.deliver(mLogin, MailStore.INBOX, "erin@example.com", "Hello", "Hi.");

        // Mark as read and delete reach the server only through an offline sync, so runOfflineSync
        // runs one before each server check.
        tap(shadowOf(action(push(read), "Mark as read").actionIntent).getSavedIntent());
        runOfflineSync();
        assertFalse(read.unread);
        tap(shadowOf(action(push(deleted), "Delete").actionIntent).getSavedIntent());
        runOfflineSync();
        assertEquals(MailStore.TRASH, deleted.folderId);
        Notification.Action reply = action(push(answered), "Reply");
        Intent replyIntent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        typed.putCharSequence("extra_reply_msg", "Sure, at five.");
        // Puts the typed reply into the intent under the remote input's result key, as the system
        // does when a user replies from the notification.
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), replyIntent, typed);
        tap(replyIntent);
        runUntil(() -> sent() != null);
        // Sending the delete intent plays a swipe; afterwards the stored push row for that message
        // is expected to disappear.
        push(swiped).deleteIntent.send();

        runUntil(() -> MailContentProvider.getNotificationsDao(RuntimeEnvironment.getApplication())
                .queryForEq(NewMailPush.COL_NAME_MESSAGE_ID, swiped.id).isEmpty());
        MailStore.Message sent = sent();
        // The reply goes to the original sender and carries the typed text in its HTML body.
        assertEquals("[dave@example.com]", sent.to.toString());
        assertTrue(sent.html.contains("Sure, at five."));
    }

    @Test
    public void withNotifyOfNewMailOffAPushShowsNothingAndOnItShows() throws Exception {
        MailStore.Message quiet = sStub.deliver(mLogin, MailStore.INBOX, "frank@example.org", "Quiet", "Hush.");
        MailStore.Message loud = sStub.deliver(mLogin, MailStore.INBOX, "gina@example.org", "Loud", "Hey!");
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        // The first click on the push row turns new-mail notifications off; the second click turns
        // them back on.
        clickRow(settings, "push");
        handPush(quiet);
        // There is no condition to wait for here, so the looper is idled 20 times for 100 ms, with
        // real sleeps, to give the push time to show something.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(25);
        }
        assertNull(notification(quiet.subject));
        // The ignored push must also leave no stored row.
        assertTrue(MailContentProvider.getNotificationsDao(RuntimeEnvironment.getApplication())
                .queryForEq(NewMailPush.COL_NAME_MESSAGE_ID, quiet.id).isEmpty());
        clickRow(settings, "push");
        push(loud);
    }

    @Test
    public void aFoldersAccessErrorNotificationGoesWhenItsAccountIsSignedOutOf() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        MailBoxFolder sent = MailContentProvider.getDao(app, MailBoxFolder.class).queryBuilder().where()
                .eq("account", mLogin).and().eq(MailBoxFolder.COL_NAME_ID, MailStore.SENT).queryForFirst();
        // Raises an access-denied notification for the account's sent folder, which must be the
        // only notification shown.
        Robolectric.buildService(MailServiceImpl.class).create().get().onFolderAccessDenied(null, sent);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // Signing out of the account is expected to clear that notification.
        mDataManager.requestLogout(profile -> { });
        runUntil(() -> shadowOf(manager).getAllNotifications().isEmpty());
    }
}
