/*
 * Signs in against a MailServiceStub server holding twelve inbox letters and checks three banner
 * cases in the main list. A banner configured after the first letter shows its texts and opens its
 * link from its button (rb_server). A big banner shows its icon and picture downloaded from the
 * server (rb_server_big). A google banner that never fills drops out while the list keeps
 * scrolling. startWithBanner sets the server's banner answer, drives the splash to the main screen
 * and waits for rows. The other helpers read visible texts and bitmap widths, and build the PNG
 * bytes and ordered maps the server turns into its answers. All tests share one server and one
 * account.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.mailapp.SplashScreenActivity;

/**
 * The list's banner rows from the start, signed in, against the stand-in: a banner the RB server
 * serves whole shows its texts and its button opens its link, a big one its served icon and picture;
 * a banner whose network has no ad leaves the list, which scrolls on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class AdRowsTest {

    private static final String LOGIN = "anna@example.com";
    /**
     * Number of letters delivered, and also the item count expected once an unfilled banner has
     * left the list.
     */
    private static final int LETTERS = 12;
    private static MailServiceStub sStub;

    @BeforeClass
    public static void startStub() throws Exception {
        // Runs once for the class; each test only replaces the banner answer, so the letters and
        // the account carry over between tests.
        sStub = new MailServiceStub().start();
        System.setProperty("runmain.scheme", sStub.getScheme());
        System.setProperty("runmain.host", sStub.getHost());
        System.setProperty("runmain.password", "secret");
        System.setProperty("runmain.login", LOGIN);
        sStub.addAccount(LOGIN, "secret");
        // Subjects run from "Note 0" to "Note 11", so the second row after scrolling back should
        // be "Note 1".
        for (int i = 0; i < LETTERS; i++) {
            sStub.deliver(LOGIN, MailStore.INBOX, "bob@example.org", "Note " + i, "Text " + i);
        }
    }

    @AfterClass
    public static void stopStub() {
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        sStub.stop();
    }

    @Test
    public void aServedBannerRowShowsItsTextsAndItsButtonOpensItsLink() throws Exception {
        RecyclerView list = startWithBanner(map("provider", "rb_server", "title", "Ad one", "description", "First banner",
                "call_to_action", "Open", "tracking_link", "https://ads.example.com/one"));
        // The banner block is configured with first 1, so child 1 is the banner row right after
        // the first letter.
        View row = list.getChildAt(1);
        assertTrue(list.getChildViewHolder(row) instanceof BannersAdapter.CheckboxBannerHolder);
        // The order comes from a depth-first walk over visible TextViews. "Advertising" is not in
        // the provider map, while the other three texts come from it.
        assertEquals("[Ad one, Advertising, First banner, Open]", texts(row).toString());

        // A browser on the device, as a phone has.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // Registers an activity for https VIEW intents with the shadow package manager, so the
        // banner's link resolves to something when the button fires.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        row.findViewById(R.id.install).performClick();
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://ads.example.com/one", link.getDataString());
    }

    @Test
    public void aBigServedBannerRowShowsTheServedIconAndPicture() throws Exception {
        // putImage returns the URL the server serves the bytes at; the URLs go into the banner as
        // icon_url and as the parallax image's url.
        String icon = sStub.putImage("icon.png", "image/png", png(48, 48));
        String picture = sStub.putImage("picture.png", "image/png", png(600, 300));
        RecyclerView list = startWithBanner(map("provider", "rb_server_big", "title", "Ad two", "description", "Big banner",
                "call_to_action", "Install", "icon_url", icon,
                "parallax_images", Collections.singletonList(map("url", picture, "width", 600, "height", 300))));
        View row = list.getChildAt(1);
        assertTrue(list.getChildViewHolder(row) instanceof BannersAdapter.RbServerBigHolder);
        ImageView iconView = row.findViewById(R.id.ad_icon);
        ImageView image = row.findViewById(R.id.ad_image);
        // The images load asynchronously. The loop waits up to 20 rounds for both bitmaps to have
        // their served widths (48 and 600) and for the image view to be laid out with a nonzero
        // height.
        for (int i = 0; i < 20 && (width(iconView) != 48 || width(image) != 600 || image.getHeight() == 0); i++) {
            settle(1);
        }
        assertEquals(48, width(iconView));
        assertEquals(600, width(image));
        assertTrue(image.getHeight() > 0);
    }

    @Test
    public void aBannerWithNoAdLeavesTheListAndTheListScrolls() throws Exception {
        // The Google ads SDK's stand-in never fills one.
        RecyclerView list = startWithBanner(map("provider", "google", "placement_id", "ca-app-pub-1/list"));
        // 12 letters and no banner row means the unfilled banner was taken out of the adapter's
        // count, not left as an empty row.
        assertEquals(LETTERS, list.getAdapter().getItemCount());

        // Scrolls 3000 px down, then 3000 px back up, binding and recycling rows both ways past
        // the place where the banner was.
        for (int i = 0; i < 10; i++) {
            list.scrollBy(0, 300);
            settle(1);
        }
        for (int i = 0; i < 10; i++) {
            list.scrollBy(0, -300);
            settle(1);
        }
        // The message argument prints the row's texts if the check fails.
        assertTrue(texts(list.getChildAt(1)).toString(), texts(list.getChildAt(1)).contains("Note 1"));
    }

    /** The main screen, signed in, with the service offering one list banner of that provider after the first letter. */
    private static RecyclerView startWithBanner(Map<String, Object> provider) throws Exception {
        // One folder-location block with first 1 and interval 10, holding a single banner with the
        // given provider. It is set under the app's default ads slot string, with 3600 as the last
        // argument.
        sStub.setBanners(RuntimeEnvironment.getApplication().getString(R.string.adman_default_slot), Collections.singletonList(
                map("location", "folder", "settings", map("first", 1, "interval", 10),
                        "banners", Collections.singletonList(map("type", "banner", "providers", Collections.singletonList(provider))))), 3600);
        // Runs before the splash is built, so it takes effect before sign-in starts.
        AccountFolders.load(LOGIN);
        shadowOf(android.accounts.AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator(Authenticator.ACCOUNT_TYPE);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // peek does not consume the intent, so getNextStartedActivity below still returns it. The
        // loop waits up to 100 rounds.
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++) {
            settle(1);
        }
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Assumes the splash started the main screen; building it with the started intent keeps
        // that intent's extras.
        Activity main = Robolectric.buildActivity(SlideStackActivity.class, started).setup().get();
        settle(20);
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Waits up to 60 rounds for four attached rows. The list is returned even if fewer appear,
        // so the test's own assertions report the shortfall.
        for (int i = 0; i < 60 && list.getChildCount() < 4; i++) {
            settle(1);
        }
        return list;
    }

    /**
     * Collects text depth-first in child order; TextViews that are not VISIBLE are skipped, so
     * hidden labels do not shift the expected list.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            out.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    /** The width of the picture the view shows, 0 for none. */
    private static int width(ImageView view) {
        // Measures the decoded bitmap, not the view. For example, a 48-px icon reads 48 even if
        // the view is scaled, and any non-bitmap placeholder reads 0.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : 0;
    }

    /**
     * A blank image of the given size, encoded as PNG; the tests only check its dimensions after
     * the app decodes it.
     */
    private static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * Arguments alternate key, value; LinkedHashMap keeps insertion order. An odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Each round advances the main looper 500 ms of virtual time and sleeps 100 ms of real time,
     * so image downloads and server calls on other threads can finish.
     */
    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }
}
