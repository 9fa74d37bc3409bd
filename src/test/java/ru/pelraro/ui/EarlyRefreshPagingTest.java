/*
 * Drives the app under Robolectric against a local mail-service stub. Seventy dated letters are
 * delivered, and the main screen is built from the intent the splash screen starts. One more
 * letter then arrives and a pull-to-refresh is fired by hand. After that, scrolling and drawing
 * the list makes it page down. The test passes only if the oldest letter is listed and the adapter
 * ends with exactly 71 rows. The stub is shared by the class, and every wait polls the paused main
 * looper through settle.
 */
package ru.pelraro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.my.mail.AccountFolders;
import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.mailapp.SplashScreenActivity;

/** The main screen with threads on: a pull to refresh before any scrolling, then paging to the end. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class EarlyRefreshPagingTest {

    private static final String LOGIN = "early@example.com";
    /**
     * Started once for the class. Its scheme and host reach the app only through the runmain.*
     * system properties.
     */
    private static MailServiceStub stub;

    /**
     * Set by the test once the main screen is built. recycler() and rows() read it, so they work
     * only after that.
     */
    private Activity mScreen;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new MailServiceStub().start();
        // All four properties are set before any activity is built, and the stub's account gets
        // the same password.
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        System.setProperty("runmain.login", LOGIN);
        System.setProperty("runmain.password", "secret");
        stub.addAccount(LOGIN, "secret");
    }

    @AfterClass
    public static void stopStub() {
        // Only the credentials are cleared; scheme and host stay set in the JVM after the class
        // ends.
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        stub.stop();
    }

    @Test
    public void aPullToRefreshBeforeScrollingLetsPagingReachEveryLetter() throws Exception {
        // Seconds since the epoch.
        long now = System.currentTimeMillis() / 1000;
        for (int i = 1; i <= 70; i++) {
            // Letter i is dated now - 10000 + 60i. Note 1, at now - 9940, is the oldest, and Note
            // 70, at now - 5800, is the newest. So Note 70 lists first and Note 1 shows only once
            // paging reaches the end.
            stub.deliver(LOGIN, MailStore.INBOX, "sender" + i + "@example.org", "Note " + i, "Text " + i).date = now - 10000 + i * 60;
        }
        assertTrue(AccountFolders.load(LOGIN));
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent main = null;
        // Up to 100 rounds of settle(1) for the splash screen to start its next activity; that
        // intent builds the main screen.
        for (int i = 0; i < 100 && main == null; i++) {
            settle(1);
            main = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        mScreen = Robolectric.buildActivity(SlideStackActivity.class, main).setup().get();
        runUntil(() -> texts(recycler()).contains("Note 70"));

        // Delivered after the first load has listed Note 70, so only the refresh can bring it in.
        stub.deliver(LOGIN, MailStore.INBOX, "fresh@example.org", "Brand new", "Just arrived.");
        SwipeRefreshLayout pull = find(mScreen.getWindow().getDecorView());
        // The layout keeps its listener in a private field with no getter. setRefreshing(true)
        // only shows the spinner and does not call the listener, so onRefresh is invoked directly,
        // as a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        pull.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh();
        runUntil(() -> texts(recycler()).contains("Brand new"));
        settle(4);

        // As a finger scrolling to the end: the list's decoration asks for the next page.
        for (int i = 0; i < 10 && !texts(recycler()).contains("Note 1"); i++) {
            // Each round scrolls to the last adapter row, draws the list into a 480×800 bitmap so
            // the decoration runs, then scrolls to the new end. There are at most ten rounds.
            recycler().scrollToPosition(rows() - 1);
            settle(2);
            recycler().draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
            settle(4);
            recycler().scrollToPosition(rows() - 1);
            settle(2);
        }
        // The row count goes into the failure message.
        assertTrue(rows() + " rows", texts(recycler()).contains("Note 1"));
        // The whole folder is listed: no row is left waiting for more.
        assertEquals(71, rows());
    }

    private RecyclerView recycler() {
        return (RecyclerView) mScreen.findViewById(R.id.mail_fragment_frame).findViewById(R.id.recycler_view);
    }

    /**
     * Counts adapter items, which include rows not laid out; texts() sees only bound child views.
     */
    private int rows() {
        return recycler().getAdapter().getItemCount();
    }

    /**
     * At most 600 polls, each a settle(1) of 500 ms looper time and 100 ms sleep; a last call of
     * done decides the assertion.
     */
    private static void runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            settle(1);
        }
        assertTrue("timed out", done.call());
    }

    private static void settle(int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            // idleFor advances the paused main looper's clock and runs what falls due; the sleep
            // gives the stub and background threads real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }

    /**
     * Searches depth-first. A SwipeRefreshLayout is returned without searching inside it, and null
     * comes back when the tree has none.
     */
    private static SwipeRefreshLayout find(View view) {
        for (int i = 0; view instanceof ViewGroup && !(view instanceof SwipeRefreshLayout) && i < ((ViewGroup) view).getChildCount(); i++) {
            SwipeRefreshLayout found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return view instanceof SwipeRefreshLayout ? (SwipeRefreshLayout) view : null;
    }

    /**
     * Collects non-empty TextView texts in depth-first order, hidden views included.
     */
    private static List<String> texts(View view) {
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
