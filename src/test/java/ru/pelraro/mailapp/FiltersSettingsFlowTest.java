/*
 * Runs the filters settings screens under Robolectric against a MailServiceStub server started
 * once per class, checking the server's stored filters after each user action. signIn drives the
 * splash screen first; each later screen is reached by clicking views found by their text. next()
 * turns the last started Intent into a built activity, since started activities are only recorded,
 * and settle() lets the main looper and background work catch up after each step. The helpers find
 * and collect walk the view tree depth first.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.my.mail.R;
import com.my.mail.RunMain;
import com.my.mail.stubserver.MailServiceStub;
import com.my.mail.stubserver.MailStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.pelraro.fragments.mailbox.newmail.CompoundLetterView;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * The filters screen against the stand-in, signed in: the server's filter is listed; a filter made
 * on the new-filter screen, edited from its view and deleted by a long press reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunMain.RunMainApplication.class)
public class FiltersSettingsFlowTest {

    private static final String LOGIN = "anna@example.com";
    /**
     * Shared by every test in the class; created in startStub and stopped in stopStub.
     */
    private static MailServiceStub stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = new MailServiceStub().start();
        stub.addAccount(LOGIN, "secret");
        // The server's address and the account are published under runmain.* system properties
        // before any activity is built.
        System.setProperty("runmain.scheme", stub.getScheme());
        System.setProperty("runmain.host", stub.getHost());
        System.setProperty("runmain.login", LOGIN);
        System.setProperty("runmain.password", "secret");
    }

    @AfterClass
    public static void stopStub() {
        // Only the credentials are cleared; the scheme and host properties stay set.
        System.clearProperty("runmain.login");
        System.clearProperty("runmain.password");
        stub.stop();
    }

    @Test
    public void theServersFiltersAreListedAndAFilterIsCreatedEditedAndDeletedOnTheServer() throws Exception {
        MailStore.Account account = stub.getStore().getAccount(LOGIN);
        // Seeded before sign-in, this filter gets id "1", so the one created later is "2", as the
        // key checks below expect.
        stub.getStore().addFilter(account, MailStore.TRASH, false, Collections.singletonList("spam@example.org"));
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FiltersSettingsActivity.class)
                .putExtra("account_login", LOGIN);
        ActivityController<FiltersSettingsActivity> list = Robolectric.buildActivity(FiltersSettingsActivity.class, intent).setup();
        settle();
        assertTrue(texts(list.get()).contains("spam@example.org"));

        clickView(find(list.get().getWindow().getDecorView(), "Add filter"));
        // The click only records an Intent; next builds the screen it asked for.
        Activity create = next();
        ((CompoundLetterView) create.findViewById(R.id.from)).getEditText().setText("bob@example.org");
        pickFolder(create, "Sent");
        // Toggles mark-as-read on, checked as markRead below.
        clickView(create.findViewById(R.id.mark_as_read_container));
        shadowOf(create).clickMenuItem(R.id.toolbar_action_save_filter);
        settle();
        assertTrue(create.isFinishing());
        MailStore.Filter created = account.filters.get("2");
        assertEquals(Collections.singletonList("bob@example.org"), created.from);
        assertEquals(MailStore.SENT, created.folderId);
        assertTrue(created.markRead);

        // The list screen is paused and resumed before the new filter's row is looked up in it.
        list.pause().resume();
        settle();
        // The found TextView's grandparent is taken as the ListView, so this depends on the row
        // layout's nesting.
        ListView rows = (ListView) find(list.get().getWindow().getDecorView(), "bob@example.org").getParent().getParent();
        // Position 1 is the second row: the seeded filter is expected first and the created one
        // after it.
        rows.performItemClick(null, 1, 1);
        Activity view = next();
        ((Toolbar) view.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.toolbar_action_filter_edit, 0);
        Activity edit = next();
        pickFolder(edit, "Drafts");
        shadowOf(edit).clickMenuItem(R.id.toolbar_action_save_filter);
        settle();
        // Saving the edit updates filter "2" in place; the final key check shows no third filter
        // was added.
        assertEquals(MailStore.DRAFTS, account.filters.get("2").folderId);

        list.pause().resume();
        settle();
        // The listener is called directly, and no confirmation dialog is answered before the
        // server is checked.
        rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
        settle();
        assertEquals(Collections.singleton("1"), account.filters.keySet());
        assertTrue(!texts(list.get()).contains("bob@example.org"));
    }

    @Test
    public void aNewFilterForASenderShowsTheSenderOnceAfterTheScreenIsRecreated() throws Exception {
        signIn();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ru.pelraro.ui.NewFilterActivity.class)
                .setAction(RuntimeEnvironment.getApplication().getString(R.string.action_add_filter))
                .putExtra("account_name", LOGIN)
                .putExtra("from_emails", new String[]{"bob@example.org"});
        ActivityController<ru.pelraro.ui.NewFilterActivity> create = Robolectric.buildActivity(ru.pelraro.ui.NewFilterActivity.class, intent).setup();
        settle();
        create.recreate();
        settle();
        // Exactly one entry: recreating the screen must not add the sender a second time.
        assertEquals(Collections.singletonList("bob@example.org"), ((CompoundLetterView) create.get().findViewById(R.id.from)).getEmails());
    }

    /** As the app starts: the splash signs the account in, then asks for the main screen, which loads the folder list. */
    private static void signIn() throws Exception {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Polls up to 100 settle rounds for the splash to start another activity, ending without
        // failure if none starts; getNextStartedActivity removes the Intent it returns, so that
        // screen is never built and the folder load is started by hand below.
        for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null; i++) {
            settle();
        }
        CommonDataManager.from(RuntimeEnvironment.getApplication()).getRealFolders(new AccessCallBackHolder(null, null));
        settle();
    }

    private static void pickFolder(Activity activity, String name) throws InterruptedException {
        clickView(find(activity.getWindow().getDecorView(), "Move to folder"));
        // The dialog's folder request syncs the folder list first.
        settle();
        settle();
        // The dialog opened by the click above, being the latest one shown.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView folders = dialog.getListView();
        // Only rows laid out as children are searched, and every matching row is clicked, not just
        // the first.
        for (int i = 0; i < folders.getChildCount(); i++) {
            if (find(folders.getChildAt(i), name) != null) {
                folders.performItemClick(folders.getChildAt(i), i, i);
            }
        }
        settle();
    }

    private static Activity next() throws Exception {
        settle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(started);
        // An Intent with only an action has no component; it is resolved through the package
        // manager to the activity class so it can be built.
        if (started.getComponent() == null) {
            started.setClassName(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(started, 0).activityInfo.name);
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(type, started).setup().get();
        settle();
        return activity;
    }

    private static void clickView(View view) {
        // Climbs to the nearest clickable ancestor, since the view matched by its text need not be
        // clickable itself.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // Matches exact text and returns the first hit in depth-first order, or null when nothing
        // matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Every TextView subclass counts, so button and edit-field texts are included.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static void settle() throws InterruptedException {
        // Each call advances the main looper by 5 s of simulated time in ten 500 ms steps, with
        // 100 ms real sleeps between them so other threads can post their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(100);
        }
    }
}
