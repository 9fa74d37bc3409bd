package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLog;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.BannersAdapterWrapper;
import ru.pelraro.fragments.adapter.EndlessMailsAdapter;
import ru.pelraro.fragments.mailbox.FbInterstitial;
import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * Ads from the start, signed in, against the stand-in: the banners the service offers for the ads
 * slot are rows of the main list (none leave it as it is), the app wall opens from the drawer, a
 * Facebook interstitial opens in the app's own activity and closes with the app, and the splash's
 * interstitial goes to the ad SDK before the main screen; the configuration's rate and share plates
 * walk their steps on top of the list, and a closed plate leaves no row.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
// The app asks for its configuration as it is made: made at its first use, it asks after the test gave the stand-in its own.
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AdsTest {

    private static final String LOGIN = "anna@example.com";
    private static MailServiceStub sStub;
    private final List<ActivityController<?>> mOpened = new ArrayList<>();

    @BeforeClass
    public static void startStub() throws Exception {
        sStub = new MailServiceStub().start();
        System.setProperty("runmain.scheme", sStub.getScheme());
        System.setProperty("runmain.host", sStub.getHost());
        System.setProperty("runmain.password", "secret");
        System.setProperty("runmain.login", LOGIN);
        sStub.addAccount(LOGIN, "secret");
        sStub.deliver(LOGIN, MailStore.INBOX, "bob@example.org", "Lunch on Friday", "Shall we meet at noon?");
        sStub.deliver(LOGIN, MailStore.INBOX, "carol@example.net", "Quarterly report", "The report is attached.");
        sStub.deliver(LOGIN, MailStore.INBOX, "dave@example.com", "Tickets", "Two tickets for Saturday.");
    }

    @AfterClass
    public static void stopStub() {
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        sStub.stop();
    }

    @Before
    public void noAds() {
        sStub.setBanners(null, Collections.emptyList(), 3600);
        sStub.setConfiguration("{\"config_v\":\"1\",\"config\":{}}");
    }

    /** Closes the screens this test opened, so nothing of them runs into the next test. */
    @After
    public void close() {
        for (ActivityController<?> screen : mOpened) {
            screen.pause().stop().destroy();
        }
    }

    @Test
    public void aBannerListLeavesTheMainListAsItIsWhenNoneIsOfferedAndIsARowWhenOneIs() throws Exception {
        // None offered, fresh for no time: the list's next load asks again.
        sStub.setBanners(null, Collections.emptyList(), 0);
        Activity main = startSignedIn();
        List<String> rows = rows(main, 3);
        assertEquals(3, rows.size());
        assertTrue(rows.get(1), rows.get(1).contains("Quarterly report"));

        Map<String, Object> image = map("url", "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==",
                "width", 320, "height", 480);
        Map<String, Object> provider = map("provider", "rb_server", "banner_type", "parallax",
                "parallax_images", Collections.singletonList(image));
        Map<String, Object> banner = map("type", "banner", "providers", Collections.singletonList(provider));
        sStub.setBanners(RuntimeEnvironment.getApplication().getString(R.string.adman_default_slot), Collections.singletonList(
                map("location", "folder", "settings", map("first", 1, "interval", 10, "reload_enabled", true),
                        "banners", Collections.singletonList(banner))), 3600);
        // The Inbox chosen again in the drawer loads the list, and its ads, anew.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        settle(2);
        ListView folders = main.findViewById(R.id.folder_list);
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        settle(4);

        RecyclerView list = main.findViewById(R.id.recycler_view);
        for (int i = 0; i < 60 && list.getAdapter().getItemCount() < 4; i++) {
            settle(1);
        }
        assertEquals(4, list.getAdapter().getItemCount());
        // The chunk request ran on the advertising pool, not on the serial one that sending waits on.
        boolean advertisingPool = false;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            advertisingPool |= thread.getName().startsWith("ADVERTISING_SYNC");
        }
        assertTrue(advertisingPool);
        // The parallax banner takes the list's height, so it is the last row on screen.
        rows = rows(main, 2);
        assertTrue(rows.get(1), rows.get(1).startsWith(BannersAdapter.ParallaxBannerHolder.class.getSimpleName()));
    }

    /** The Inbox chosen again in the drawer gives the list a new controller: the banners of the one it leaves are let go. */
    @Test
    public void aBannerListLeftForANewOneIsReleased() throws Exception {
        Map<String, Object> provider = map("provider", "rb_server", "title", "Ad one", "description", "First banner",
                "call_to_action", "Open", "tracking_link", "https://ads.example.com/one");
        Map<String, Object> banner = map("type", "banner", "providers", Collections.singletonList(provider));
        sStub.setBanners(RuntimeEnvironment.getApplication().getString(R.string.adman_default_slot), Collections.singletonList(
                map("location", "folder", "settings", map("first", 1, "interval", 10, "reload_enabled", true),
                        "banners", Collections.singletonList(banner))), 3600);
        Activity main = startSignedIn();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        for (int i = 0; i < 60 && list.getAdapter().getItemCount() < 4; i++) {
            settle(1);
        }
        BannersAdapter left = ((BannersAdapterWrapper) ((EndlessMailsAdapter<?>) list.getAdapter()).getWrappedAdapter()).getBannersAdapter();
        assertEquals(1, left.getItemCount());

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        settle(2);
        ListView folders = main.findViewById(R.id.folder_list);
        folders.performItemClick(folders.getChildAt(0), 0, 0);
        settle(4);
        assertEquals(0, left.getItemCount());
    }

    @Test
    public void theAppWallOpensFromItsDrawerEntryForAConfiguredSection() throws Exception {
        sStub.setConfiguration("{\"config_v\":\"2\",\"config\":{\"app_wall_sections\":[{\"name\":\"Games\",\"slot\":7}]}}");
        Activity main = startSignedIn();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT, false);
        settle(2);

        // The entries follow the configuration the app loads from the service.
        ViewGroup entries = main.findViewById(R.id.drawer_app_wall);
        for (int i = 0; i < 60 && !"Games".equals(((TextView) entries.getChildAt(0)).getText().toString()); i++) {
            settle(1);
        }
        assertEquals("Games", ((TextView) entries.getChildAt(0)).getText().toString());
        entries.getChildAt(0).performClick();
        Activity wall = next();

        assertTrue(wall instanceof AllAppsPromoActivity);
        assertEquals(7, wall.getIntent().getIntExtra("extra_slot", 0));
        assertEquals("Games", wall.getTitle().toString());
        // The ad SDK's stand-in gives the section no apps.
        assertEquals(0, ((ListView) ((ViewGroup) wall.findViewById(android.R.id.content)).getChildAt(0)).getCount());
    }

    @Test
    public void aFacebookInterstitialOpensInTheAppsOwnActivityAndClosesWithTheApp() throws Exception {
        ActivityController<AllAppsPromoActivity> app = open(AllAppsPromoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AllAppsPromoActivity.class));
        // As the ad SDK starts its own activity through the application.
        RuntimeEnvironment.getApplication().startActivity(new Intent()
                .setClassName(RuntimeEnvironment.getApplication(), "com.facebook.ads.InterstitialAdActivity")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        Activity ad = next();
        assertTrue(ad instanceof FbInterstitial);

        app.pause().stop().destroy();
        mOpened.remove(app);
        assertTrue(ad.isFinishing());
    }

    @Test
    public void anInterstitialOfferedForTheSplashGoesToTheAdSdkAndTheSplashGoesOn() throws Exception {
        sStub.setBanners(RuntimeEnvironment.getApplication().getString(R.string.adman_default_slot), Collections.singletonList(
                map("location", "splash", "providers", Collections.singletonList(
                        map("provider", "google", "placement_id", "ca-app-pub-1/splash")))), 3600);
        startSignedIn();

        // The Google ads SDK's stand-in was asked for the ad unit (it never fills one).
        List<String> requests = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            requests.add(item.msg);
        }
        assertTrue(requests.toString(), requests.toString().contains("ca-app-pub-1/splash"));
    }

    @Test
    public void aRatePlateWalksItsStepsToTheStoreLink() throws Exception {
        Activity main = startWithPlate("rate_app");
        main.findViewById(R.id.plate_right_button).performClick();
        settle(2);
        assertEquals("PlateHolder [Would you rate it in the store?, Not now, Rate the app]", rows(main, 3).get(0));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        main.findViewById(R.id.plate_right_button).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.my.mail"));
    }

    @Test
    public void aSharePlateWalksItsStepsToTheShareChooser() throws Exception {
        Activity main = startWithPlate("share_unified");
        main.findViewById(R.id.plate_right_button).performClick();
        settle(2);
        assertEquals("PlateHolder [Tell your friends about the app, Cancel, Share]", rows(main, 3).get(0));

        main.findViewById(R.id.plate_right_button).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).contains("intent_share_link"));
    }

    @Test
    public void aClosedPlateLeavesNoRow() throws Exception {
        Activity main = startWithPlate("rate_app");
        main.findViewById(R.id.plate_close).performClick();
        settle(2);

        assertEquals(3, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        assertTrue(rows(main, 3).get(0), rows(main, 3).get(0).contains("Lunch on Friday"));
    }

    /** The main screen with the configuration's plate of that type on top of the list (promo.plates). */
    private Activity startWithPlate(String type) throws Exception {
        sStub.setConfiguration("{\"config_v\":\"3\",\"config\":{\"promo\":{\"plates\":[{\"type\":\"" + type + "\"}]}}}");
        Activity main = startSignedIn();
        assertEquals("PlateHolder [Enjoying the app?, Not really, Yes!]", rows(main, 3).get(0));
        return main;
    }

    /** As the app starts: the splash signs the account in and opens the main screen. */
    private Activity startSignedIn() throws Exception {
        // The account's folders first, as the login screen leaves a new account.
        AccountFolders.load(LOGIN);
        shadowOf(android.accounts.AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator(Authenticator.ACCOUNT_TYPE);
        open(SplashScreenActivity.class, null);
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            settle(1);
        }
        Activity main = next();
        assertTrue(main instanceof SlideStackActivity);
        settle(20);
        return main;
    }

    /** Opens the activity the app asked for last. */
    @SuppressWarnings("unchecked")
    private Activity next() throws Exception {
        settle(2);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        return open((Class<? extends Activity>) Class.forName(started.getComponent().getClassName()), started).get();
    }

    private <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) throws InterruptedException {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        mOpened.add(screen);
        settle(2);
        return screen;
    }

    /** The main list's rows once it has as many as expected (or waited long enough): a row's holder type and its texts. */
    private static List<String> rows(Activity main, int expected) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.recycler_view);
        for (int i = 0; i < 60 && list.getChildCount() < expected; i++) {
            settle(1);
        }
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            RecyclerView.ViewHolder holder = list.getChildViewHolder(list.getChildAt(i));
            rows.add(holder.getClass().getSimpleName() + " " + texts(holder.itemView));
        }
        return rows;
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }
}
