package ru.pelraro.mailbox.content.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.NotifyingCommandGroup;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * A push for a folder is synced in the mailbox of the profile the push names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SyncPushesFolderCommandTest.ProviderApplication.class)
public class SyncPushesFolderCommandTest {

    /** The app with its provider set up first, as the system does. */
    public static class ProviderApplication extends MailApplication {
        @Override
        public void onCreate() {
            Robolectric.setupContentProvider(MailContentProvider.class, MailContentProvider.AUTHORITY);
            Robolectric.setupContentProvider(FacebookInitProvider.class, "com.my.mail.FacebookInitProvider");
            super.onCreate();
        }
    }

    @Test
    public void aPushOfAnotherAccountSyncsThatAccountsFolder() throws Exception {
        MailApplication app = (MailApplication) RuntimeEnvironment.getApplication();
        CommonDataManager dataManager = CommonDataManager.from(app);
        for (int i = 0; i < 400 && !dataManager.isInitialized(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(25);
        }
        assertTrue(dataManager.isInitialized());
        MailContentProvider.getDao(app, MailboxProfile.class).create(new MailboxProfile("active@example.com"));
        MailContentProvider.getDao(app, MailboxProfile.class).create(new MailboxProfile("pushed@example.com"));
        dataManager.setAccount(new MailboxProfile("active@example.com"));

        final List<LoadMailsParams<Long>> synced = new ArrayList<>();
        new SyncPushesFolderCommand(app, 0, "pushed@example.com", new PushSyncExecutor() {
            @Override
            public void syncFolder(LoadMailsParams<Long> params, NotifyingCommandGroup commandGroup, Callback callback) {
                synced.add(params);
            }
        });

        assertEquals(1, synced.size());
        assertEquals("pushed@example.com", synced.get(0).getMailboxContext().getProfile().getLogin());
    }
}
