/*
 * Robolectric tests that run the mail app against a MailServiceStub, started once per class. Each
 * test delivers messages into its own account, syncs the inbox into the app's content provider,
 * opens a message on the read screen, and checks the views shown or the intents started.
 * StubApplication stores the stub's scheme and host and registers the content providers before
 * MailApplication.onCreate runs. signIn runs before each test and waits for the folders; open
 * reuses one inbox list within a test, and close destroys every screen and that list afterwards.
 * runUntil advances the main looper, while find and shown walk the view tree.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import com.facebook.internal.FacebookInitProvider;
import com.my.mail.R;
import com.my.mail.StubHosts;
import com.my.mail.stubserver.Json;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.mailbox.MailWebViewClient;
import ru.pelraro.fragments.mailbox.plates.abandonedCart.AbandonedCartView;
import ru.pelraro.fragments.mailbox.plates.receipt.ReceiptView;
import ru.pelraro.mailapp.PayForGameActivity;
import ru.pelraro.mailapp.PayForReceiptActivity;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.header.HeaderInfoBuilder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.usecase.LoadConcreteListUseCase;
import ru.pelraro.ui.writemail.SharingActivity;

/**
 * The pay-from-letter plates and the links of a message on the read screen, against the stand-in
 * service whose configuration turns the plates on: a message carrying a receipt shows its plate,
 * whose Pay opens the payment screen, and one carrying an abandoned cart shows its plate, whose
 * Buy opens the shop's; a tapped mailto link opens compose, a web link a custom tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ReadScreenPlatesTest.StubApplication.class)
public class ReadScreenPlatesTest {

    /**
     * One holder, built with two null arguments, is shared by every loadFolders and loadMessages
     * call in this class.
     */
    private static final AccessCallBackHolder HOLDER = new AccessCallBackHolder(null, null);
    /** Each test signs in with an account of its own: the app's caches outlive one test's application. */
    private static int sTests;
    private final String mLogin = "payer" + (++sTests) + "@example.com";
    /**
     * Static because the static StubApplication reads it in onCreate; it is only non-null after
     * startStub has run.
     */
    private static MailServiceStub sStub;

    private CommonDataManager mDataManager;
    private LoadConcreteListUseCase<MailMessage, Long> mInbox;
    /**
     * Every controller built by open is kept here so close can take each one through the rest of
     * its lifecycle.
     */
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    /** Points the app's hosts at the stub before MailApplication's set-up steps run. */
    public static class StubApplication extends MailApplication {
        @Override
        public void onCreate() {
            // commit writes synchronously, so the stub's scheme and host are stored before
            // super.onCreate starts.
            StubHosts.write(PreferenceManager.getDefaultSharedPreferences(this).edit(), sStub.getScheme(), sStub.getHost()).commit();
            // Both providers are registered under their authorities ahead of super.onCreate, so
            // queries on those authorities during set-up can reach them.
            Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.my.mail.FacebookInitProvider");
            super.onCreate();
        }
    }

    @BeforeClass
    public static void startStub() throws Exception {
        sStub = new MailServiceStub().start();
        // Turns the plates on for the skins "dataset" and "promo", which are the skins the receipt
        // and cart bills below carry.
        sStub.setConfiguration("{\"config_v\":\"2\",\"config\":{\"pay_from_letter_plates\":[\"dataset\",\"promo\"]}}");
    }

    @AfterClass
    public static void stopStub() {
        sStub.stop();
    }

    /** Signs in as the login screen leaves an account. */
    @Before
    public void signIn() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        mDataManager = CommonDataManager.from(app);
        // The data manager must be initialized before setAccount and loadFolders are called on it.
        runUntil(mDataManager::isInitialized);
        sStub.addAccount(mLogin, "secret");
        Account account = new Account(mLogin, Authenticator.ACCOUNT_TYPE);
        Bundle userData = new Bundle();
        userData.putString("type", Authenticator.Type.DEFAULT.toString());
        // The account gets type DEFAULT and the same password registered on the stub.
        Authenticator.getAccountManagerWrapper(app).addAccount(account, "secret", userData);
        // The token is the id of a session opened directly in the stub's store, so the app's
        // requests are authenticated without a login round trip.
        Authenticator.getAccountManagerWrapper(app).setAuthToken(account, "ru.pelraro.mpop.token",
                sStub.getStore().openSession(sStub.getStore().getAccount(mLogin)).id);
        mDataManager.setAccount(new MailboxProfile(mLogin));
        // The observer does nothing; progress is judged by the folder rows in the database
        // instead.
        mDataManager.loadFolders(HOLDER, true).observe(call -> { });
        // Waits for exactly five folder rows for this login; a different count from the stub makes
        // runUntil fail with "timed out".
        runUntil(() -> MailContentProvider.getDao(app, ru.pelraro.mailbox.content.MailBoxFolder.class).queryForEq("account", mLogin).size() == 5);
    }

    /** Closes the screens and the list this test opened, so nothing of them runs into the next test. */
    @After
    public void close() {
        // pause, stop and destroy run in lifecycle order for each screen opened in this test.
        for (ActivityController<?> screen : mOpened) {
            screen.pause().stop().destroy();
        }
        // mInbox stays null when the test never called open.
        if (mInbox != null) {
            mInbox.release();
        }
    }

    /**
     * Up to 1200 rounds, each advancing the main looper by 50 ms of Robolectric time and sleeping
     * 25 ms of real time so background threads can progress: at most about 30 s of real time and
     * 60 s of looper time.
     */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        // The condition is checked once more after the loop, so a condition that becomes true on
        // the last round still passes.
        assertTrue("timed out", done.call());
    }

    /** Opens the message as a tap on its row in the inbox does, once the inbox is synced. */
    private ReadActivity open(MailStore.Message delivered, String shown) throws Exception {
        // The first open in a test creates the inbox list; later opens reuse it, and refresh picks
        // up messages delivered since.
        if (mInbox == null) {
            mInbox = mDataManager.loadMessages(HOLDER, MailStore.INBOX, false);
            mInbox.observe(call -> { });
        }
        mInbox.refresh();
        // Waits until the message with the stub's id is stored in the mails table, then loads that
        // row to build the screen's intent.
        runUntil(() -> !MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication())
                .queryForEq(MailMessage.COL_NAME_ID, delivered.id).isEmpty());
        MailMessage stored = MailContentProvider.getMailsDao(RuntimeEnvironment.getApplication())
                .queryForEq(MailMessage.COL_NAME_ID, delivered.id).get(0);
        Intent intent = HeaderInfoBuilder.createFromMessage(stored).getViewActivityIntent(RuntimeEnvironment.getApplication());
        // setup drives create, start and resume, so the screen's views are attached and can be
        // shown.
        ActivityController<ReadRegularActivity> screen = Robolectric.buildActivity(ReadRegularActivity.class, intent).setup();
        mOpened.add(screen);
        ReadActivity read = screen.get();
        // Returns only once a visible TextView holds exactly the expected text, for example "Bill
        // for 42.50" for a bill whose amount is "42.50".
        runUntil(() -> shown(read.getWindow().getDecorView(), shown) != null);
        return read;
    }

    @SuppressWarnings("unchecked")
    private static <V> V find(View view, Class<V> type) {
        if (type.isInstance(view)) {
            return (V) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the first shown TextView whose whole text equals the given text, compared exactly:
     * "Pay" does not match "Pay now".
     */
    private static View shown(View view, String text) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped whole.
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = shown(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void aReceiptAndACartShowTheirPlatesWhichOpenThePaymentScreens() throws Exception {
        // The bill is set on the delivered message before open refreshes the inbox.
        MailStore.Message receipt = sStub.deliver(mLogin, MailStore.INBOX, "billing@example.com", "Your electricity bill", "The bill for May.");
        receipt.bill = Json.obj("skin", "dataset", "show", true, "receiver", "City Power", "merchant_id", "citypower",
                "amount", "42.50", "payment_url", "https://pay.example.com/bill?id=7", "detailed_url", "https://pay.example.com/about",
                "link_receipt", "https://pay.example.com/receipt?id=7");
        MailStore.Message cart = sStub.deliver(mLogin, MailStore.INBOX, "shop@example.com", "Your cart", "Two books.");
        cart.bill = Json.obj("skin", "promo", "show", true, "receiver", "Book Shop", "merchant_id", "bookshop",
                "amount", "19.90", "description", "Two books", "payment_url", "https://shop.example.com/pay?cart=3",
                "detailed_url", "https://shop.example.com/cart", "link_receipt", "https://shop.example.com/order?cart=3");

        // The expected label combines fixed text with the bill's amount "42.50".
        ReadActivity read = open(receipt, "Bill for 42.50");
        shown(read.getWindow().getDecorView(), "Pay").performClick();
        // getNextStartedActivity removes the intent it returns, so the next call sees only what
        // the cart's Buy starts.
        Intent paying = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(paying);
        assertEquals(PayForReceiptActivity.class.getName(), paying.getComponent().getClassName());
        // The payment screen is given payment_url, not detailed_url or link_receipt.
        assertEquals("https://pay.example.com/bill?id=7", paying.getStringExtra("extra_url"));

        // The second open reuses the inbox list from the first and refreshes it; the "promo" skin
        // leads to PayForGameActivity rather than PayForReceiptActivity.
        read = open(cart, "Two books for 19.90");
        shown(read.getWindow().getDecorView(), "Buy").performClick();
        Intent buying = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PayForGameActivity.class.getName(), buying.getComponent().getClassName());
        assertEquals("https://shop.example.com/pay?cart=3", buying.getStringExtra("extra_url"));
    }

    /** A receipt whose attachment id is empty pays with its receipt link, as a receipt without one does. */
    @Test
    public void aReceiptWithAnEmptyAttachmentIdPaysWithItsReceiptLink() throws Exception {
        MailStore.Message receipt = sStub.deliver(mLogin, MailStore.INBOX, "billing@example.com", "Your gas bill", "The bill for July.");
        // Same shape as the receipt in the first test, apart from the added attachid field.
        receipt.bill = Json.obj("skin", "dataset", "show", true, "receiver", "City Gas", "merchant_id", "citygas",
                "amount", "30.00", "payment_url", "https://pay.example.com/bill?id=9", "detailed_url", "https://pay.example.com/about",
                "attachid", "", "link_receipt", "https://pay.example.com/receipt?id=9");

        ReadActivity read = open(receipt, "Bill for 30.00");
        shown(read.getWindow().getDecorView(), "Pay").performClick();
        Intent paying = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(paying);
        // The status extra and the receipt link come from link_receipt; payment_url is not what
        // this check reads.
        assertEquals("DOWNLOAD_RECEIPT", paying.getStringExtra("extra_receipt_status"));
        assertEquals("https://pay.example.com/receipt?id=9", paying.getStringExtra("extra_link_receipt"));
    }

    /** Drawn as a screen draws: the plate's texts take their height from the width they are measured at. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aReceiptPlateAddedToTheReadScreenIsNoTallerThanItsContent() throws Exception {
        MailStore.Message receipt = sStub.deliver(mLogin, MailStore.INBOX, "billing@example.com", "Your water bill", "The bill for June.");
        receipt.bill = Json.obj("skin", "dataset", "show", true, "receiver", "City Water", "merchant_id", "citywater",
                "amount", "12.00", "payment_url", "https://pay.example.com/bill?id=8", "detailed_url", "https://pay.example.com/about",
                "link_receipt", "https://pay.example.com/receipt?id=8");

        ReadActivity read = open(receipt, "Bill for 12.00");
        // The plate is found whether or not it is visible yet.
        ReceiptView plate = find(read.getWindow().getDecorView(), ReceiptView.class);
        // The plate expands while its hint is due; its arrow turns with the expansion.
        runUntil(() -> plate.findViewById(R.id.arrowExpandContent).getRotation() == -180f);
        // One more second of looper time, so the expansion has settled before the heights are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ViewGroup content = (ViewGroup) plate.findViewById(R.id.mainContent);
        // Equal heights mean mainContent adds no space beyond its first child.
        assertEquals(content.getChildAt(0).getHeight(), content.getHeight());
    }

    /** A tap on the cart plate's header expands it, the next collapses it to its fixed height again. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void eachTapOnTheCartPlateExpandsOrCollapsesIt() throws Exception {
        MailStore.Message cart = sStub.deliver(mLogin, MailStore.INBOX, "shop@example.com", "Your pens", "Three pens.");
        cart.bill = Json.obj("skin", "promo", "show", true, "receiver", "Pen Shop", "merchant_id", "penshop",
                "amount", "4.20", "description", "Three pens", "payment_url", "https://shop.example.com/pay?cart=4",
                "detailed_url", "https://shop.example.com/cart", "link_receipt", "https://shop.example.com/order?cart=4");

        ReadActivity read = open(cart, "Three pens for 4.20");
        AbandonedCartView plate = find(read.getWindow().getDecorView(), AbandonedCartView.class);
        View content = plate.findViewById(R.id.mainContent);
        // The collapsed height is the fixed dimension, read in pixels as the layout uses it.
        int collapsed = read.getResources().getDimensionPixelSize(R.dimen.abandoned_cart_view_main_content_height);
        // A tap on the header spacer toggles the plate. When expanded, the content is taller than
        // the fixed height and the arrow turns to -180 degrees.
        plate.findViewById(R.id.cartLeftPanelSpacer).performClick();
        runUntil(() -> content.getHeight() > collapsed && plate.findViewById(R.id.arrowExpandContent).getRotation() == -180f);
        // Lets the expansion finish before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        plate.findViewById(R.id.cartLeftPanelSpacer).performClick();
        // Collapsing brings the content back to exactly the fixed height and the arrow back to 0
        // degrees.
        runUntil(() -> content.getHeight() == collapsed && plate.findViewById(R.id.arrowExpandContent).getRotation() == 0f);
    }

    @Test
    public void aTappedMailtoLinkOpensComposeAndAWebLinkACustomTab() throws Exception {
        // A browser with custom tabs on the device, as a phone has.
        org.robolectric.shadows.ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers an activity for https VIEW intents in the DEFAULT and BROWSABLE categories,
        // and a service answering the custom tabs action. Together they make this package a
        // browser that offers custom tabs.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);
        ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        packages.addServiceIfNotPresent(tabs);
        packages.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // The plain body is empty; the html set next carries the two links.
        MailStore.Message links = sStub.deliver(mLogin, MailStore.INBOX, "news@example.com", "Links inside", "");
        links.html = "<p>Write to <a href=\"mailto:carol@example.net?subject=Hello\">Carol</a> or read <a href=\"https://example.org/news\">the news</a>.</p>";

        ReadActivity read = open(links, "Links inside");
        WebView body = find(read.getWindow().getDecorView(), WebView.class);
        // Waits until the app has installed its MailWebViewClient, since the shadow may report a
        // different client before that.
        runUntil(() -> shadowOf(body).getWebViewClient() instanceof MailWebViewClient);
        WebViewClient client = shadowOf(body).getWebViewClient();

        // The client is called directly instead of a tap in the page. true means the WebView does
        // not load the url itself.
        assertTrue(client.shouldOverrideUrlLoading(body, "mailto:carol@example.net?subject=Hello"));
        // The intent may be started later on the looper, so the wait uses peek, which leaves it
        // queued for the get that follows.
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // The mailto link goes to SharingActivity with ACTION_SENDTO and the whole link, subject
        // included, as its data.
        Intent compose = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SharingActivity.class.getName(), compose.getComponent().getClassName());
        assertEquals(Intent.ACTION_SENDTO, compose.getAction());
        assertEquals("mailto:carol@example.net?subject=Hello", compose.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(body, "https://example.org/news"));
        runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent tab = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://example.org/news", tab.getDataString());
        // The tab targets the registered browser's package, and the SESSION extra marks it as a
        // custom tabs intent.
        assertEquals("org.example.browser", tab.getPackage());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }
}
