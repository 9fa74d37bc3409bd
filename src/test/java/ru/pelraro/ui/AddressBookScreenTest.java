/*
 * Opens the address book from the compose screen, against a MailServiceStub server and a
 * ContentProvider serving device contacts. It checks that contacts are listed in name order, that
 * a long tap opens a contact's card and that a tap returns the address as a recipient.
 * StubApplication points the app at the server and registers providers before the app's own
 * onCreate. signIn, before each test, waits for CommonDataManager and recreates the server
 * account. It then stores the account with a live session token in the account manager, makes it
 * the current profile, and installs the contacts provider and the READ_CONTACTS permission.
 * runUntil polls a condition while advancing the main looper, and the helpers find rows and texts
 * in the view tree.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.my.mail.R;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;

import java.time.Duration;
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
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.writemail.WriteActivity;

/**
 * The address book from the compose screen, signed in and with the contacts permission: the
 * device's contacts are listed in name order, a long tap shows one's card, a tap makes it a recipient.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AddressBookScreenTest.StubApplication.class)
public class AddressBookScreenTest {

    private static final String LOGIN = "booker@example.com";
    /**
     * Read by StubApplication.onCreate, so it must be started before any application is created;
     * startStub runs before that.
     */
    private static MailServiceStub sStub;

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // Written with commit, which is synchronous, before super.onCreate, so set-up steps
            // reading these preferences already see the server's scheme and host. The two
            // providers are also registered before super.onCreate runs.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.my.mail.FacebookInitProvider");
            super.onCreate();
        }
    }

    /** The system's contacts in the order they were added, each with an address; a query sorts them as it asks. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Each row is {contact_id, address, display name}, bound in that order to the INSERT
         * below. signIn resets it before each test, and a test may replace it before opening the
         * book.
         */
        static Object[][] sAdded;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Builds a new in-memory database on every query, so each query sees the current
            // sAdded. The columns are untyped, which SQLite accepts.
            SQLiteDatabase phone = SQLiteDatabase.create(null);
            phone.execSQL("CREATE TABLE data (_id, contact_id, data1, display_name)");
            // Only URIs starting with the email-data URI get rows; any other contacts URI returns
            // an empty table with the same columns.
            if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Email.CONTENT_URI.toString())) {
                for (Object[] row : sAdded) {
                    phone.execSQL("INSERT INTO data (contact_id, data1, display_name) VALUES (?, ?, ?)", row);
                }
            }
            // Projection, selection and sort order go straight to SQLite, so the app's own sort
            // order decides the listed order. A projection naming a column other than the four
            // here makes the query throw.
            return phone.query("data", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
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
        // Account set-up waits until the app's data manager reports it is initialized.
        runUntil(dataManager::isInitialized);
        // Remove then add, so each test starts with a fresh server account under the same login.
        sStub.getStore().removeAccount(LOGIN);
        sStub.addAccount(LOGIN, "secret");
        Account account = new Account(LOGIN, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        // Opens a session directly on the server's store and saves its id as the account's token,
        // so the app's requests carry a session the server already knows.
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(LOGIN)).id);
        dataManager.setAccount(new MailboxProfile(LOGIN));
        // Waits until the mailbox context exists and has a profile; both are checked because the
        // context can be set before its profile.
        runUntil(() -> dataManager.getMailboxContext() != null && dataManager.getMailboxContext().getProfile() != null);
        // Default contacts, added in name order; the ordering test replaces them with unordered
        // ones.
        DeviceContacts.sAdded = new Object[][]{{1, "erin@example.org", "Erin Stone"}, {2, "frank@example.net", "Frank Moss"}};
        // Registered under the contacts authority, so the app's ContactsContract queries reach
        // DeviceContacts.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS);
    }

    /**
     * Up to 1200 rounds of 50 ms looper time plus a 25 ms real sleep: about 60 s virtual and 30 s
     * real. Then it asserts the condition a last time, failing with "timed out".
     */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Matches a row by its text1 text. It returns null while the row is not bound yet, which
     * runUntil's conditions treat as not done.
     */
    private static View row(Activity book, String name) {
        RecyclerView list = (RecyclerView) book.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = (TextView) list.getChildAt(i).findViewById(android.R.id.text1);
            if (text != null && name.equals(text.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Appends ", " after every name, including the last, so the expected string ends with a
     * separator. A row without text1 throws NullPointerException.
     */
    private static String names(Activity book) {
        RecyclerView list = (RecyclerView) book.findViewById(R.id.list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.append(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText()).append(", ");
        }
        return names.toString();
    }

    /**
     * Depth-first exact match on any TextView in the tree.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void theDevicesContactsAreListedAndOneBecomesARecipient() throws Exception {
        WriteActivity write = Robolectric.buildActivity(WriteActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), WriteActivity.class)).setup().get();
        // The users icon starts the book for a result; picking keeps its intent and request code.
        write.findViewById(R.id.users_icon).performClick();
        ShadowActivity.IntentForResult picking = shadowOf(write).getNextStartedActivityForResult();
        assertEquals(AddressBookActivity.class.getName(), picking.intent.getComponent().getClassName());

        Activity book = Robolectric.buildActivity(AddressBookActivity.class, picking.intent).setup().get();
        runUntil(() -> row(book, "Erin Stone") != null && row(book, "Frank Moss") != null);

        // The long tap starts the card activity, which is then built from the captured intent to
        // check it shows the address.
        row(book, "Frank Moss").performLongClick();
        Intent card = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(card);
        Activity contact = Robolectric.buildActivity(ContactActivity.class, card).setup().get();
        assertTrue(shows(contact.getWindow().getDecorView(), "frank@example.net"));

        // The tap finishes the book. The shadow does not deliver the result to the compose screen
        // by itself, so its code and intent are passed on with receiveResult.
        row(book, "Frank Moss").performClick();
        assertTrue(book.isFinishing());
        shadowOf(write).receiveResult(picking.intent, shadowOf(book).getResultCode(), shadowOf(book).getResultIntent());
        assertEquals("[frank@example.net]", ((CompoundLetterView) write.findViewById(R.id.to)).getEmails().toString());
    }

    @Test
    public void contactsAddedOutOfOrderAreListedInNameOrder() throws Exception {
        // Mixed case and shuffled ids. The expected Alex Kim, anna berg, Bella Moe, carl dunn
        // ignores case, whereas a case-sensitive order would give Alex Kim, Bella Moe, anna berg,
        // carl dunn.
        DeviceContacts.sAdded = new Object[][]{{1, "bella@example.org", "Bella Moe"}, {2, "carl@example.org", "carl dunn"},
                {3, "alex@example.org", "Alex Kim"}, {4, "anna@example.org", "anna berg"}};
        // Built with no intent, unlike the book opened from the compose screen.
        Activity book = Robolectric.buildActivity(AddressBookActivity.class).setup().get();
        runUntil(() -> names(book).equals("Alex Kim, anna berg, Bella Moe, carl dunn, "));
    }
}
