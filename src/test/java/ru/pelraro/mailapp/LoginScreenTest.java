/*
 * Drives MailLoginActivity under Robolectric from the service chooser to an added account, against
 * a MailServiceStub server and a GreenMail IMAP and SMTP server, both started once per class.
 * StubApplication writes the server's hosts into preferences and registers content providers
 * before the app's own start-up, and setUp then waits for CommonDataManager to initialise. Sign-in
 * tests check the result in AccountManager and the data manager's profile, and two of them then
 * read the Inbox through loadInbox. runUntil polls the main looper, advancing simulated time with
 * short real sleeps, until a condition holds or its round limit runs out.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.internal.FacebookInitProvider;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.my.mail.R;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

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
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemListState;
import ru.pelraro.mailbox.content.MailItemsHolder;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.RefreshResult;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.usecase.LoadConcreteListUseCase;
import ru.pelraro.mailbox.content.usecase.LoadItemsUseCase;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * The login screen from the service chooser to a new account, against the stand-in mail service
 * (and its sign-in page) and a GreenMail IMAP server on loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = LoginScreenTest.StubApplication.class)
public class LoginScreenTest {

    /**
     * Shared by all tests; StubApplication reads sStub's address, so startStub must run before any
     * application is created.
     */
    private static MailServiceStub sStub;
    private static GreenMail sImap;

    private MailApplication mApp;
    private MailLoginActivity mActivity;

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // commit writes the hosts synchronously, so they are in place before super.onCreate
            // runs.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            // Both providers are registered under their authorities before super.onCreate, so they
            // exist once the app's start-up code runs.
            Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.my.mail.FacebookInitProvider");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        sStub = new MailServiceStub().start();
        // The IMAP provider of the test domain is in the configuration the app loads as it starts.
        sImap = new GreenMail(new ServerSetup[]{new ServerSetup(0, "127.0.0.1", "imap"), new ServerSetup(0, "127.0.0.1", "smtp")});
        sImap.start();
        // Maps the imap.test domain to loopback with GreenMail's IMAP and SMTP ports.
        sStub.addImapProvider("imap.test", "127.0.0.1", sImap.getImap().getPort(), sImap.getSmtp().getPort());
    }

    @AfterClass
    public static void stopStub() {
        sStub.stop();
        sImap.stop();
    }

    @Before
    public void setUp() throws Exception {
        mApp = (MailApplication) RuntimeEnvironment.getApplication();
        // Every test waits for the data manager to finish initialising before touching any screen.
        runUntil(() -> CommonDataManager.from(mApp).isInitialized());
    }

    private void openLoginScreen() {
        mActivity = Robolectric.buildActivity(MailLoginActivity.class, new Intent("ru.pelraro.auth.LOGIN")).setup().get();
    }

    private static void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 1200 rounds of 50 ms simulated time plus a 25 ms real sleep: about 60 s simulated
        // and at least 30 s real before giving up.
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // The condition is evaluated once more after the loop, so one that turned true in the last
        // round still passes.
        assertTrue("timed out", done.call());
    }

    private ListView chooser() {
        // The chooser fragment's root view is the ListView of services.
        return (ListView) mActivity.getServiceChooserFragment().getView();
    }

    private void chooseService(String name) throws Exception {
        ListView list = chooser();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row is taken to be a TextView; a row whose text equals name exactly is clicked
            // with its own position and id.
            if (name.equals(((TextView) list.getChildAt(i)).getText().toString())) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // Waits until the login form fragment exists and has built its view.
        runUntil(() -> mActivity.findLoginFragment() != null && mActivity.findLoginFragment().getView() != null);
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        // Depth-first search that returns the first WebView in tree order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** As a browser would: submits the page's form with the credentials; returns where it redirects. */
    private static String submitSignInPage(String pageUrl, String login, String password) throws Exception {
        // Fetches the page only to check that it contains a form; the form's fields are not
        // parsed.
        try (InputStream page = new URL(pageUrl).openStream()) {
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            page.transferTo(html);
            assertTrue(html.toString("UTF-8").contains("<form"));
        }
        // The POST goes to /oauth/authorize on the page's host, resolved against the page URL.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(pageUrl), "/oauth/authorize").openConnection();
        // Redirects are not followed, so the 302 and its Location header, where a browser would go
        // next, can be returned.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        // The redirect_uri is copied from the page URL's query string into the form body.
        String redirect = android.net.Uri.parse(pageUrl).getQueryParameter("redirect_uri");
        try (OutputStream body = post.getOutputStream()) {
            body.write(("redirect_uri=" + URLEncoder.encode(redirect, "UTF-8") + "&login=" + URLEncoder.encode(login, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    private static <L> DataManager.Callback<L> to(L listener) {
        // Adapts a plain listener into a DataManager.Callback by handing the listener to whatever
        // call the data manager delivers.
        return call -> call.call(listener);
    }

    /**
     * The Inbox of the current account as the main screen loads it (the folder list first, then
     * the folder's messages): its messages' subjects.
     */
    private List<String> loadInbox() throws Exception {
        // Callbacks add to these lists while the runUntil conditions read them, hence
        // copy-on-write lists.
        List<List<MailBoxFolder>> folders = new CopyOnWriteArrayList<>();
        CommonDataManager.from(mApp).loadFolders(new AccessCallBackHolder(null, null), true).observe(to(folders::add));
        // Waits for a folder list update that includes the Inbox id; only the latest update is
        // checked.
        runUntil(() -> !folders.isEmpty() && folders.get(folders.size() - 1).stream()
                .anyMatch(folder -> folder.getId() == MailStore.INBOX));
        List<MailItemsHolder<MailMessage>> lists = new CopyOnWriteArrayList<>();
        LoadConcreteListUseCase<MailMessage, Long> inbox = CommonDataManager.from(mApp)
                .loadMessages(new AccessCallBackHolder(null, null), MailStore.INBOX, false);
        // Only list updates are recorded; counters, states and refresh results are ignored.
        inbox.observe(call -> call.call(new LoadItemsUseCase.Listener<MailItemsHolder<MailMessage>>() {
            @Override
            public void onUpdateList(MailItemsHolder<MailMessage> data) {
                lists.add(data);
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
        }));
        // The wait below needs a non-empty message list, which this refresh is expected to bring.
        inbox.refresh();
        runUntil(() -> !lists.isEmpty() && !lists.get(lists.size() - 1).getItems().isEmpty());
        List<String> subjects = new ArrayList<>();
        // Subjects come from the latest update only, in its item order.
        for (MailMessage message : lists.get(lists.size() - 1).getItems()) {
            subjects.add(message.getSubject());
        }
        return subjects;
    }

    private void assertSignedIn(String login, Authenticator.Type type) throws Exception {
        runUntil(() -> mActivity.isFinishing());
        AccountManager accountManager = AccountManager.get(mApp);
        Account account = new Account(login, Authenticator.ACCOUNT_TYPE);
        // The account type is stored as the enum constant's name in the account's "type" user
        // data.
        assertEquals(type.name(), accountManager.getUserData(account, "type"));
        // Both a ru.pelraro.mpop.token token and one of the main auth token type must be stored
        // for the account.
        assertNotNull(accountManager.peekAuthToken(account, "ru.pelraro.mpop.token"));
        assertNotNull(accountManager.peekAuthToken(account, Authenticator.AUTH_TOKEN_TYPE));
        // The data manager's current profile must be the new account.
        assertEquals(login, CommonDataManager.from(mApp).getMailboxContext().getProfile().getLogin());
    }

    @Test
    public void theChooserShowsEachServiceByName() {
        openLoginScreen();
        ListView list = chooser();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        // Order matters: the rows must appear exactly in this sequence.
        assertEquals(List.of("Mail", "Phone number", "Google", "Yandex", "Yahoo", "Outlook", "Other mail (IMAP)"), names);
    }

    @Test
    public void aFormOpenedForAnAccountTypeIsTheScreenThatHearsResultsAndMessages() {
        // With the account type extra the chooser is skipped and the login form opens at once.
        mActivity = Robolectric.buildActivity(MailLoginActivity.class, new Intent("ru.pelraro.auth.LOGIN")
                .putExtra("mailru_accountType", Authenticator.Type.DEFAULT.toString())).setup().get();
        // idle runs the posted fragment work, so the form is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(mActivity.findLoginFragment());
        assertSame(mActivity.findLoginFragment(), mActivity.getCurrentFragment());
    }

    @Test
    public void anOutlookSignInGoesThroughTheProviderPageAndAddsTheAccountWithItsMessages() throws Exception {
        sStub.addAccount("olga@outlook.com", "opass");
        // One message seeded in the Inbox; loadInbox must return exactly its subject.
        sStub.deliver("olga@outlook.com", MailStore.INBOX, "hal@example.org", "Welcome", "Hi");
        openLoginScreen();
        chooseService("Outlook");
        ((EditText) mActivity.findViewById(R.id.login)).setText("olga@outlook.com");
        ((EditText) mActivity.findViewById(R.id.password)).setText("opass");
        mActivity.findViewById(R.id.sign_in).performClick();
        // The sign-in button leads to the provider's web page, shown in a WebView.
        runUntil(() -> findWebView(mActivity.getWindow().getDecorView()) != null);
        WebView page = findWebView(mActivity.getWindow().getDecorView());

        // The last URL the WebView loaded is the sign-in page; it is submitted over HTTP as a
        // browser would, and the redirect target is kept.
        String back = submitSignInPage(shadowOf(page).getLastLoadedUrl(), "olga@outlook.com", "opass");
        // The redirect is handed to the page's WebViewClient; true means the app handles that URL
        // itself instead of loading it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, back));

        assertSignedIn("olga@outlook.com", Authenticator.Type.OUTLOOK_OAUTH);
        assertEquals(List.of("Welcome"), loadInbox());
    }

    @Test
    public void anSmsSignInTakesTheSentCodeAfterAWrongOne() throws Exception {
        // addAccount returns the stored account, whose phone is set here so the number can be
        // looked up.
        sStub.addAccount("pavel@example.com", "ppass").phone = "+79001234567";
        openLoginScreen();
        // The intro pages that come before the first phone sign-in were seen (TutorialTest).
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("mycom_tutorial_shown", true).commit();
        chooseService("Phone number");
        ((EditText) mActivity.findViewById(R.id.phone)).setText("+7 900 123-45-67");
        // The phone was typed with spaces and a dash while the account holds the compact form, so
        // the request must still find the account.
        mActivity.findViewById(R.id.request_code).performClick();
        EditText code = (EditText) mActivity.findViewById(R.id.password);
        runUntil(() -> code.isShown());
        // The code is read straight from the server, as if it had arrived by SMS.
        String sent = sStub.getConfirmationCode("pavel@example.com");

        // Picks a code certain to differ from the sent one; no button is pressed, so typing alone
        // is expected to submit it.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        TextView error = (TextView) mActivity.findViewById(R.id.error_login);
        runUntil(() -> error.isShown());
        assertEquals(mActivity.getString(R.string.sms_auth_invalid_code), error.getText().toString());
        // The correct code typed after the error must still sign in.
        code.setText(sent);

        assertSignedIn("pavel@example.com", Authenticator.Type.SMS);
    }

    @Test
    public void anImapAccountSignsInAtItsProviderAndListsItsInbox() throws Exception {
        // A GreenMail user whose email and login are the same address, with the password typed
        // below.
        sImap.setUser("ivan@imap.test", "ivan@imap.test", "ipass");
        // Delivered over GreenMail's SMTP, so the IMAP Inbox holds one message.
        GreenMailUtil.sendTextEmail("ivan@imap.test", "kate@example.org", "Over IMAP", "Body", sImap.getSmtp().getServerSetup());
        openLoginScreen();
        chooseService("Other mail (IMAP)");
        ((EditText) mActivity.findViewById(R.id.login)).setText("ivan@imap.test");
        ((EditText) mActivity.findViewById(R.id.password)).setText("ipass");
        mActivity.findViewById(R.id.sign_in).performClick();

        // No web page or code step here: the screen finishes straight after the button.
        runUntil(() -> mActivity.isFinishing());
        Account account = new Account("ivan@imap.test", Authenticator.ACCOUNT_TYPE);
        // IMAP accounts are checked by their transport_type user data instead of through
        // assertSignedIn.
        assertEquals("IMAP", AccountManager.get(mApp).getUserData(account, "transport_type"));
        assertEquals("ivan@imap.test", CommonDataManager.from(mApp).getMailboxContext().getProfile().getLogin());
        assertEquals(List.of("Over IMAP"), loadInbox());
    }
}
