package com.my.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;

import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

/**
 * An account's folders loaded before a test opens the main screen, as the login screen leaves a
 * new account: the list's first load would otherwise race the folder list.
 */
public final class AccountFolders {

    private AccountFolders() {
    }

    /** Loads the account's folders; whether its five standard folders (and any more) are stored. */
    public static boolean load(String login) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CommonDataManager dataManager = CommonDataManager.from(app);
        for (int i = 0; i < 600 && !dataManager.isInitialized(); i++) {
            idle();
        }
        dataManager.loadFolders(new AccessCallBackHolder(null, null), true).observe(call -> { });
        for (int i = 0; i < 600 && MailContentProvider.getDao(app, MailBoxFolder.class).queryForEq("account", login).size() < 5; i++) {
            idle();
        }
        return MailContentProvider.getDao(app, MailBoxFolder.class).queryForEq("account", login).size() >= 5;
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(50);
    }
}
