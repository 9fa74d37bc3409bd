/*
 * Drives CommonDataManager under Robolectric against a MailServiceStub server started once for the
 * class. Each test signs in a new account, then covers account events, folder and message loading,
 * edits that reach the server on the next sync, threads, and opening an attachment. Results arrive
 * asynchronously, so the tests poll with runUntil, which advances the main looper and sleeps until
 * a condition holds. The helpers follow the app's screens, and stored reads columns straight from
 * the mail_message table to check what was persisted. sStub and sAccounts are static and shared by
 * all tests; sAccounts gives each test its own login.
 */
package ru.pelraro.mailbox.content.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.facebook.internal.FacebookInitProvider;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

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
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.EditOperationContextImpl;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailItem;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailThreadRepresentation;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.RefreshResult;
import ru.pelraro.mailbox.content.usecase.LoadAccountsUseCase;
import ru.pelraro.mailbox.content.usecase.LoadConcreteListUseCase;
import ru.pelraro.mailbox.content.usecase.LoadItemsUseCase;
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;

/**
 * The data manager the screens use, against the stand-in mail service on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DataManagerMailboxTest.StubApplication.class)
public class DataManagerMailboxTest {

    /**
     * The same password is registered on the server in setUp and stored with the Android account
     * in signIn.
     */
    private static final String PASSWORD = "secret";
    /**
     * The session id is stored as the auth token under this type in signIn.
     */
    private static final String MPOP_TOKEN_TYPE = "ru.pelraro.mpop.token";
    /**
     * A single holder with null arguments is passed to every load call.
     */
    private static final AccessCallBackHolder HOLDER = new AccessCallBackHolder(null, null);

    private static MailServiceStub sStub;
    private static int sAccounts;

    private MailApplication mApp;
    private CommonDataManager mDataManager;
    private String mLogin;
    private Account mAccount;
    /**
     * A copy-on-write list, so that runUntil can read it while callbacks add to it from other
     * threads.
     */
    private final List<MailItemsHolder<MailMessage>> mLists = new CopyOnWriteArrayList<>();

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // Reads sStub, so it relies on startStub having run before the application is created.
            // The scheme and host are committed before super.onCreate so the app's set-up finds
            // them.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            // As the system does, the app's provider comes before the application; it replaces the
            // one an earlier test in this sandbox left in OrmContentProvider's static map.
            Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.my.mail.FacebookInitProvider");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        // A single server for the whole class. It must be running before any test's application is
        // created, because StubApplication.onCreate reads its address.
        sStub = new MailServiceStub().start();
    }

    @AfterClass
    public static void stopStub() {
        sStub.stop();
    }

    @Before
    public void setUp() throws Exception {
        mApp = (MailApplication) RuntimeEnvironment.getApplication();
        mDataManager = CommonDataManager.from(mApp);
        // Nothing in a test touches the data manager before its initialization completes.
        runUntil(mDataManager::isInitialized);
        // The server keeps accounts from earlier tests, so the counter gives user1, user2 and so
        // on, one new login per test.
        mLogin = "user" + (++sAccounts) + "@example.com";
        mAccount = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
        // The account now exists on the server only. signIn is what registers it on the device.
        sStub.addAccount(mLogin, PASSWORD);
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Runs at most 1200 rounds. Each round advances the main looper by 50 ms and sleeps 25 ms
        // of real time so background threads can progress, which is about 30 s of real sleep at
        // worst. The condition is checked again afterwards, so a timeout fails the test with
        // "timed out" instead of letting it continue.
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Turns a plain listener or lambda into a DataManager.Callback by invoking each call with that
     * listener.
     */
    private static <L> DataManager.Callback<L> to(L listener) {
        return call -> call.call(listener);
    }

    /**
     * Signs in as the login screen does: the account with its session goes to the account
     * manager, then its profile is made current. Threads are off unless asked, so a folder lists
     * messages.
     */
    private void signIn(String session) {
        signIn(session, false);
    }

    /**
     * Runs in this order: add the account with the session as its token, store the per-login
     * thread setting, then make the profile current with setAccount.
     */
    private void signIn(String session, boolean threads) {
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        AccountManagerWrapper accounts = Authenticator.getAccountManagerWrapper(mApp);
        assertTrue(accounts.addAccount(mAccount, PASSWORD, userData));
        accounts.setAuthToken(mAccount, MPOP_TOKEN_TYPE, session);
        // The key includes the login, so the setting applies to this account only. commit writes
        // synchronously, so the value is stored before setAccount runs.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean("prefs_key_threads_enabled_" + mLogin, threads).commit();
        mDataManager.setAccount(new MailboxProfile(mLogin));
    }

    private String openSession() {
        // Opens a server session for this test's account and returns its id, which signIn stores
        // as the token.
        return sStub.getStore().openSession(sStub.getStore().getAccount(mLogin)).id;
    }

    /** Loads the folder list as the main screen does: the five server folders, then the virtual ones. */
    private void loadFolders() throws Exception {
        List<List<MailBoxFolder>> folders = new CopyOnWriteArrayList<>();
        // Every folder list the callback receives is recorded. The wait ends only when the latest
        // list has more than five entries, so a list holding only the five server folders does not
        // end it.
        mDataManager.loadFolders(HOLDER, true).observe(to(folders::add));
        runUntil(() -> !folders.isEmpty() && folders.get(folders.size() - 1).size() > 5);
    }

    /** Signs in with a message delivered to the inbox and the folder list loaded. */
    private MailStore.Message deliverToInbox() throws Exception {
        signIn(openSession());
        // The delivered message is kept, and later tests poll its fields to see changes made on
        // the server.
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "a@example.org", "Hello", "text");
        loadFolders();
        return delivered;
    }

    /** The editor the message list gives for one message; done is set when the edit completes. */
    private Editor<?> editMessage(MailStore.Message message, AtomicBoolean done) {
        // Edits this one message, with an empty folder list. The complete listener sets done.
        return new EditorFactory.MailsEditorFactory(new String[]{message.id}, Collections.<MailBoxFolder>emptyList())
                .edit(mDataManager).withCompleteListener(to(() -> done.set(true)));
    }

    /** Opens the inbox as the message list does and refreshes it from the server. */
    private LoadConcreteListUseCase<MailMessage, Long> loadInbox() throws Exception {
        LoadConcreteListUseCase<MailMessage, Long> useCase = mDataManager.loadMessages(HOLDER, MailStore.INBOX, false);
        // ListListener records every list update in mLists. Only after that does refresh ask the
        // server, and the wait ends when the latest list has at least one item.
        useCase.observe(to(new ListListener<>(mLists)));
        useCase.refresh();
        runUntil(() -> !mLists.isEmpty() && !mLists.get(mLists.size() - 1).getItems().isEmpty());
        return useCase;
    }

    /** A column of the stored message, read from the table itself (not the object cache). */
    private String stored(String id, String column) throws Exception {
        // The column name is put into the SQL in backticks, while the id is bound as a parameter.
        // The first column of the first row is returned as a string.
        return MailContentProvider.getDao(mApp, MailMessage.class)
                .queryRaw("SELECT `" + column + "` FROM mail_message WHERE _id = ?", id).getFirstResult()[0];
    }

    @Test
    public void anAddedAccountBecomesTheCurrentProfile() {
        List<MailboxProfile> loggedIn = new CopyOnWriteArrayList<>();
        // Records each profile the manager reports as logged in.
        mDataManager.addAccountsChangeListener(new DataManager.AccountsChangeListener() {
            @Override
            public void onAccountLoggedIn(MailboxProfile profile) {
                loggedIn.add(profile);
            }

            @Override
            public void onAccountLoggedOut(MailboxProfile profile) {
            }
        });

        signIn(openSession());

        assertEquals(mLogin, mDataManager.getActiveLogin());
        assertEquals(mLogin, CommonDataManager.getLastActiveProfileLogin(mApp));
        assertTrue(mDataManager.isAccountAuthorized(mLogin));
        // A single sign-in produces exactly one login event.
        assertEquals(1, loggedIn.size());
        assertEquals(mLogin, loggedIn.get(0).getLogin());
    }

    @Test
    public void aReleasedAccountsListHearsNoMoreProfileChanges() {
        signIn(openSession());
        List<LoadAccountsUseCase.AccountsState> states = new CopyOnWriteArrayList<>();
        LoadAccountsUseCase accounts = mDataManager.loadAccounts(HOLDER);
        accounts.observe(to((LoadAccountsUseCase.Listener) states::add));
        // observe delivers the current state at once, giving one entry.
        assertEquals(1, states.size());

        accounts.release();
        // After release, making the profile current again adds no state.
        mDataManager.setAccount(new MailboxProfile(mLogin));
        assertEquals(1, states.size());
    }

    @Test
    public void foldersAndMessagesAreStoredAndReachTheCallback() throws Exception {
        signIn(openSession());
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "a@example.org", "Hello", "text");

        loadFolders();
        // Only the five server folders are stored as rows for this account. The extra entries that
        // loadFolders waited for are not in this table.
        assertEquals(5, MailContentProvider.getDao(mApp, MailBoxFolder.class).queryForEq("account", mLogin).size());

        loadInbox();
        MailMessage listed = mLists.get(mLists.size() - 1).getItems().get(0);
        assertEquals(delivered.id, listed.getId());
        assertEquals("Hello", stored(delivered.id, MailMessage.COL_NAME_SUBJECT));
        // queryRaw returns strings, so the unread flag reads as "1".
        assertEquals("1", stored(delivered.id, MailMessage.COL_NAME_UNREAD));
    }

    @Test
    public void anInvalidSessionMarksTheProfileUnauthorized() throws Exception {
        // The server never issued a session with this id.
        signIn("no-such-session");

        AtomicBoolean refreshed = new AtomicBoolean();
        mDataManager.refreshUserData(mDataManager.getMailboxContext(), to(() -> refreshed.set(true)));
        runUntil(refreshed::get);

        // As the splash screen checks it.
        assertEquals("value_unauthorized",
                Authenticator.getAccountManagerWrapper(mApp).getUserData(mAccount, "key_unauthorized"));
        // The failed refresh flips the authorization state for this login to false.
        assertFalse(mDataManager.isAccountAuthorized(mLogin));
    }

    /**
     * Records only list updates; every other callback is ignored.
     */
    private static class ListListener<T extends MailItem<?>> implements LoadItemsUseCase.Listener<MailItemsHolder<T>> {
        private final List<MailItemsHolder<T>> mLists;

        ListListener(List<MailItemsHolder<T>> lists) {
            mLists = lists;
        }

        @Override
        public void onUpdateList(MailItemsHolder<T> data) {
            mLists.add(data);
        }

        @Override
        public void onUpdateCounter(long counter) {
        }

        @Override
        public void onUpdateListState(MailItemListState state) {
        }

        @Override
        public void onUpdateKeepOnAppending(boolean keepOnAppending) {
        }

        @Override
        public void onUpdateRefreshState(boolean refreshing) {
        }

        @Override
        public void onRefreshFailed() {
        }

        @Override
        public void onUpdateLastRefreshResult(RefreshResult refreshResult) {
        }
    }

    @Test
    public void markReadReachesTheDatabaseAndWithTheNextSyncTheServer() throws Exception {
        MailStore.Message delivered = deliverToInbox();
        LoadConcreteListUseCase<MailMessage, Long> inbox = loadInbox();

        AtomicBoolean marked = new AtomicBoolean();
        editMessage(delivered, marked).mark(MarkOperation.UNREAD_UNSET);
        runUntil(marked::get);
        // The database shows the change as soon as the edit completes, before any server call.
        assertEquals("0", stored(delivered.id, MailMessage.COL_NAME_UNREAD));
        // Local changes go to the server with the folder's next sync.
        inbox.refresh();
        // delivered.unread turns false only after the refresh syncs the change.
        runUntil(() -> !delivered.unread);
    }

    @Test
    public void moveReachesTheDatabaseAndWithTheNextSyncTheServer() throws Exception {
        MailStore.Message delivered = deliverToInbox();
        LoadConcreteListUseCase<MailMessage, Long> inbox = loadInbox();

        AtomicBoolean moved = new AtomicBoolean();
        editMessage(delivered, moved).move(MailStore.TRASH);
        runUntil(moved::get);
        // The folder column holds the trash folder's id as a string.
        assertEquals(String.valueOf(MailStore.TRASH), stored(delivered.id, MailMessage.COL_NAME_FOLDER));
        inbox.refresh();
        runUntil(() -> delivered.folderId == MailStore.TRASH);
    }

    @Test
    public void withThreadsAFolderListsItsThreadsAndAMovedThreadReachesTheServer() throws Exception {
        // Threads are on, so the inbox lists thread representations instead of messages.
        signIn(openSession(), true);
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "a@example.org", "Hello", "text");
        loadFolders();

        List<MailItemsHolder<MailThreadRepresentation>> lists = new CopyOnWriteArrayList<>();
        LoadConcreteListUseCase<MailThreadRepresentation, Long> inbox =
                mDataManager.loadRepresentationsInFolder(HOLDER, MailStore.INBOX, false);
        inbox.observe(to(new ListListener<>(lists)));
        inbox.refresh();
        runUntil(() -> !lists.isEmpty() && !lists.get(lists.size() - 1).getItems().isEmpty());
        // The first listed thread is the one the delivered message belongs to.
        assertEquals(delivered.threadId, lists.get(lists.size() - 1).getItems().get(0).getMailThread().getId());

        AtomicBoolean moved = new AtomicBoolean();
        // Edits the whole thread by its id, then moves it to trash.
        new EditorFactory.ThreadEditorFactory(delivered.threadId, new EditOperationContextImpl()).edit(mDataManager)
                .withCompleteListener(to(() -> moved.set(true))).move(MailStore.TRASH);
        runUntil(moved::get);
        inbox.refresh();
        // The server's copy of the message moves once the refresh syncs the local move.
        runUntil(() -> delivered.folderId == MailStore.TRASH);
    }

    @Test
    public void anImageAttachmentOfAMessageOpensInTheGallery() throws Exception {
        signIn(openSession());
        MailStore.Message delivered = sStub.deliver(mLogin, MailStore.INBOX, "a@example.org", "Photo", "text");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Builds a 4 by 4 PNG in memory and attaches it on the server. This happens before the
        // folders and inbox are loaded, so the sync sees the attachment.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        sStub.getStore().attach(delivered, "photo.png", "image/png", png.toByteArray());
        loadFolders();
        loadInbox();

        // The read screen loads the message with its attachments ...
        AtomicReference<MailMessageContent> content = new AtomicReference<>();
        // onError does nothing, so a failed load only shows up as runUntil timing out.
        mDataManager.getMailMessage(HOLDER, delivered.id, to(new DataManager.GetMailMessageContentListener() {
            @Override
            public void onSuccess(MailMessageContent loaded) {
                content.set(loaded);
            }

            @Override
            public void onError() {
            }
        }), RequestInitiator.MANUAL, SelectMailContent.ContentType.FORMATTED_HTML);
        runUntil(() -> content.get() != null);
        // Takes the first attachment, which is the PNG attached above.
        Attach attach = content.get().getAttachList().iterator().next();

        // ... and opens a tapped attachment in the gallery, which shows the image.
        shadowOf(mApp).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The extras carry the attachment, the message id and the account login.
        Intent intent = new Intent(mApp, AttachmentGalleryActivity.class)
                .putExtra("visible_attachments", new AttachPagerAdapter.AttachHolder(attach, null, true))
                .putExtra("mail_id", delivered.id).putExtra("mail_account", mLogin);
        // setup moves the gallery activity through create, start and resume.
        AttachmentGalleryActivity gallery = Robolectric.buildActivity(AttachmentGalleryActivity.class, intent).setup().get();
        // The wait ends when any fragment's view is an ImageView with a drawable set, meaning the
        // image has loaded.
        runUntil(() -> {
            for (Fragment page : gallery.getSupportFragmentManager().getFragments()) {
                if (page.getView() instanceof ImageView && ((ImageView) page.getView()).getDrawable() != null) {
                    return true;
                }
            }
            return false;
        });
    }
}
