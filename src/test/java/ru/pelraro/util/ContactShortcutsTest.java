/*
 * Checks how ContactShortcuts.init treats dynamic shortcuts that are already published.
 * addContactShortcut installs one contact shortcut through the platform ShortcutManager. Each test
 * then runs init and counts what is left: once with no current account in the default preferences,
 * and once with the cur_account_login key set.
 */
package ru.pelraro.util;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContactShortcutsTest {

    /**
     * Publishes a single dynamic shortcut whose id, label and mailto intent all name the same
     * address, replacing any dynamic shortcuts set before. It returns the manager so the test can
     * count shortcuts after init.
     */
    private ShortcutManager addContactShortcut(Context context) {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        ShortcutInfo shortcut = new ShortcutInfo.Builder(context, "contact_a@example.com")
                .setShortLabel("a@example.com")
                .setIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:a@example.com")))
                .build();
        manager.setDynamicShortcuts(Collections.singletonList(shortcut));
        return manager;
    }

    @Test
    public void withNoCurrentAccountLeftoverShortcutsAreRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        ShortcutManager manager = addContactShortcut(context);

        new ContactShortcuts(context).init();

        // With nothing stored under cur_account_login, init is expected to remove the shortcut,
        // leaving zero.
        assertEquals(0, manager.getDynamicShortcuts().size());
    }

    @Test
    public void shortcutsOfTheCurrentAccountStay() {
        Context context = RuntimeEnvironment.getApplication();
        // Stores a current login before the shortcut is published and init runs; with a login
        // present, the same shortcut is expected to survive init.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("cur_account_login", "user@example.com").commit();
        ShortcutManager manager = addContactShortcut(context);

        new ContactShortcuts(context).init();

        assertEquals(1, manager.getDynamicShortcuts().size());
    }
}
